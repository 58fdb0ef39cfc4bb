/*
 * Tests the popups and update prompt the main screen shows by itself. ColdStart passes
 * ServerData::copy, and each test edits cold.data's App/Config.plist with ServerData.edit before
 * launching. popupOf waits while the app runs until shownPopupOf finds a showing dialog that holds
 * the popup web view and belongs to the given screen. offTheScreen instead polls without running
 * the main queue, so a popup that is already queued can be held back.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the main screen puts up by itself: the configuration's popups and the update prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PopupTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(ServerData::copy);

	@Test
	public void theAppStartPopupShowsAfterItsDelayOnlyOnceAndItsLinksAct() throws Exception {
		// Lowers the app start popup's delay from 2 to 1 second. The search text must match the
		// file's whitespace exactly.
		ServerData.edit(cold.data, "App/Config.plist", "<key>TimeIntervalBeforeDisplay</key>\n\t\t\t<integer>2</integer>",
				"<key>TimeIntervalBeforeDisplay</key><integer>1</integer>");
		FragmentTabsPager pager = AppRun.launch().answerLocation(true).pager;
		Dialog popup = popupOf(pager);
		WebView page = popup.findViewById(R.id.popupWebview);
		// The popup's page is loaded with loadDataWithBaseURL, so its HTML is checked through
		// data.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Welcome to Quillmere Pavilion</h2>"));
		assertEquals(View.VISIBLE, popup.findViewById(R.id.ivClose).getVisibility());

		WebViewClient links = shadowOf(page).getWebViewClient();
		assertTrue(links.shouldOverrideUrlLoading(page, "app://bookmark"));
		assertTrue(BookmarkManager.getInstance().isBookmarked("welcome-hello"));
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		assertTrue(links.shouldOverrideUrlLoading(page, "http://127.0.0.1:8089/files/harbour-tour.mp3"));
		// peek reads the start without consuming it; the following get consumes it, so the next
		// get sees the search start.
		assertEquals(Intent.ACTION_VIEW, shadowOf(pager).peekNextStartedActivity().getAction());
		assertEquals("http://127.0.0.1:8089/files/harbour-tour.mp3", shadowOf(pager).getNextStartedActivity().getDataString());
		assertTrue(links.shouldOverrideUrlLoading(page, "dfmp://Search/boats"));
		assertEquals("boats", shadowOf(pager).getNextStartedActivity().getStringExtra("query"));
		popup.findViewById(R.id.ivClose).performClick();
		assertFalse(popup.isShowing());
		assertTrue(links.shouldOverrideUrlLoading(page, "app://dismiss"));
		assertTrue(pager.isFinishing());

		// Clearing the static flag lets a new start screen try the app start popup again. Waiting
		// 2 s, past the 1 s delay, shows it is held back as already seen.
		App.isAppStartPopupsDisplayed = false;
		FragmentTabsPager next = Robolectric.buildActivity(FragmentTabsPager.class,
				new Intent(RuntimeEnvironment.getApplication(), FragmentTabsPager.class).putExtra("start", true)).setup().get();
		long end = System.currentTimeMillis() + 2000;
		AppRun.until(() -> System.currentTimeMillis() > end);
		assertNull("seen already", shownPopupOf(next));
	}

	@Test
	public void aScheduledPopupShowsEvenOnceItsItemWasSeen() throws Exception {
		// Adds one scheduled popup for welcome-members, displayed after 1 second with a
		// TimeInterval of 30.
		ServerData.edit(cold.data, "App/Config.plist", "<key>ScheduledPopups</key>\n\t<array/>", "<key>ScheduledPopups</key><array><dict>"
				+ "<key>CID</key><string>welcome-members</string><key>TimeIntervalBeforeDisplay</key><integer>1</integer>"
				+ "<key>TimeInterval</key><integer>30</integer></dict></array>");
		AppRun run = AppRun.launch();
		// The item is marked viewed after launch but before the main screen exists, yet the
		// scheduled popup still shows it.
		AppSharedPreferences.Macroview.setContentIdViewed("welcome-members");
		FragmentTabsPager pager = run.answerLocation(true).pager;

		Dialog popup = popupOf(pager);
		WebView page = popup.findViewById(R.id.popupWebview);
		// The page may load after the dialog appears, so its content is awaited.
		AppRun.until(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.contains("member"));
	}

	@Test
	public void aPopupWhoseItemTheServerLacksLeavesTheOnesAlreadyLoadedShowing() throws Exception {
		// Marking welcome-hello viewed keeps the app start popup from showing, which leaves only
		// the two showPopup calls below.
		AppSharedPreferences.Macroview.setContentIdViewed("welcome-hello");
		FragmentTabsPager pager = AppRun.launch().answerLocation(true).pager;
		// the first popup's item arrives and its dialog is queued to the screen; the missing item's answer lands before it runs
		pager.showPopup("welcome-members");
		// contentItem being set shows the item arrived on the app's threads. The dialog it queued
		// for the screen has not run yet, because offTheScreen never idles the main looper.
		offTheScreen(() -> ReflectionHelpers.getField(pager, "contentItem") != null);
		pager.showPopup("no-such-item");
		// The missing item's answer clears contentItem while the first dialog is still queued.
		// popupOf then runs the queue, and that dialog must still show its item.
		offTheScreen(() -> ReflectionHelpers.getField(pager, "contentItem") == null);

		WebView page = popupOf(pager).findViewById(R.id.popupWebview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("member"));
	}

	/** Waits for the app's own threads without running the screen's queue. */
	private static void offTheScreen(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for at most 10 s. It fails with the message once the deadline passes
		// and never runs the main looper.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10))
			assertTrue("the app's threads did not get there", System.currentTimeMillis() < end);
	}

	@Test
	public void aNewerVersionOnTheServerAsksForAnUpdateOnEveryScreenUntilUpdateNowIsTapped() throws Exception {
		// Raises LatestAppVersion from 1 to 2 and supplies a market link to download from.
		ServerData.edit(cold.data, "App/Config.plist", "<key>LatestAppVersion</key>\n\t<integer>1</integer>\n\t<key>AppDownloadURL</key>\n\t<string></string>",
				"<key>LatestAppVersion</key><integer>2</integer><key>AppDownloadURL</key><string>market://details?id=com.talreria.core</string>");
		AppRun.launch().answerLocation(true);
		AlertDialog prompt = AppRun.dialog();
		assertEquals("A new version of the app is available. Please update to continue.", shadowOf(prompt).getMessage().toString());
		// A non-cancelable prompt is not dismissed by back or by an outside touch.
		assertFalse(shadowOf(prompt).isCancelable());

		Intent start = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("start", true);
		ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, start).setup().get();
		AlertDialog again = AppRun.dialog();
		// Each newly started screen puts up its own prompt instance.
		assertTrue(again != prompt);
		assertEquals("Update Now", again.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the button's click posted before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent update = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("market://details?id=com.talreria.core", update.getDataString());

		// A third start screen opened after Update Now was tapped shows no prompt.
		Robolectric.buildActivity(ListViewActivity.class, start).setup();
		assertNull("tapped once", AppRun.dialog());
	}

	/** Waits for the popup this screen shows and returns it. */
	private static Dialog popupOf(Activity screen) throws Exception {
		AppRun.until(() -> shownPopupOf(screen) != null);
		// Looked up again because until only reports that the condition became true.
		return shownPopupOf(screen);
	}

	private static Dialog shownPopupOf(Activity screen) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.popupWebview) != null && ((ContextWrapper) d.getContext()).getBaseContext() == screen)
				return d;
		return null;
	}
}
