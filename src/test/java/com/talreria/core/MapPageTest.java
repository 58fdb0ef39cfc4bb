package com.talreria.core;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MapPageTest {
	/** The venue with the parking placed on the map too; the opening hours stay without a position. */
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(folder -> ServerData.edit(ServerData.copy(folder),
			"ContentList/getting-here.plist", "<string>here-parking</string>",
			"<string>here-parking</string>\n<key>Latitude</key><real>45.5031</real>\n<key>Longitude</key><real>9.1188</real>"));

	@Test
	public void aMapItemIsPinnedAndTheMapGoesToIt() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		// The action opens the "getting-here" list, and follow continues on the screen it opens.
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/getting-here");
		run.follow(run.pager);
		Screens.tap(run, "Find us on the map");
		// A single map item gives one pin, with the camera centred on it at zoom 18.
		assertEquals("Map at 45.5012, 9.1203, zoom 18.0\nFind us on the map (45.5012, 9.1203)",
				shownMap((FragmentTabsPager) Screens.startNext()));
	}

	@Test
	public void aMapListPinsEachItemWithAPositionAndListsThemAll() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://ContentList/services");
		run.follow(run.pager);
		Screens.tap(run, "Walks around the lake");
		FragmentTabsPager page = (FragmentTabsPager) Screens.startNext();
		// The map list pins the two items that have a position; the opening hours, which has none,
		// is not pinned.
		assertEquals("Map at 45.5012, 9.1203, zoom 18.0\nFind us on the map (45.5012, 9.1203)\nParking (45.5031, 9.1188)",
				shownMap(page));
		// The pager is expected to open on page 3.
		assertEquals(3, ((ViewPager) page.findViewById(R.id.pager)).getCurrentItem());
		AppRun.until(() -> Screens.withText(page.findViewById(R.id.pager), "Parking") != null);
	}

	/** What the map page's map shows once its items are pinned. */
	private static String shownMap(FragmentTabsPager page) throws InterruptedException {
		// A one-element array lets the polling lambda hand the found view back.
		View[] map = new View[1];
		AppRun.until(() -> {
			for (Fragment f : page.getSupportFragmentManager().getFragments())
				if (f instanceof MapViewFragmentActivity.MVLMapFragment && f.getView() != null)
					map[0] = f.getView().findViewById(R.id.mapView);
			// The wait lasts until the map view exists and its description contains "(", that is,
			// until at least one pin has been added.
			return map[0] != null && map[0].getContentDescription() != null && map[0].getContentDescription().toString().contains("(");
		});
		return map[0].getContentDescription().toString();
	}
}
