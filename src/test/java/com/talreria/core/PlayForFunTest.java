/*
 * Launches the app from its launcher intent in a build whose string resources
 * PartnerStrings.PlayForFunOnly shadows, then follows it into the Unity game and back. The path
 * runs from the splash screen to UnityPlayerUniter, then through
 * ReturnToNativeHandler.returnToNative to a new splash screen and the usual main screen.
 * UnityPlayer.sentMessages records what was sent to the player, and the stub server records
 * App/Instance requests, so both legs can be checked.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evnerel.sgp4f.ReturnToNativeHandler;
import com.evnerel.sgp4f.UnityPlayerUniter;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A build with partner_playForFunOnly "true": the launcher opens the game, and the game's way back opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, PartnerStrings.PlayForFunOnly.class})
public class PlayForFunTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	@Test
	public void theLauncherOpensTheGameAndTheGamesReturnLoadsTheAppNormally() throws Exception {
		// The message list is static and outlives earlier tests, so it is emptied first.
		UnityPlayer.sentMessages.clear();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		// The splash screen starts its next activity asynchronously, so the test waits for it.
		AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null);

		Started.screen(shadowOf(splash).getNextStartedActivity(), UnityPlayerUniter.class);
		assertTrue(splash.isFinishing());
		assertEquals("p4fStartup", UnityPlayer.sentMessages.get(0)[1]);
		// No App/Instance request reaches the server on the way into the game.
		assertTrue(cold.server.recorded("App/Instance").isEmpty());

		// The way back starts the new splash screen through the application, so it is read from
		// the application's shadow, not the finished splash.
		ReturnToNativeHandler.returnToNative();
		AppRun run = new AppRun();
		run.splash = Started.screen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), SplashScreenActivity.class);
		// The new splash screen must have asked for location before answerLocation can answer it.
		AppRun.until(() -> shadowOf(run.splash).getLastRequestedPermission() != null);
		run.answerLocation(true);

		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
		// Back in the app, startup proceeds as usual: categories load and exactly one App/Instance
		// request is made.
		assertEquals(1, cold.server.recorded("App/Instance").size());
	}
}
