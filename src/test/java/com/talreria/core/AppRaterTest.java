/*
 * Runs the rating prompt through full cold starts of the app. Before each test, the "appRater"
 * preferences are seeded with four sessions and eight content reads, so the test's own launch
 * becomes the fifth session. The helpers find the prompt by its title among the shown dialogs and
 * click its buttons by label. AppRun.freshProcess then clears statics while keeping the
 * preferences, so the next launch acts on the stored counters.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rating prompt: the server's configuration asks for it from the fifth session once eight items were read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AppRaterTest {
	// A new ColdStart for each test resets the process-wide statics and starts the content server,
	// then tears down the activities and the server afterwards.
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();
	private SharedPreferences counts;

	@Before
	public void fourSessionsAndEightItemsSoFar() throws Exception {
		counts = RuntimeEnvironment.getApplication().getSharedPreferences("appRater", 0);
		// commit writes synchronously, so the counts are stored before the app reads them on
		// launch.
		counts.edit().putLong("session_counter", 4).putLong("content_counter", 8).commit();
	}

	/** The rating prompt on the screen, if any (an app-start popup may show beside it). */
	private static Dialog prompt() {
		// Several dialogs may have been shown during start. Only one that is still showing and has
		// the prompt's title counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && "Rate Quillmere Pavilion".equals(String.valueOf(shadowOf(d).getTitle())))
				return d;
		return null;
	}

	private static View button(Dialog dialog, String text) {
		// The buttons are taken to be the children of the content frame's first child, each one
		// read as a TextView.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text))
				return buttons.getChildAt(i);
		// Throwing here fails the test with the missing label, instead of returning null for a
		// later click to trip on.
		throw new AssertionError("no " + text + " button");
	}

	@Test
	public void theFifthSessionAsksForARatingWhichOpensTheStorePage() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);

		// Launching raised the seeded session count from 4 to 5.
		assertEquals(5, counts.getLong("session_counter", 0));
		button(prompt(), "Rate Quillmere Pavilion").performClick();
		// The store intent is started from the main screen's pager, not from the splash.
		Intent store = shadowOf(run.pager).getNextStartedActivity();
		assertEquals("market://details?id=com.talreria.core", store.getDataString());
	}

	@Test
	public void afterRatingThePromptDoesNotComeBackOnALaterStart() throws Exception {
		AppRun.launch().answerLocation(true);
		button(prompt(), "Rate Quillmere Pavilion").performClick();

		// Only statics are reset; the preferences survive, as they would across a real restart.
		AppRun.freshProcess();
		AppRun.launch().answerLocation(true);
		assertNull(prompt());
	}

	@Test
	public void remindMeLaterStartsBothCountsAgainAndNoThanksEndsThePromptForGood() throws Exception {
		AppRun.launch().answerLocation(true);
		button(prompt(), "Remind me later").performClick();
		// A default of -1 tells a missing key apart from a count reset to 0.
		assertEquals(Arrays.asList(0L, 0L), Arrays.asList(counts.getLong("session_counter", -1), counts.getLong("content_counter", -1)));

		// Reseeding to 4 and 8 makes the next launch a fifth session again, so the prompt comes
		// back for the decline.
		counts.edit().putLong("session_counter", 4).putLong("content_counter", 8).commit();
		AppRun.freshProcess();
		AppRun.launch().answerLocation(true);
		button(prompt(), "No, thanks").performClick();
		AppRun.freshProcess();
		AppRun.launch().answerLocation(true);
		assertNull(prompt());
		// The session count still reaches 5, yet the prompt stays away.
		assertEquals(5, counts.getLong("session_counter", 0));
	}
}
