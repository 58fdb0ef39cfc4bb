/*
 * Checks under Robolectric that each layout resource inflates in the app's theme, and that two
 * sample screens resolve from their intents and come up. The first test walks the R.layout fields
 * by reflection and inflates each one, collecting the failures so one broken layout doesn't hide
 * the others. The second test checks the manifest entries, then builds each activity and inspects
 * a view and the options menu.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLayoutsTest {

	@Test
	public void everyLayoutInflatesInTheAppsTheme() throws Exception {
		// Wrapping the application in AppTheme lets theme attributes used by layouts resolve
		// during inflation.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		List<String> failed = new ArrayList<String>();
		for (Field layout : R.layout.class.getFields()) {
			try {
				// getInt(null) reads the static resource id. Attaching to a FrameLayout root gives
				// the layout a parent for its layout params.
				LayoutInflater.from(context).inflate(layout.getInt(null), new FrameLayout(context), true);
			} catch (RuntimeException e) {
				failed.add(layout.getName() + ": " + e);
			}
		}
		// Comparing against an empty list makes a failure print every failing layout at once.
		assertEquals(new ArrayList<String>(), failed);
	}

	@Test
	public void theBeaconTestScreenAndTheSampleMenusStartFromTheirIntents() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// resolveActivity returns null for an activity the manifest doesn't declare, and the
		// message names that screen.
		for (Class<?> screen : new Class<?>[] { TestActivity.class, SubMenus.class })
			assertNotNull(screen.getSimpleName() + " is declared", app.getPackageManager().resolveActivity(new Intent(app, screen), 0));

		Activity beacon = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup().get();
		assertTrue(beacon.findViewById(R.id.beacon1).isShown());
		SubMenus menus = Robolectric.buildActivity(SubMenus.class, new Intent(app, SubMenus.class)).setup().get();
		Menu menu = shadowOf(menus).getOptionsMenu();
		assertEquals("Action Item, Overflow Item", menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle());
		// The overflow item holds a submenu of four entries.
		assertEquals(4, menu.getItem(1).getSubMenu().size());
	}
}
