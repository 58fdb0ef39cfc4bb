/*
 * Runs the tablet layout under the "xlarge-land" qualifier. The @Before swaps BaseAppHelper's
 * static rm for a CachingResourceManager subclass that records each rating before passing it on.
 * It then launches, grants every requested permission and answers the prompt by hand, and builds
 * the tablet main screen, waiting for its list to fill. Tests press the list pane, entry pane,
 * search and map fragments and read them through private helpers. follow builds whichever activity
 * a screen last started, and pager is reassigned whenever a link replaces the main screen.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.core.model.Bookmark;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletListFragment;
import com.talreria.core.ui.CustomViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tablet layout, on an extra-large landscape screen, from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class TabletTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();
	// Reassigned by tests whose links start a new main screen, so the helpers always read the
	// current one.
	private TabletFragmentTabsPager pager;
	// A concurrent list, since rate may be called off the test thread while until polls the list.
	private final List<String> ratings = new CopyOnWriteArrayList<String>();

	@Before
	public void fromTheLauncher() throws Exception {
		// rm is a private static field, reached by reflection; it is set before launch so the
		// app's first requests go through the recording subclass.
		Field rm = BaseAppHelper.class.getDeclaredField("rm");
		rm.setAccessible(true);
		rm.set(null, new CachingResourceManager(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.service_url)) {
			@Override
			public void rate(String instanceId, String contentId, Integer rating) throws Exception {
				ratings.add(contentId + " " + rating);
				// Recorded as "contentId rating", for example "welcome-members 4", and then passed
				// to the real call so the rating is still sent.
				super.rate(instanceId, contentId, rating);
			}
		});
		Activity splash = AppRun.launch().splash;
		// The requested permissions are granted in the shadow application and reported back with
		// the same request code, all as granted, as the system dialog would.
		String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		int[] granted = new int[permissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, permissions, granted);
		// The splash screen moves on once the prompt is answered; this waits for the screen it
		// starts.
		AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The cast fails if the launch did not reach the tablet screen under this qualifier.
		pager = (TabletFragmentTabsPager) follow(splash);
		AppRun.until(() -> !rows(list()).isEmpty());
	}

	@Test
	public void theLauncherReachesTheTabletScreen() throws Exception {
		assertEquals(Arrays.asList("Visit *", "Events", "Dining"), sections());
		assertEquals(Arrays.asList("Welcome *", "Getting here"), categories());
		assertEquals(Arrays.asList("Welcome", "  Welcome to Quillmere Pavilion", "  Visitor guide (PDF)", "  Become a member"), rows(list()));
		// On a tablet the entry pane shows beside the list from the start.
		assertTrue(entryPane().getView().isShown());
	}

	@Test
	public void aSectionsCategorysItemsShowInTheListPane() throws Exception {
		((BottomNavigationMenuView) ((BottomNavigationView) pager.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(1).performClick();
		AppRun.until(() -> rows(list()).contains("  Evening strings"));
		assertEquals(Arrays.asList("Visit", "Events *", "Dining"), sections());
		assertEquals(Arrays.asList("Concerts *", "Exhibitions", "News"), categories());

		((TabWidget) pager.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		AppRun.until(() -> rows(list()).contains("  Light and water"));
		assertEquals(Arrays.asList("Exhibitions", "  Light and water", "  Wooden boats", "  Old maps of the shore"), rows(list()));
	}

	@Test
	public void afterSwipingToTheSecondCategoryTappingTheFirstTabShowsItsItemsAgain() throws Exception {
		// The list fragment's own pager holds the category pages; setting its page stands in for a
		// swipe.
		CustomViewPager pages = ((TabletListFragment) pager.getSupportFragmentManager().findFragmentById(R.id.list_fragment)).mViewPager;
		pages.setCurrentItem(1);
		AppRun.until(() -> rows(list()).contains("  Find us on the map"));

		((TabWidget) pager.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		AppRun.until(() -> rows(list()).contains("  Welcome to Quillmere Pavilion"));
		assertEquals(Arrays.asList("Welcome *", "Getting here"), categories());
	}

	@Test
	public void tappingAnItemShowsItInTheEntryPaneAndBackShowsTheOneBefore() throws Exception {
		tap(list(), "Welcome to Quillmere Pavilion");
		AppRun.until(() -> page().contains("Welcome to Quillmere Pavilion"));
		tap(list(), "Become a member");
		AppRun.until(() -> page().contains("Become a member"));

		// Back replaces the pane's page with the entry before it rather than leaving the screen.
		pager.onBackPressed();
		AppRun.until(() -> page().contains("Welcome to Quillmere Pavilion"));
		assertFalse(pager.isFinishing());
	}

	@Test
	public void theEntryToolbarRatesAndSharesTheShownEntry() throws Exception {
		tap(list(), "Welcome to Quillmere Pavilion");
		AppRun.until(() -> page().contains("Welcome to Quillmere Pavilion"));
		ViewGroup toolbar = entryPane().getView().findViewById(R.id.actionsContainer);
		// Counted on the first entry, to check that showing a second entry does not add toolbar
		// buttons again.
		int buttons = toolbar.getChildCount();
		tap(list(), "Become a member");
		AppRun.until(() -> page().contains("Become a member"));
		assertTrue(toolbar.isShown());
		assertEquals(buttons, toolbar.getChildCount());

		shown(toolbar, R.id.rateButton).performClick();
		// The fourth star and the rate button send a rating of 4 for the shown entry.
		ShadowDialog.getLatestDialog().findViewById(R.id.fourthStar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.RateBtn).performClick();
		AppRun.until(() -> !ratings.isEmpty());
		assertEquals(Arrays.asList("welcome-members 4"), ratings);

		shown(toolbar, R.id.toEmail).performClick();
		// Sharing by mail opens a chooser; its EXTRA_INTENT holds the send intent checked below.
		Intent mail = shadowOf(pager).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Quillmere Pavilion: Become a member", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void aSearchShowsResultsAndTheTappedOneInTheEntryPane() throws Exception {
		pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Search/strings");
		// The search link starts a new tablet screen with the query, which is built here and
		// replaces pager.
		pager = (TabletFragmentTabsPager) follow(pager);
		AppRun.until(() -> search() != null && !rows(search().getExpandableListView()).isEmpty());
		assertEquals(Arrays.asList("Upcoming", "  Evening strings"), rows(search().getExpandableListView()));
		// While results show, the entry pane is hidden.
		assertFalse(entryPane().isVisible());

		tap(search().getExpandableListView(), "Evening strings");
		AppRun.until(() -> page().contains("Evening strings"));
		assertTrue(entryPane().isVisible());
		assertFalse(search().isVisible());
	}

	@Test
	public void theMapPaneShowsTheMapItemsLocation() throws Exception {
		((TabWidget) pager.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		AppRun.until(() -> rows(list()).contains("  Find us on the map"));
		tap(list(), "Find us on the map");
		// The map fragment is added by tag after the tap, so this waits for it.
		AppRun.until(() -> pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT") != null);
		View map = pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT").getView();
		// The map view's content description is filled once the map is placed; it lists the
		// centre, the zoom and each marker with its coordinates.
		AppRun.until(() -> map.findViewById(R.id.mapView).getContentDescription() != null);
		assertEquals("Map at 45.5012, 9.1203, zoom 18.0\nFind us on the map (45.5012, 9.1203)",
				map.findViewById(R.id.mapView).getContentDescription().toString());
		assertTrue(map.isShown());
		// The map pane takes the entry pane's place.
		assertFalse(entryPane().isVisible());
	}

	@Test
	public void aMapResultOfASearchShowsInTheMapPane() throws Exception {
		pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Search/map");
		pager = (TabletFragmentTabsPager) follow(pager);
		AppRun.until(() -> search() != null && rows(search().getExpandableListView()).contains("  Find us on the map"));
		tap(search().getExpandableListView(), "Find us on the map");
		AppRun.until(() -> pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT") != null);
		View map = pager.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT").getView();
		AppRun.until(() -> map.findViewById(R.id.mapView).getContentDescription() != null);
		assertTrue(map.findViewById(R.id.mapView).getContentDescription().toString().endsWith("Find us on the map (45.5012, 9.1203)"));
		assertTrue(map.isShown());
		assertFalse(search().isVisible());
	}

	@Test
	public void anEntryBookmarkedInTheEntryPaneIsListedOnTheToolsScreen() throws Exception {
		tap(list(), "Become a member");
		AppRun.until(() -> page().contains("Become a member"));
		// Setting a bookmark swaps the button for a remove button, checked next.
		shown((ViewGroup) entryPane().getView().findViewById(R.id.actionsContainer), R.id.setBookmarkButton).performClick();
		assertTrue(entryPane().getView().findViewById(R.id.removeBookmarkButton).isShown());

		pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Briefcase");
		pager = (TabletFragmentTabsPager) follow(pager);
		Menu menu = ((Toolbar) pager.findViewById(R.id.action_bar)).getMenu();
		AppRun.until(() -> menu.size() > 0);
		// The toolbar's last menu item holds the briefcase submenu, whose first item is Bookmarks.
		MenuBuilder briefcase = (MenuBuilder) menu.getItem(menu.size() - 1).getSubMenu();
		assertEquals("Bookmarks", briefcase.getItem(0).getTitle());
		briefcase.performItemAction(briefcase.getItem(0), 0);
		Activity tools = follow(pager);
		ListView bookmarks = tools.findViewById(R.id.contentListView);
		assertEquals(TabletToolsFragmentActivity.class, tools.getClass());
		// Exactly the one entry bookmarked in the entry pane is listed.
		assertEquals(1, bookmarks.getCount());
		assertEquals("Become a member", ((Bookmark) bookmarks.getItemAtPosition(0)).getTitle());
	}

	private static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity also takes the intent off the queue, so each call to follow moves
		// on to the next one.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
	}

	private TabletEntryViewFragment entryPane() {
		return (TabletEntryViewFragment) pager.getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
	}

	private SearchFragment search() {
		return (SearchFragment) pager.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
	}

	/** The HTML the entry pane's page shows. */
	private String page() {
		WebView web = entryPane().getView().findViewById(R.id.contentWebView);
		// An empty string when nothing has loaded yet, so the polling contains checks return false
		// rather than throw.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	/** The shown view with this id (the toolbar adds its own buttons beside the layout's hidden ones). */
	private static View shown(ViewGroup group, int id) {
		// The toolbar may hold hidden views with the same id, so only a shown one is returned.
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i).getId() == id && group.getChildAt(i).isShown())
				return group.getChildAt(i);
		throw new AssertionError("nothing shown with id " + id);
	}

	private List<String> sections() {
		List<String> titles = new ArrayList<String>();
		Menu menu = ((BottomNavigationView) pager.findViewById(R.id.bottom_navigation)).getMenu();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " *" : ""));
		return titles;
	}

	private List<String> categories() {
		List<String> titles = new ArrayList<String>();
		TabWidget tabs = pager.findViewById(android.R.id.tabs);
		// A hidden tab widget gives an empty list rather than its titles.
		for (int i = 0; tabs.getVisibility() == View.VISIBLE && i < tabs.getTabCount(); i++)
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()
					+ (tabs.getChildTabViewAt(i).isSelected() ? " *" : ""));
		return titles;
	}

	/** The list pane's shown category page. */
	private ExpandableListView list() {
		// The current page is the list fragment that has a view and the user-visible hint, which
		// the pager sets on the shown page only.
		for (Fragment f : pager.getSupportFragmentManager().getFragments())
			if (f instanceof LoaderCursorSupport.CursorLoaderListFragment && f.getView() != null && f.getUserVisibleHint())
				return ((LoaderCursorSupport.CursorLoaderListFragment) f).getExpandableListView();
		return null;
	}

	/** Each group's name, then its items' titles. */
	private static List<String> rows(ExpandableListView list) {
		List<String> rows = new ArrayList<String>();
		// A null list or adapter gives no rows, so polls that run before loading do not throw.
		ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
			rows.add(((CategoryContent) adapter.getGroup(g)).getName());
			for (ContentHeader header : ((CategoryContent) adapter.getGroup(g)).getHeaders())
				rows.add("  " + header.getTitle());
		}
		return rows;
	}

	private static void tap(ExpandableListView list, String title) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (((ContentHeader) adapter.getChild(g, c)).getTitle().equals(title)) {
					// The group and child are turned into a flat list position, so the click
					// reaches the list's child click handling as a real tap would.
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return;
				}
		throw new AssertionError("no row " + title);
	}
}
