package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ContentListTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void eachLayoutShowsItsCategoryAndATapOnACellOpensTheEntry() throws Exception {
		// Granting location lets the splash go on to the main screen.
		AppRun run = AppRun.launch().answerLocation(true);
		// Rows can exist before their views are drawn, so the test waits for rendered text.
		AppRun.until(() -> !Screens.texts(run.list()).isEmpty());
		assertEquals("Welcome", Screens.texts(run.list()).get(0));

		// a link to a category opens its section at that category
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/exhibitions");
		// The link starts a new pager. follow builds it and waits until its list has rows.
		run.follow(run.pager);
		// The star marks the selected category tab.
		assertEquals(Arrays.asList("Concerts", "Exhibitions *", "News"), run.categories());
		assertTrue(run.list().getExpandableListAdapter() instanceof CategoriesContentListGridAdapter);
		// Grid cells appear only after the adapter binds, so the test waits for all three.
		AppRun.until(() -> run.list().findViewById(R.id.dataGrid) != null && ((GridView) run.list().findViewById(R.id.dataGrid)).getChildCount() == 3);
		GridView grid = (GridView) run.list().findViewById(R.id.dataGrid);
		// Clearing earlier starts makes next() report only the activity this tap opens.
		Screens.clearStarted();
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals("EntryViewFragmentActivity [entryId=expo-boats, isHtmlActiveLocation=false]", Screens.next());

		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/bars");
		run.follow(run.pager);
		assertTrue(run.list().getExpandableListAdapter() instanceof CategoriesContentHorizontalListAdapter);
		// Horizontal rows bind asynchronously, so the test waits for a known title.
		AppRun.until(() -> Screens.withText(run.list(), "Roof bar") != null);
		assertEquals(Arrays.asList("Bars", "Boathouse bar", "Cider and snacks by the boats.", "Roof bar", "Cocktails above the lake."),
				Screens.texts(run.list()));
		ViewGroup page = (ViewGroup) run.list().getParent();
		// The list's parent gains an ImageView as its first child once the header image is in.
		AppRun.until(() -> page.getChildAt(0) instanceof ImageView);
		assertEquals(160, ((ImageView) page.getChildAt(0)).getDrawable().getIntrinsicWidth());
		((View) Screens.withText(run.list(), "Roof bar").getParent()).performClick();
		assertEquals("EntryViewFragmentActivity [entryId=bar-roof, isHtmlActiveLocation=false]", Screens.next());

		// ListMultiView: a category the sections don't hold, shown by the view type of its first group
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/services");
		run.follow(run.pager);
		assertEquals(Arrays.asList("Services", "  Cafes on site", "  Walks around the lake"), run.rows().subList(0, 3));
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/lake-walks");
		// Built with startNext rather than follow, which would wait for list rows; this category
		// hides the list and puts its content in a web page.
		run.pager = (FragmentTabsPager) Screens.startNext();
		AppRun.until(() -> run.list() != null && page(run) != null
				&& shadowOf(page(run)).getLastLoadDataWithBaseURL() != null);
		assertEquals(View.GONE, run.list().getVisibility());
		assertTrue(shadowOf(page(run)).getLastLoadDataWithBaseURL().data.contains("Three walks start at the north pier"));
	}

	@Test
	public void aTapOpensWhatTheItemsTypeSays() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		Screens.clearStarted();
		Screens.tap(run, "Visitor guide (PDF)");
		assertEquals("android.intent.action.VIEW http://127.0.0.1:8089/files/visitor-guide.pdf", Screens.next());

		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/services");
		run.follow(run.pager);
		// the first scan asks for the camera
		Screens.clearStarted();
		Screens.tap(run, "Scan your ticket");
		// The camera request is answered by hand, granting the permission and then calling back as
		// the system would.
		PermissionsRequest asked = shadowOf(run.pager).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		run.pager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("com.google.zxing.client.android.CaptureActivity", Screens.next());

		// Each pair holds an item's title and the summary of the intent its tap should start. The
		// title also labels a failed assertion.
		String[][] taps = {
				{ "Floor plan", "EntryViewFragmentActivity [entryId=svc-floor, isHtmlActiveLocation=false]" },
				{ "Write to the front desk", "chooser(android.intent.action.SEND text/html [EMAIL=[desk@quillmere.example], "
						+ "SUBJECT=Write to the front desk, TEXT=Front desk\n\nAsk us about tickets, tours and lost property.\n\n])" },
				{ "Text the box office", "chooser(android.intent.action.SENDTO sms:5550123 [sms_body=null])" },
				{ "Call the front desk", "android.intent.action.DIAL tel:(555) 010-2000 [fromPhoneCall=true]" },
				{ "Scan your ticket", "com.google.zxing.client.android.CaptureActivity" },
				{ "Members card", "LoyaltyLinkingActivity [externalReference=QM-MEMBERS]" },
				{ "Send a postcard", "TemplateActivity [postcardId=svc-postcards]" },
				{ "Ferry timetable", "EntryViewFragmentActivity [url=http://127.0.0.1:8089/files/ferry.txt]" },
				{ "Walks around the lake", "FragmentTabsPager [isMapList=true, item_position=2, map_list_category=getting-here, tag=venue-map]" } };
		for (String[] tap : taps) {
			Screens.clearStarted();
			Screens.tap(run, tap[0]);
			assertEquals(tap[0], tap[1], Screens.next());
		}
		// A group item opens its category in place, so the list then starts with "Cafes".
		Screens.tap(run, "Cafes on site");
		AppRun.until(() -> run.rows().get(0).equals("Cafes"));
		assertEquals(Arrays.asList("Cafes", "  Lobby cafe", "  Terrace bar", "  Garden kiosk"), run.rows());
	}

	@Test
	public void theConfiguredSecondFunctionAndAMultiViewFirstCategoryOpenTheirOwnTargets() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		// The configuration the screen holds. Changing it affects what the next menu build reads.
		ApplicationConfiguration config = run.pager.getApplicationConfiguration();
		set(config, "secondaryFunctionImageSrc", "http://127.0.0.1:8089/images/briefcase.png");
		set(config, "secondaryFunctionUrl", "dfmp://ContentGroup/cafes");
		// Rebuilds the options menu so the new secondary function fields are read.
		run.pager.invalidateOptionsMenu();
		Menu menu = shadowOf(run.pager).getOptionsMenu();
		// The icon loads from its URL, so the test waits for a second item that has an icon.
		AppRun.until(() -> menu.size() == 2 && menu.getItem(1).getIcon() != null);
		Screens.clearStarted();
		((MenuItemImpl) menu.getItem(1)).invoke();
		assertEquals("FragmentTabsPager [category=cafes, item_position=2, tag=cafes]", Screens.next());

		// the older list screen hands a section starting with a ListMultiView category to the HTML page screen
		set(config.getTabs().get(2).getCategories().get(0), "type", "ListMultiView");
		// The tab extra names the section the older list screen opens.
		Intent dining = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("tab", "dining");
		Robolectric.buildActivity(ListViewActivity.class, dining).setup();
		assertEquals("HTMLViewActivity [category=restaurants]", Screens.next());
	}

	/** Sets a field of a configuration the server sent, as a venue configured so would have it. */
	private static void set(Object configuration, String field, String value) throws Exception {
		// getDeclaredField only finds fields declared on the object's own class, not inherited
		// ones.
		Field f = configuration.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(configuration, value);
	}

	// Returns the WebView next to the list, or null until the page adds one.
	private static WebView page(AppRun run) {
		ViewGroup parent = (ViewGroup) run.list().getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) instanceof WebView)
				return (WebView) parent.getChildAt(i);
		return null;
	}
}
