/*
 * Robolectric tests that drive ListViewActivity against the local test server of the ColdStart
 * rule, each starting from an app that AppRun.launch has already brought up with the location
 * question answered yes. Most tests open the screen from an intent, wait until its expandable list
 * has rows, and compare rows(), a flat list of group names each followed by its header titles
 * indented two spaces. The tests cover the list, grid and horizontal layouts, the horizontal
 * pager's timer across pause and resume, search, document download and caching, the camera request
 * for scanning, the options menu and the rating prompt. The helpers open, build, tap, listView and
 * rows are shared by all tests.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The older UI's list screen, opened as the program opens it once the app has started against the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ListViewActivityTest {
	// The rule's server and data folder are used later: cold.server.stop() takes the app offline,
	// and ServerData.edit on cold.data changes a file the server then serves.
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(ServerData::copy);

	@Before
	public void startTheApp() throws Exception {
		// Runs before every test, so each test begins with the app launched and location granted.
		AppRun.launch().answerLocation(true);
	}

	@Test
	public void itShowsTheFirstCategoryOrTheOneItsExtraNamesAsAListAGridOrAHorizontalRow() throws Exception {
		// The "start" extra makes the screen show the first category; its header rows follow the
		// group name in the order the adapter gives them.
		ListViewActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true));
		assertEquals(Arrays.asList("Welcome", "  Welcome to Quillmere Pavilion", "  Visitor guide (PDF)", "  Become a member"), rows(list));

		// showGrid does not change this screen but starts another ListViewActivity, which the test
		// takes from the shadow's started intents and opens in turn.
		list.showGrid("events", "exhibitions");
		ListViewActivity grid = open(shadowOf(list).getNextStartedActivity());
		assertTrue(listView(grid).getExpandableListAdapter() instanceof CategoriesContentListGridAdapter);
		assertEquals(Arrays.asList("Exhibitions", "  Light and water", "  Wooden boats", "  Old maps of the shore"), rows(grid));

		// The same works for a horizontal row, whose adapter type and first group name are
		// checked.
		grid.showHorizontalList("dining", "restaurants");
		ListViewActivity row = open(shadowOf(grid).getNextStartedActivity());
		assertTrue(listView(row).getExpandableListAdapter() instanceof CategoriesContentHorizontalListAdapter);
		assertEquals("Restaurants", rows(row).get(0));
	}

	@Test
	public void aHorizontalRowsPagerTimerEndsWhenTheScreenPausesAndTicksAgainOnReturn() throws Exception {
		ListViewActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true));
		list.showHorizontalList("dining", "restaurants");
		// Threads alive before the new screen is created are recorded, so only timers that the new
		// screen starts are counted below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<ListViewActivity> row = Robolectric.buildActivity(ListViewActivity.class, shadowOf(list).getNextStartedActivity()).create();
		Thread.sleep(300); // a one-shot timer of the screen has run by now and waits for nothing more
		// A thread counts as a running timer when it is new, named "Timer-…" as java.util.Timer
		// names its threads, and sleeping with a timeout; exactly one such thread, the pager's, is
		// expected.
		List<Thread> ticking = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread) && thread.getName().startsWith("Timer-") && thread.getState() == Thread.State.TIMED_WAITING)
				ticking.add(thread);
		assertEquals("the pager's", 1, ticking.size());
		// The rest of the lifecycle after create, then a wait until the row has content.
		row.start().postCreate(null).resume().visible();
		AppRun.until(() -> !rows(row.get()).isEmpty());

		// Pausing must end the pager's timer thread; join is bounded to 2 seconds so a thread that
		// keeps running fails the assert instead of hanging the test.
		row.pause();
		ticking.get(0).join(2000);
		assertFalse(ticking.get(0).isAlive());
		// Runs messages already queued on the main looper, so a message found after resume comes
		// from the restarted timer.
		ShadowLooper.idleMainLooper();
		// The adapter's private mHandler is read by reflection; the pager's ticks arrive there as
		// messages with what 0.
		Handler pager = ReflectionHelpers.getField(listView(row.get()).getExpandableListAdapter(), "mHandler");
		row.resume();
		// Polls every 20 ms for up to 2 seconds for a tick posted after resume.
		long end = System.currentTimeMillis() + 2000;
		while (!pager.hasMessages(0) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue("ticks again", pager.hasMessages(0));
	}

	@Test
	public void aSearchListsTheMatchesWithoutCategoryButtonsOrSaysThereAreNone() throws Exception {
		// SearchTest.searchable names the activity that takes the system search started from
		// ListViewActivity; it must be ListViewActivity itself.
		assertEquals("the system's search on the list stays there", ListViewActivity.class.getName(), SearchTest.searchable(ListViewActivity.class));

		// build, not open, because open waits for rows and a query with no matches never gets any;
		// the wait is on the empty text instead.
		ListViewActivity none = build(search("submarines"));
		AppRun.until(() -> ((TextView) none.findViewById(R.id.empty)).getText().length() > 0);
		assertEquals("No results found", ((TextView) none.findViewById(R.id.empty)).getText().toString());
		assertTrue(rows(none).isEmpty());

		ListViewActivity found = open(search("boats"));
		assertEquals(Arrays.asList("Bars", "  Boathouse bar", "Exhibitions", "  Wooden boats", "Services", "  Ferry timetable"), rows(found));
		// Search results are shown without the category buttons container.
		assertEquals(View.GONE, found.findViewById(R.id.categoriesContainer).getVisibility());

		// With the server stopped, a new search must end in the empty text, not reuse the rows of
		// the previous search.
		cold.server.stop();
		ListViewActivity offline = build(search("harbour"));
		AppRun.until(() -> ((TextView) offline.findViewById(R.id.empty)).getText().length() > 0);
		assertTrue("not the last search's results", rows(offline).isEmpty());
	}

	@Test
	public void aDocumentDownloadsThenOpensAndOpensFromTheCacheUntilTheServersCopyChanges() throws Exception {
		ListViewActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true));

		// Flat position 2 is "Visitor guide (PDF)": 0 is the group "Welcome" and 1 its first
		// entry.
		Intent opened = tap(list, 2);
		assertEquals("The file will open automatically when it has downloaded.", ShadowToast.getTextOfLatestToast());
		// The started intent carries the ACTION_VIEW intent in EXTRA_INTENT, and that intent
		// points at the downloaded local file.
		Intent view = opened.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("visitor-guide.pdf", view.getData().getLastPathSegment());
		assertTrue(new File(view.getData().getPath()).isFile());
		// The row's progress bar, tagged "welcome-guide", is either gone from the list or hidden
		// once the download is done.
		ProgressBar bar = listView(list).findViewWithTag("welcome-guide");
		assertTrue(bar == null || bar.getVisibility() == View.GONE);

		// Toasts are cleared so that the second tap, served from the cache, can be checked for
		// showing none.
		ShadowToast.reset();
		assertEquals(view.getData(), ((Intent) tap(list, 2).getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Appending a newline after "%%EOF" in the server's copy changes the file, so the next tap
		// downloads it again, with the toast, to the same local path.
		ServerData.edit(cold.data, "files/visitor-guide.pdf", "%%EOF", "%%EOF\n");
		assertEquals(view.getData(), ((Intent) tap(list, 2).getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		assertEquals("downloaded again", "The file will open automatically when it has downloaded.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScanAsksForTheCameraAndStartsTheScannerOnceItIsGranted() throws Exception {
		// CATEGORY_PARAM opens the "services" category directly instead of the first one.
		ListViewActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra(ListViewActivity.CATEGORY_PARAM, "services"));
		// The index in rows() serves as the flat position because rows lists groups and headers in
		// the same order as the expanded list.
		listView(list).performItemClick(null, rows(list).indexOf("  Scan your ticket"), 0);
		PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
		// Robolectric does not answer a permission request itself, so the test grants CAMERA on
		// the shadow and then delivers the result to the screen by hand.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(CaptureActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theMenuOpensEachConfiguredBriefcaseItemInTools() throws Exception {
		ListViewActivity list = open(new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true));
		// RoboMenu stands in for the menu the system would pass to onCreateOptionsMenu.
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);

		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			Intent tools = menu.getItem(i).getIntent();
			// Each item is written as title, the short class name of its intent's component and
			// its "toolsActionParam" extra; "Member codes", for example, maps to "Passkeys".
			items.add(menu.getItem(i).getTitle() + " > " + tools.getComponent().getShortClassName() + " " + tools.getStringExtra("toolsActionParam"));
		}
		assertEquals(Arrays.asList("Bookmarks > .ToolsActivity Bookmarks", "Notes > .ToolsActivity Notes",
				"Documents > .ToolsActivity Documents", "Member codes > .ToolsActivity Passkeys"), items);
	}

	@Test
	public void theRatingPromptWaitsForItsTriggersAndItsAnswerDecidesWhetherItComesBack() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true);
		// The "macroview" preferences hold the counters and the install time that decide when the
		// prompt is due.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("macroview", 0);
		// Four days in milliseconds: 4 × 24 × 3600 × 1000 = 345,600,000.
		long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
		// Starting from 3 app visits, the first open below makes 4 of the 5 needed and shows no
		// prompt; the second open reaches 5 and shows it.
		prefs.edit().putInt("app_visited", 3).putInt("content_visited", 8).putLong("app_install_time", fourDaysAgo).commit();

		open(start);
		assertNull("4 visits of 5", AppRun.dialog());

		open(start);
		AlertDialog prompt = AppRun.dialog();
		assertEquals("Enjoying your visit? Rate the app.", shadowOf(prompt).getMessage().toString());
		assertFalse(shadowOf(prompt).isCancelable());
		// Exactly one prompt may be showing, even after two opens.
		assertEquals("one prompt", 1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count());
		// The neutral answer moves the install time forward by 7 days, to fourDaysAgo +
		// 604,800,000 ms, so the next open shows no prompt.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(fourDaysAgo + 7 * 24 * 3600 * 1000L, AppSharedPreferences.Macroview.getInstallTime());
		open(start);
		assertNull("a week later", AppRun.dialog());

		// The install time is set back so the prompt is due again, and this time the positive
		// answer opens the app's store page; after that it stays away.
		prefs.edit().putLong("app_install_time", fourDaysAgo).commit();
		ListViewActivity list = open(start);
		AppRun.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.talreria.core", shadowOf(list).getNextStartedActivity().getDataString());
		open(start);
		assertNull("rated", AppRun.dialog());
	}

	private static Intent search(String query) {
		// Builds the intent the system sends for a search: ACTION_SEARCH with the text in
		// SearchManager.QUERY.
		return new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).setAction(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, query);
	}

	/** Taps the row at this flat position and waits for the screen it opens. */
	private static Intent tap(ListViewActivity list, int position) throws Exception {
		listView(list).performItemClick(null, position, 0);
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
		// return it once it appears.
		AppRun.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	private static ListViewActivity open(Intent intent) throws Exception {
		// Waits until the list has rows; on a screen that never gets rows this wait does not end
		// with rows.
		ListViewActivity list = build(intent);
		AppRun.until(() -> !rows(list).isEmpty());
		return list;
	}

	private static ListViewActivity build(Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
	}

	static ExpandableListView listView(ListViewActivity list) {
		return list.findViewById(R.id.categoriesListView);
	}

	static List<String> rows(ListViewActivity list) {
		List<String> rows = new ArrayList<String>();
		// Before an adapter is set, rows is empty, which is what open and the tests above wait on.
		ExpandableListAdapter adapter = listView(list).getExpandableListAdapter();
		if (adapter != null)
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				// Each group is cast to CategoryContent, so rows works with any of the list, grid
				// or horizontal adapters as long as their groups are of that type.
				CategoryContent group = (CategoryContent) adapter.getGroup(g);
				rows.add(group.getName());
				for (ContentHeader header : group.getHeaders())
					rows.add("  " + header.getTitle());
			}
		return rows;
	}
}
