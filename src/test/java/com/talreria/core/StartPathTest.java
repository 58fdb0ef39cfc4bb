/*
 * Follows the start path from the launcher to the main screen and then moves around it.
 * AppRun.launch starts from the launcher, answerLocation answers the location prompt, and the
 * checks read sections, categories and list rows, where " *" marks the checked section or selected
 * tab. Some tests stop the ColdStart rule's server before launching to reach the connection error.
 * Others press the bottom navigation, the view pager and the tab widget, send raw key events, or
 * start the app twice to see whether the bundled data is unpacked again.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.window.WindowOnBackInvokedDispatcher;
import android.widget.TabWidget;

import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartPathTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void fromTheLauncherTheMainScreenShowsTheServersSectionsAndTheFirstCategorysItems() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);

		// Three sections, the first checked: the main screen opens on the first section's first
		// category.
		assertEquals(Arrays.asList("Visit *", "Events", "Dining"), run.sections());
		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
		assertEquals(Arrays.asList("Welcome", "  Welcome to Quillmere Pavilion", "  Visitor guide (PDF)", "  Become a member"), run.rows());
		assertEquals("welcome", App.currentCategoryKey);
		// The main screen's configuration is the very object App.ac holds, not a copy.
		assertSame(run.pager.getApplicationConfiguration(), App.ac);
		// the bundled data unpacked on this first run
		assertTrue(PasskeysManager.getInstance().havePasskey("WELCOME"));
		// The header image is answered from the download store with content type "image" without
		// the test fetching it, so it came from the unpacked bundled data.
		assertEquals("image", DownloadManager.getInstance(run.pager).getDownloadedFile("http://127.0.0.1:8089/images/header.png").getContentType());
	}

	@Test
	public void decliningTheLocationPromptStillReachesTheMainScreen() throws Exception {
		AppRun run = AppRun.launch().answerLocation(false);

		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
	}

	@Test
	public void withTheServerDownAndNothingCachedTheConnectionErrorShows() throws Exception {
		// Stopped before launch on a cold start, so neither a server nor a cached configuration is
		// there.
		cold.server.stop();
		AppRun run = AppRun.launch();

		assertTrue(shadowOf(AppRun.dialog()).getMessage().toString().startsWith("Unable to connect with server."));
		// No permission was requested: the start halts at the error dialog before the location
		// prompt.
		assertNull(shadowOf(run.splash).getLastRequestedPermission());
	}

	@Test
	public void aSessionButNoCachedConfigurationWithTheServerDownShowsTheConnectionError() throws Exception {
		cold.server.stop();
		// A stored session id alone does not get past the start, and the message is matched
		// exactly here rather than by prefix.
		RuntimeEnvironment.getApplication().getSharedPreferences(BaseAppHelper.PREFERENCES_NAME, 0).edit()
				.putString(BaseAppHelper.SESSION_ID, "from-an-earlier-start").commit();
		AppRun.launch();

		assertEquals("Unable to connect with server.", shadowOf(AppRun.dialog()).getMessage().toString());
	}

	@Test
	public void switchingSectionAndCategoryLoadsThatCategorysItems() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);

		BottomNavigationView bar = run.pager.findViewById(R.id.bottom_navigation);
		// the titles read on the venue's bar colour, the shown section's told apart; the server's icons keep their colours
		int barColour = Color.parseColor(run.pager.getApplicationConfiguration().getSectionTabBarColor());
		int shown = bar.getItemTextColor().getColorForState(new int[] { android.R.attr.state_checked }, 0);
		int other = bar.getItemTextColor().getDefaultColor();
		// 4.5:1 is the WCAG AA minimum contrast for normal text; both checked and unchecked titles
		// must reach it.
		assertTrue(ColorUtils.calculateContrast(shown, barColour) >= 4.5 && ColorUtils.calculateContrast(other, barColour) >= 4.5);
		assertNotEquals(shown, other);
		// A null tint list leaves the icons in their own colours.
		assertNull(bar.getItemIconTintList());
		BottomNavigationMenuView sections = (BottomNavigationMenuView) bar.getChildAt(0);
		// Child 1 of the menu view is the second section, "Events".
		sections.getChildAt(1).performClick();
		run.follow(run.pager);
		assertEquals(Arrays.asList("Visit", "Events *", "Dining"), run.sections());
		assertEquals(Arrays.asList("Concerts *", "Exhibitions", "News"), run.categories());
		assertEquals("  Evening strings", run.rows().get(1));

		((ViewPager) run.pager.findViewById(R.id.pager)).setCurrentItem(1);
		// The swipe loads the new page's rows later; the wait stops once they appear.
		AppRun.until(() -> !run.rows().isEmpty());
		assertEquals(Arrays.asList("Exhibitions", "  Light and water", "  Wooden boats", "  Old maps of the shore"), run.rows());
		assertEquals("exhibitions", App.currentCategoryKey);

		((TabWidget) run.pager.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
		AppRun.until(() -> !run.rows().isEmpty());
		assertEquals("  Terrace opens for summer", run.rows().get(1));
		assertEquals(Arrays.asList("Concerts", "Exhibitions", "News *"), run.categories());
	}

	@Test
	public void afterSwipingToTheSecondCategoryTappingTheFirstTabGoesBackToIt() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		ViewPager pages = run.pager.findViewById(R.id.pager);
		pages.setCurrentItem(1);
		AppRun.until(() -> !run.rows().isEmpty());

		((TabWidget) run.pager.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		AppRun.until(() -> !run.rows().isEmpty());
		// Tapping the first tab also moves the pager back to page 0, not just the tab selection.
		assertEquals(0, pages.getCurrentItem());
		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
	}

	@Test
	public void backLeavesTheMainScreenAndTheVolumeKeysAreLeftToTheSystem() throws Exception {
		// as on a device: the app does not opt in to predictive back, so Back comes as a key
		ReflectionHelpers.setStaticField(WindowOnBackInvokedDispatcher.class, "ENABLE_PREDICTIVE_BACK", false);
		AppRun run = AppRun.launch().answerLocation(true);
		// False means the app leaves the volume key unhandled, so the system acts on it.
		assertFalse(run.pager.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		run.pager.onKeyDown(KeyEvent.KEYCODE_BACK, press);
		// the window's dispatcher marks the release tracked when the press asked to track it
		int tracked = (press.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0 ? KeyEvent.FLAG_TRACKING : 0;
		// The release is sent with the tracking flag only if the press asked for it; a Back
		// release without tracking may be ignored.
		run.pager.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), tracked));
		assertTrue(run.pager.isFinishing());
	}

	@Test
	public void aLaterStartOfTheSameVersionDoesNotUnpackTheBundledDataAgain() throws Exception {
		// a build past version 1: its first start unpacks the bundled data (and its member code)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.talreria.core").versionCode = 2;
		// The member code is ticked and removed through the menu and its confirmation, so it could
		// come back only if the bundled data were unpacked again.
		Activity tools = Tools.briefcase(AppRun.launch().answerLocation(true), "Member codes");
		Tools.tick(tools, 0);
		Tools.tapMenu(tools, false);
		Tools.confirm();

		AppRun.freshProcess();
		// onCreate runs again after the process state is reset, as a later start of the same
		// installed version would.
		RuntimeEnvironment.getApplication().onCreate();
		AppRun.launch().answerLocation(true);
		assertFalse(PasskeysManager.getInstance().havePasskey("WELCOME"));
	}
}
