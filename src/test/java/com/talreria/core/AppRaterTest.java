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

import com.talreria.core.tools.AppRater;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.ContentServer;

/** The rating prompt: the server's configuration asks for it from the fifth session once eight items were read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class AppRaterTest {
	private ContentServer server;
	private SharedPreferences counts;

	@Before
	public void fourSessionsAndEightItemsSoFar() throws Exception {
		server = ContentServer.start(ContentServer.DEFAULT_PORT, ContentServer.DEFAULT_DATA);
		counts = RuntimeEnvironment.getApplication().getSharedPreferences("appRater", 0);
		counts.edit().putLong("session_counter", 4).putLong("content_counter", 8).commit();
		newProcess();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void newProcess() throws Exception {
		AppRun.freshProcess();
		Field oldSession = AppRater.class.getDeclaredField("oldSession");
		oldSession.setAccessible(true);
		oldSession.set(null, false);
	}

	/** The rating prompt on the screen, if any (an app-start popup may show beside it). */
	private static Dialog prompt() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && "Rate Quillmere Pavilion".equals(String.valueOf(shadowOf(d).getTitle())))
				return d;
		return null;
	}

	private static View button(Dialog dialog, String text) {
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((TextView) buttons.getChildAt(i)).getText().toString().equals(text))
				return buttons.getChildAt(i);
		throw new AssertionError("no " + text + " button");
	}

	@Test
	public void theFifthSessionAsksForARatingWhichOpensTheStorePage() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);

		assertEquals(5, counts.getLong("session_counter", 0));
		button(prompt(), "Rate Quillmere Pavilion").performClick();
		Intent store = shadowOf(run.pager).getNextStartedActivity();
		assertEquals("market://details?id=com.talreria.core", store.getDataString());
	}

	@Test
	public void remindMeLaterStartsBothCountsAgainAndNoThanksEndsThePromptForGood() throws Exception {
		AppRun.launch().answerLocation(true);
		button(prompt(), "Remind me later").performClick();
		assertEquals(Arrays.asList(0L, 0L), Arrays.asList(counts.getLong("session_counter", -1), counts.getLong("content_counter", -1)));

		counts.edit().putLong("session_counter", 4).putLong("content_counter", 8).commit();
		newProcess();
		AppRun.launch().answerLocation(true);
		button(prompt(), "No, thanks").performClick();
		newProcess();
		AppRun.launch().answerLocation(true);
		assertNull(prompt());
		assertEquals(5, counts.getLong("session_counter", 0));
	}
}
