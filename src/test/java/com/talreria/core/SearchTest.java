package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SearchTest {
	private static final List<String> TERRACE = Arrays.asList("Cafes", "  Terrace bar", "Upcoming", "  Jazz on the terrace",
			"News", "  Terrace opens for summer");
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void theMainScreensSearchViewAndASearchLinkListTheMatchingItems() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Menu menu = shadowOf(run.pager).getOptionsMenu();
		SearchView search = (SearchView) menu.getItem(0).getActionView();

		search.setQuery("terrace", true);
		AppRun.until(() -> !run.rows().get(0).equals("Welcome"));
		assertEquals(TERRACE, run.rows());
		Screens.clearStarted();
		Screens.tap(run, "Jazz on the terrace");
		assertEquals("EntryViewFragmentActivity [entryId=concert-jazz, isHtmlActiveLocation=false]", Screens.next());

		// closing the search view brings the category back
		search.setQuery("", false);
		search.setIconified(true);
		AppRun.until(() -> run.rows().get(0).equals("Welcome"));

		search.setQuery("zebra", true);
		AppRun.until(() -> run.rows().isEmpty());
		assertEquals(Arrays.asList(run.pager.getString(R.string.no_results)), Screens.texts((View) run.list().getParent()));

		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Search/terrace");
		assertEquals("FragmentTabsPager android.intent.action.SEARCH [query=terrace]",
				Screens.describe(shadowOf(run.pager).peekNextStartedActivity()));
		run.follow(run.pager);
		assertEquals(TERRACE, run.rows());
	}
}
