/*
 * Tests the two entry screens: EntryViewFragmentActivity, and the older EntryViewActivity. Each
 * test launches the app from a cold start. It opens an entry through a tap or by building the
 * activity with an entryId or url extra, then waits for the WebView shadow to report what it
 * loaded. Ratings and link reports are checked against the requests the test server recorded,
 * while shared and started screens are checked through Screens descriptions. rate, entry,
 * loadedUrl and shown are helpers that the tests share.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.PasskeysManager;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class EntryViewTest {
	// The start of the share chooser's description, which both entry screens must produce; each
	// test adds its own entry title.
	private static final String SHARED = "chooser(android.intent.action.SEND message/rfc822 [SUBJECT=Quillmere Pavilion: ";
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void anEntryShowsItsPageAndIsRatedSharedAndBookmarked() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Screens.clearStarted();
		Screens.tap(run, "Welcome to Quillmere Pavilion");
		EntryViewFragmentActivity entry = (EntryViewFragmentActivity) Screens.startNext();
		WebView page = entry.findViewById(R.id.contentWebView);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Welcome to Quillmere Pavilion</h2>"));

		// the action bar: bookmark, rate, share
		Menu menu = shadowOf(entry).getOptionsMenu();
		// Item 1 is rate; four stars must send AddRating/4 for the entry that was tapped.
		rate(() -> ((MenuItemImpl) menu.getItem(1)).invoke(), 4);
		assertTrue(cold.server.recorded("Content/AddRating").get(0).startsWith("GET /ContentService/Content/welcome-hello/AddRating/4?"));

		((MenuItemImpl) menu.getItem(2).getSubMenu().getItem(0)).invoke();
		String shared = Screens.next();
		assertTrue(shared, shared.startsWith(SHARED + "Welcome to Quillmere Pavilion, TEXT=Seen at Quillmere Pavilion:"));
		assertTrue(shared.contains("Quillmere Pavilion stands on the north shore of the lake."));

		((MenuItemImpl) menu.getItem(0)).invoke();
		assertTrue(BookmarkManager.getInstance().isBookmarked("welcome-hello"));
		((MenuItemImpl) menu.getItem(0)).invoke();
		assertFalse(BookmarkManager.getInstance().isBookmarked("welcome-hello"));
	}

	@Test
	public void linksInThePageGoWhereTheySayAndThePageCanAddAPasskey() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Screens.clearStarted();
		Screens.tap(run, "Become a member");
		EntryViewFragmentActivity entry = (EntryViewFragmentActivity) Screens.startNext();
		WebView page = entry.findViewById(R.id.contentWebView);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);

		// the page's "Add my member code" link: HTMLOUT.processPasskeyMetaTags('members')
		Object bridge = shadowOf(page).getJavascriptInterface("HTMLOUT");
		// Calls the JavaScript bridge by reflection, as the page's link would; the members tag
		// must give the app the LAKESIDE passkey.
		bridge.getClass().getMethod("processPasskeyMetaTags", String.class).invoke(bridge, "members");
		assertTrue(PasskeysManager.getInstance().havePasskey("LAKESIDE"));

		// link -> what the screen starts, or what the page loads instead ("loads ..."), or "" when the page follows it
		String[][] links = {
				{ "dfmp://Content/here-hours", "EntryViewFragmentActivity [entryId=here-hours]" },
				{ "dfmp://Redirect/http://127.0.0.1:8089/files/ferry.txt", "loads http://127.0.0.1:8089/files/ferry.txt" },
				{ "http://127.0.0.1:8089/files/concert.mp4", "android.intent.action.VIEW http://127.0.0.1:8089/files/concert.mp4" },
				{ "http://127.0.0.1:8089/files/visitor-guide.pdf", "android.intent.action.VIEW http://127.0.0.1:8089/files/visitor-guide.pdf" },
				{ "vnd.youtube:xyz", "android.intent.action.VIEW vnd.youtube:xyz" },
				{ "tel:5550123", "android.intent.action.DIAL tel:5550123" },
				{ "mailto:desk@quillmere.example", "android.intent.action.SENDTO mailto:desk@quillmere.example" },
				{ "http://127.0.0.1:8089/files/ferry.txt", "" } };
		WebViewClient client = shadowOf(page).getWebViewClient();
		for (String[] link : links) {
			Screens.clearStarted();
			// The last loaded URL is read before and after each link, so a load counts only if it
			// changed.
			String before = shadowOf(page).getLastLoadedUrl();
			boolean handled = client.shouldOverrideUrlLoading(page, link[0]);
			String loaded = shadowOf(page).getLastLoadedUrl();
			Intent started = shadowOf(entry).peekNextStartedActivity();
			// A started screen comes first, then a new page load, then the empty string for a link
			// the WebView loads itself.
			String result = started != null ? Screens.describe(started) : loaded != null && !loaded.equals(before) ? "loads " + loaded : "";
			assertEquals(link[0], link[1], result);
			// shouldOverrideUrlLoading must return true exactly when the app acted on the link,
			// and false only for the one the page follows.
			assertEquals(link[0], !link[1].isEmpty(), handled);
		}
		// each link but tel: and mailto: reports to the server, with the entry it was tapped in
		AppRun.until(() -> cold.server.recorded("Content/AddAction").size() == 6);
		// cid names the entry that holds the link, and dfmp carries the tapped address
		// URL-encoded.
		assertTrue(cold.server.recorded("Content/AddAction").stream().anyMatch(r -> r.contains("&cid=welcome-members&gid=&dfmp=dfmp%3A%2F%2FContent%2Fhere-hours&")));
	}

	@Test
	public void imagesDocumentsAndPagesByAddressShowAndAnEntryTheServerRefusesSaysSo() throws Exception {
		AppRun.launch().answerLocation(true);
		// An image entry loads its image address directly in the WebView.
		assertEquals("http://127.0.0.1:8089/images/floor.png", loadedUrl(entry("entryId", "svc-floor")));

		Screens.clearStarted();
		// A document entry starts a VIEW intent for its file instead of showing a page.
		entry("entryId", "welcome-guide");
		assertEquals("android.intent.action.VIEW http://127.0.0.1:8089/files/visitor-guide.pdf", Screens.next());

		// locked by a passkey the app doesn't hold
		Activity locked = entry("entryId", "concert-preview");
		AppRun.until(() -> locked.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, locked.findViewById(R.id.contentWebView).getVisibility());
		assertEquals(locked.getString(R.string.entry_not_available), Screens.texts(locked.findViewById(R.id.empty)).get(0));

		// by address (a Redirect item): the page loads, and its links work with no entry behind them
		Activity byAddress = entry("url", "http://127.0.0.1:8089/files/ferry.txt");
		WebView page = byAddress.findViewById(R.id.contentWebView);
		assertEquals("http://127.0.0.1:8089/files/ferry.txt", loadedUrl(byAddress));
		Screens.clearStarted();
		// Opened by address, the screen has no entry id, and must still turn a dfmp Content link
		// into a new entry screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dfmp://Content/here-hours"));
		assertEquals("EntryViewFragmentActivity [entryId=here-hours]", Screens.next());
	}

	@Test
	public void theOlderEntryScreenShowsThePageAndRatesSharesAndBookmarks() throws Exception {
		AppRun.launch().answerLocation(true);
		// as BaseAppActivityHelper.showEntry sends it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryViewActivity.class).putExtra("entryId", "here-hours");
		EntryViewActivity entry = Robolectric.buildActivity(EntryViewActivity.class, intent).setup().get();
		WebView page = entry.findViewById(R.id.contentWebView);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Opening hours</h2>"));

		// the configured toolbar: rate, e-mail, bookmark
		ViewGroup toolbar = entry.findViewById(R.id.actionsContainer);
		// The older screen's toolbar holds its buttons directly, so shown() picks the visible one
		// by id.
		rate(() -> shown(toolbar, R.id.rateButton).performClick(), 2);
		assertTrue(cold.server.recorded("Content/AddRating").get(0).startsWith("GET /ContentService/Content/here-hours/AddRating/2?"));

		Screens.clearStarted();
		shown(toolbar, R.id.toEmail).performClick();
		assertTrue(Screens.next().startsWith(SHARED + "Opening hours, TEXT=Seen at Quillmere Pavilion:"));

		// Bookmarking swaps the set button for the remove button, so each click looks up whichever
		// of the two is visible.
		shown(toolbar, R.id.setBookmarkButton).performClick();
		assertTrue(BookmarkManager.getInstance().isBookmarked("here-hours"));
		shown(toolbar, R.id.removeBookmarkButton).performClick();
		assertFalse(BookmarkManager.getInstance().isBookmarked("here-hours"));
	}

	@Test
	public void theOlderEntryScreenWithALivePositionShowsThePageWhenLocationIsRefused() throws Exception {
		// Location is refused, and the page must still load for an entry with a live position.
		AppRun.launch().answerLocation(false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryViewActivity.class)
				.putExtra("entryId", "here-hours").putExtra("isHtmlActiveLocation", true);
		EntryViewActivity entry = Robolectric.buildActivity(EntryViewActivity.class, intent).setup().get();
		WebView page = entry.findViewById(R.id.contentWebView);
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Opening hours</h2>"));
	}

	@Test
	public void theOlderEntryScreenOpenedByAddressFollowsItsLinks() throws Exception {
		AppRun.launch().answerLocation(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryViewActivity.class)
				.putExtra("url", "http://127.0.0.1:8089/files/ferry.txt");
		EntryViewActivity entry = Robolectric.buildActivity(EntryViewActivity.class, intent).setup().get();
		WebView page = entry.findViewById(R.id.contentWebView);
		assertEquals("http://127.0.0.1:8089/files/ferry.txt", shadowOf(page).getLastLoadedUrl());
		Screens.clearStarted();
		// The older screen opens its own class for the linked entry, not the newer fragment
		// screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "dfmp://Content/here-hours"));
		assertEquals("EntryViewActivity [entryId=here-hours]", Screens.next());
	}

	/** Opens the rate dialog with open, picks stars and sends, then waits for the server to have the rating. */
	private void rate(Runnable open, int stars) throws Exception {
		// open must show the dialog, since the latest dialog is read right after it runs.
		open.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] ids = { R.id.firstStar, R.id.secondStar, R.id.thirdStar, R.id.fourthStar, R.id.fifthStar };
		// stars counts from 1, so 4 picks ids[3], the fourth star; 0 or more than 5 goes outside
		// the array.
		dialog.findViewById(ids[stars - 1]).performClick();
		dialog.findViewById(R.id.RateBtn).performClick();
		// Waits until a rating has been recorded and the dialog has closed, so the callers can
		// read recorded(...).get(0).
		AppRun.until(() -> !cold.server.recorded("Content/AddRating").isEmpty() && !dialog.isShowing());
	}

	/** The new entry screen started with one extra, as the app's screens start it. */
	private static Activity entry(String extra, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryViewFragmentActivity.class).putExtra(extra, value);
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(EntryViewFragmentActivity.class, intent).setup().get();
	}

	private static String loadedUrl(Activity entry) throws Exception {
		WebView page = entry.findViewById(R.id.contentWebView);
		// Waits because the URL may be loaded after setup returns.
		AppRun.until(() -> shadowOf(page).getLastLoadedUrl() != null);
		return shadowOf(page).getLastLoadedUrl();
	}

	private static View shown(ViewGroup parent, int id) {
		// Only direct children are searched. Hidden views with the same id are skipped, and
		// AssertionError is thrown when no visible child has the id.
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).getId() == id && parent.getChildAt(i).getVisibility() == View.VISIBLE)
				return parent.getChildAt(i);
		throw new AssertionError("no shown view " + id);
	}
}
