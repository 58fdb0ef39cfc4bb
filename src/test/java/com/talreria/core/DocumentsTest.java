package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.talreria.core.resources.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DocumentsTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(ServerData::copy);
	private Host host;

	/**
	 * A document host the test paces: each answer waits for a step before its headers and another after half its
	 * body; only under /docs/ it sends the length, under /broken/ the line drops before the end.
	 */
	static final class Host {
		/**
		 * Bound to the loopback address on port 0, so the system picks a free port and url() reads
		 * it back.
		 */
		final HttpServer http;
		/**
		 * Starts with no permits, so every handler blocks in acquire until the test calls step();
		 * permits released early are kept for the next acquire.
		 */
		final Semaphore steps = new Semaphore(0);
		/**
		 * All zero bytes, written in two halves of 2048, so a paced /docs/ download reads as 50%
		 * between the two steps.
		 */
		final byte[] body = new byte[4096];

		Host() throws IOException {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", ex -> {
				String path = ex.getRequestURI().getPath();
				OutputStream out = ex.getResponseBody();
				try {
					steps.acquire();
					// A length of 0 makes HttpServer send the body chunked, so answers outside
					// /docs/ carry no Content-Length and the client cannot know the size.
					ex.sendResponseHeaders(200, path.startsWith("/docs/") ? body.length : 0);
					out.write(body, 0, body.length / 2);
					out.flush();
					steps.acquire();
				} catch (InterruptedException e) {
					// Puts the interrupt flag back; the handler then carries on writing without
					// waiting for the second step.
					Thread.currentThread().interrupt();
				}
				// Thrown after the first half is sent and before the exchange is closed, so the
				// client gets a body cut short instead of a complete one.
				if (path.startsWith("/broken/"))
					throw new IOException("the line drops");
				out.write(body, body.length / 2, body.length / 2);
				ex.close();
			});
			// A pooled thread for each exchange lets a second request wait on the semaphore while
			// the first one is still held; on one shared thread the second would queue behind the
			// first.
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
		}

		String url(String path) {
			return "http://127.0.0.1:" + http.getAddress().getPort() + path;
		}

		void step() {
			steps.release();
		}
	}

	@Before
	public void theDocumentHostUp() throws Exception {
		host = new Host();
	}

	@After
	public void stopTheDocumentHost() {
		// A delay of 0 stops at once, even if a handler is still waiting on a step.
		host.http.stop(0);
	}

	/** The Documents rows without the bundled images the first start registered. */
	static List<String> documents(Activity tools) {
		// Filters by the .png suffix, so a document that ends in .png would also be dropped from
		// the result.
		List<String> rows = new ArrayList<String>();
		for (String row : Tools.rows(tools))
			if (!row.endsWith(".png"))
				rows.add(row);
		return rows;
	}

	/** Lets the screens' once-a-second refreshes run for a while. */
	static void pause(long ms) throws InterruptedException {
		// Compared against the wall clock, and AppRun.until keeps polling until then, so screen
		// timers get a chance to fire; 1500 ms covers at least one once-a-second refresh.
		long end = System.currentTimeMillis() + ms;
		AppRun.until(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void downloadsRunInTurnWithLiveProgressAndFinishedOnesOpenAndDelete() throws Exception {
		// The menu comes from the paced host, while the guide URL points at the test content
		// server on port 8089, which answers without pacing.
		String menu = host.url("/docs/menu.pdf"), guide = "http://127.0.0.1:8089/files/visitor-guide.pdf";
		ServerData.edit(cold.data, "Content/welcome-guide.url", guide, menu); // the list's document, from the paced host
		AppRun run = AppRun.launch().answerLocation(true);
		ListViewActivity listScreen = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(run.pager, ListViewActivity.class).putExtra(ListViewActivity.CATEGORY_PARAM, "welcome")).setup().get();
		AppRun.until(() -> ListViewActivityTest.rows(listScreen).contains("  Visitor guide (PDF)"));

		// Position 2 is the row whose document is now menu.pdf; tapping it starts that download.
		ListViewActivityTest.listView(listScreen).performItemClick(null, 2, 0);
		AppRun.until(() -> menu.equals(DownloadManager.getInstance(listScreen).getCurrentlyDownloadingFile()));
		// Sent while menu.pdf is still held at its first step, so the guide has to queue behind
		// it.
		listScreen.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/" + guide);
		AlertDialog queued = AppRun.dialog();
		assertEquals("The item was added to your documents and is downloading.", shadowOf(queued).getMessage().toString());
		// The negative button dismisses the "downloading" notice without opening anything.
		queued.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity tools = Tools.open(listScreen);
		// The queued file is shown as waiting rather than at 0%, so the two states can be told
		// apart.
		AppRun.until(() -> documents(tools).equals(Arrays.asList("menu.pdf | Downloading 0%", "visitor-guide.pdf | Waiting for download")));
		// The first step sends the 4096-byte length and 2048 bytes: 2048 / 4096 is 50%.
		host.step();
		AppRun.until(() -> documents(tools).get(0).equals("menu.pdf | Downloading 50%"));
		// The list row's progress bar is found by the entry id tag and must follow the same
		// download.
		ProgressBar listRow = ListViewActivityTest.listView(listScreen).findViewWithTag("welcome-guide");
		AppRun.until(() -> listRow.getVisibility() == View.VISIBLE && listRow.getProgress() == 50);
		// a row shown for the running download, handed back for the waiting one, shows no progress bar
		View row = Tools.list(tools).getChildAt(0);
		// Passes the running row's view back in as the convert view for the waiting row, so any
		// bar left visible from reuse would fail the next check.
		Tools.list(tools).getAdapter().getView(Tools.rows(tools).indexOf("visitor-guide.pdf | Waiting for download"), row, Tools.list(tools));
		assertEquals(View.GONE, row.findViewById(R.id.downloadProgress).getVisibility());
		// The second step completes menu.pdf; the guide then downloads from the unpaced server
		// straight away.
		host.step();
		AppRun.until(() -> documents(tools).equals(Arrays.asList("menu.pdf", "visitor-guide.pdf")));
		assertTrue("the list opens its document once it is in", Screens.next().contains("/menu.pdf"));

		int guideRow = Tools.rows(tools).indexOf("visitor-guide.pdf");
		// Tapping a finished row offers an Open with chooser for a PDF view intent.
		Tools.tapRow(tools, guideRow);
		Intent chooser = shadowOf(tools).getNextStartedActivity(), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());

		// Ticks the row, then uses the delete menu item; Tools.confirm answers the removal dialog
		// and returns its message.
		Tools.tick(tools, guideRow);
		Tools.tapMenu(tools, false);
		assertEquals("Remove \"visitor-guide.pdf\"?", Tools.confirm());
		AppRun.until(() -> documents(tools).equals(Arrays.asList("menu.pdf")));
		// Removing the row also drops the DownloadManager record, so the file is no longer counted
		// as downloaded.
		assertNull(DownloadManager.getInstance(tools).getDownloadedFile(guide));
	}

	@Test
	public void aListsDocumentThatFinishesAsTheNextQueuedDocumentStartsStillOpens() throws Exception {
		String menu = host.url("/docs/menu.pdf"), map = host.url("/docs/map.pdf");
		ServerData.edit(cold.data, "Content/welcome-guide.url", "http://127.0.0.1:8089/files/visitor-guide.pdf", menu);
		ServerData.edit(cold.data, "ContentList/welcome.plist", "welcome-members</string>\n\t\t\t\t\t<key>ContentDataType</key>\n\t\t\t\t\t<string>HTML",
				"welcome-members</string>\n\t\t\t\t\t<key>ContentDataType</key>\n\t\t\t\t\t<string>Document");
		Files.write(new File(cold.data, "Content/welcome-members.html").toPath(), map.getBytes(StandardCharsets.UTF_8));
		AppRun run = AppRun.launch().answerLocation(true);
		ListViewActivity listScreen = Robolectric.buildActivity(ListViewActivity.class,
				new Intent(run.pager, ListViewActivity.class).putExtra(ListViewActivity.CATEGORY_PARAM, "welcome")).setup().get();
		AppRun.until(() -> ListViewActivityTest.rows(listScreen).contains("  Become a member"));

		DownloadManager dm = DownloadManager.getInstance(listScreen);
		ListViewActivityTest.listView(listScreen).performItemClick(null, 2, 0);
		AppRun.until(() -> menu.equals(dm.getCurrentlyDownloadingFile()));
		// Tapped while menu.pdf is held, so map.pdf goes into the queue.
		ListViewActivityTest.listView(listScreen).performItemClick(null, 3, 0);
		AppRun.until(() -> dm.getQueuedFiles().contains(map));
		// Two steps finish menu.pdf, and the manager moves on to map.pdf.
		host.step();
		host.step();
		AppRun.until(() -> map.equals(dm.getCurrentlyDownloadingFile()));
		assertTrue(Screens.next().contains("/menu.pdf"));
		// Releases both steps for map.pdf, so its handler does not stay blocked on the semaphore.
		host.step();
		host.step();
	}

	@Test
	public void anUpdateUnpacksTheBundleAgainAndTheDocumentsListKeepsOneRowPerFile() throws Exception {
		AppRun.launch().answerLocation(true);
		// Raising the installed versionCode, then starting a fresh process, makes the app treat
		// the launch as an update.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode++;
		AppRun.freshProcess();
		Activity tools = Tools.briefcase(AppRun.launch().answerLocation(true), "Documents");
		// Only the one bundled image is listed, so unpacking the bundle again did not add
		// duplicate rows.
		assertEquals(Arrays.asList("header.png"), Tools.rows(tools));
	}

	@Test
	public void anUnknownSizeShowsNoFalseProgressAFailedDownloadLeavesTheListAndAFileWithoutETagIsFetchedAgain() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		// /chunked/ gets chunked answers with no length; /broken/ is also chunked and is cut after
		// half the body.
		String menu = host.url("/chunked/menu.pdf"), map = host.url("/broken/map.pdf");
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/" + menu);
		AppRun.until(() -> menu.equals(DownloadManager.getInstance(run.pager).getCurrentlyDownloadingFile()));
		AppRun.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity phone = Tools.open(run.pager);
		Activity tablet = Robolectric.buildActivity(TabletToolsFragmentActivity.class, new Intent(run.pager, TabletToolsFragmentActivity.class)
				.putExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM, "Documents")).setup().get();
		// before the answer the size is 0, after an answer without a length -1
		AppRun.until(() -> documents(phone).equals(Arrays.asList("menu.pdf | Downloading 0%")) && documents(tablet).equals(documents(phone)));
		// The first step sends 2048 bytes with no length. The rows must stay at 0% through the
		// pause, when a size of -1 could otherwise produce a bogus percentage.
		host.step();
		AppRun.until(() -> DownloadManager.getInstance(phone).getAlreadyDownloaded() > 0);
		pause(1500);
		assertEquals(Arrays.asList("menu.pdf | Downloading 0%"), documents(phone));
		assertEquals(Arrays.asList("menu.pdf | Downloading 0%"), documents(tablet));
		host.step();
		AppRun.until(() -> documents(phone).equals(Arrays.asList("menu.pdf")) && documents(tablet).equals(documents(phone)));

		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/" + map);
		AppRun.until(() -> map.equals(DownloadManager.getInstance(phone).getCurrentlyDownloadingFile()));
		// Going back on the phone screen makes it show the new download next to the finished one.
		Tools.back(phone);
		AppRun.until(() -> documents(phone).equals(Arrays.asList("map.pdf | Downloading 0%", "menu.pdf")));
		pause(1500); // the main screen's list notes it too, and opens nothing when it fails
		// The first step sends half the body; the second makes the handler throw, so the download
		// fails and its row disappears.
		host.step();
		host.step();
		AppRun.until(() -> documents(phone).equals(Arrays.asList("menu.pdf")));
		assertNull(DownloadManager.getInstance(phone).getDownloadedFile(map));

		// a bundled copy saved without an ETag: the server's one differs, so it is fetched again
		File bundled = new File(phone.getCacheDir(), "visitor-guide.pdf");
		// An empty file, saved with a null ETag, becomes the existing download record for the
		// guide.
		bundled.createNewFile();
		String guide = "http://127.0.0.1:8089/files/visitor-guide.pdf";
		DownloadManager.getInstance(phone).save(guide, "application", null, bundled);
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/" + guide);
		assertEquals("The item was added to your documents and is downloading.", shadowOf(AppRun.dialog()).getMessage().toString());
		AppRun.until(() -> DownloadManager.getInstance(phone).getDownloadedFile(guide) != null);
		// Compares the fetched file with the server's copy by size; the empty bundled file would
		// not match.
		assertEquals(new File(ContentServer.DEFAULT_DATA, "files/visitor-guide.pdf").length(),
				new File(DownloadManager.getInstance(phone).getDownloadedFile(guide).getLocalPath()).length());
	}

	@Test
	public void aDownloadsViewButtonOpensTheToolsScreenWhereTheBriefcaseHasNoDocuments() throws Exception {
		// Replacing Documents with Downloads in the app config removes the Documents list from the
		// briefcase, so only the downloads view is left.
		ServerData.edit(cold.data, "App/Config.plist", "<string>Documents</string>", "<string>Downloads</string>");
		AppRun run = AppRun.launch().answerLocation(true);
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Download/http://127.0.0.1:8089/files/visitor-guide.pdf");
		AppRun.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity tools = Tools.open(run.pager);
		// With no document list on the tools screen, its options menu must have no items.
		assertEquals("no list, so no add or delete button", 0, Tools.menu(tools).size());
	}
}
