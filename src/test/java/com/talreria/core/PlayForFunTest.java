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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

/** A build with partner_playForFunOnly "true": the launcher opens the game, and the game's way back opens the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, PartnerStrings.PlayForFunOnly.class})
public class PlayForFunTest {
	private ContentServer server;

	@Before
	public void coldStartWithTheServerUp() throws Exception {
		AppRun.freshProcess();
		UnityPlayer.sentMessages.clear();
		server = ContentServer.start(ContentServer.DEFAULT_PORT, ContentServer.DEFAULT_DATA);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theLauncherOpensTheGameAndTheGamesReturnLoadsTheAppNormally() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null);

		Started.screen(shadowOf(splash).getNextStartedActivity(), UnityPlayerUniter.class);
		assertTrue(splash.isFinishing());
		assertEquals("p4fStartup", UnityPlayer.sentMessages.get(0)[1]);
		assertTrue(server.recorded("App/Instance").isEmpty());

		ReturnToNativeHandler.returnToNative();
		AppRun run = new AppRun();
		run.splash = Started.screen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), SplashScreenActivity.class);
		AppRun.until(() -> shadowOf(run.splash).getLastRequestedPermission() != null);
		run.answerLocation(true);

		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
		assertEquals(1, server.recorded("App/Instance").size());
	}
}
