package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SearchTest {
	// Group names, each followed by its matching item titles indented by two spaces.
	private static final List<String> TERRACE = Arrays.asList("Cafes", "  Terrace bar", "Upcoming", "  Jazz on the terrace",
			"News", "  Terrace opens for summer");
	// The meta-data key under which an activity names its searchable configuration.
	private static final String SEARCHABLE = "android.app.searchable";
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void theMainScreensSearchViewAndASearchLinkListTheMatchingItems() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Menu menu = shadowOf(run.pager).getOptionsMenu();
		SearchView search = (SearchView) menu.getItem(0).getActionView();

		search.setQuery("terrace", true);
		// Results load after submitting, so this waits until the first row is no longer the
		// category's "Welcome" group.
		AppRun.until(() -> !run.rows().get(0).equals("Welcome"));
		assertEquals(TERRACE, run.rows());
		// Drops earlier started intents, so Screens.next reports only the one the tap starts.
		Screens.clearStarted();
		Screens.tap(run, "Jazz on the terrace");
		assertEquals("EntryViewFragmentActivity [entryId=concert-jazz, isHtmlActiveLocation=false]", Screens.next());

		// closing the search view brings the category back
		search.setQuery("", false);
		// The query is emptied first, then the view is collapsed; the wait confirms the category
		// list returns.
		search.setIconified(true);
		AppRun.until(() -> run.rows().get(0).equals("Welcome"));

		search.setQuery("zebra", true);
		AppRun.until(() -> run.rows().isEmpty());
		// With no rows, the only shown text beside the list is the no_results string.
		assertEquals(Arrays.asList(run.pager.getString(R.string.no_results)), Screens.texts((View) run.list().getParent()));

		// The link starts the main screen with ACTION_SEARCH and a query extra; peek leaves the
		// intent queued so follow can build it.
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Search/terrace");
		assertEquals("FragmentTabsPager android.intent.action.SEARCH [query=terrace]",
				Screens.describe(shadowOf(run.pager).peekNextStartedActivity()));
		run.follow(run.pager);
		assertEquals(TERRACE, run.rows());

		// a bare search link opens the system search, which from any screen hands its query to the main screen
		assertTrue(run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Search"));
		// Each phone screen must route its query to FragmentTabsPager, either as its own
		// searchable or through the app's default.
		for (Class<?> screen : new Class<?>[] { FragmentTabsPager.class, EntryViewFragmentActivity.class, MapActivityForKindle.class })
			assertEquals(screen.getSimpleName(), FragmentTabsPager.class.getName(), searchable(screen));
		assertEquals(TabletFragmentTabsPager.class.getName(), searchable(TabletFragmentTabsPager.class));
	}

	/**
	 * The screen the system search opened on screen hands its query to, found in the manifest as the system finds it:
	 * the screen itself if it is searchable, else the app's default; it must take ACTION_SEARCH and name its searchable.
	 */
	static String searchable(Class<?> screen) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Bundle own = pm.getActivityInfo(new ComponentName(app, screen), PackageManager.GET_META_DATA).metaData;
		// With no key of its own, the default is appended to the package name, so a value such as
		// ".FragmentTabsPager" gives "com.talreria.core.FragmentTabsPager".
		String name = own != null && own.containsKey(SEARCHABLE) ? screen.getName()
				: app.getPackageName() + pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
						.getString("android.app.default_searchable");
		// The candidate counts only if it also resolves ACTION_SEARCH within the package and its
		// searchable meta-data is a non-zero resource id; otherwise the result is null.
		for (ResolveInfo taker : pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), PackageManager.GET_META_DATA))
			if (taker.activityInfo.name.equals(name) && taker.activityInfo.metaData.getInt(SEARCHABLE) != 0)
				return name;
		return null;
	}
}
