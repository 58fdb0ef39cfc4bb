/*
 * Tests push handling end to end. receive hands GCMIntentService a RECEIVE intent with alert and
 * dfmp extras. shown reads what was posted to the system notification service's shadow, and
 * started drains the application's queue of started services. Other tests check that registration
 * requests reach, or are not asked of, the stub content server, that a refused registration
 * reports false, and that Firebase tokens land in the com.appboy preferences.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.SGFirebaseMessagingService;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PushTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aPushIsSavedAndShownAndItsTapOpensTheAppOnItsCategory() throws Exception {
		// The dfmp link's last segment, "news", becomes the saved notification's id.
		receive("News from the terrace", "dfmp://ContentList/news");

		assertEquals("news", NotificationManager.getInstance().getAllNotifications().get(0).getId());
		assertEquals("News from the terrace", NotificationManager.getInstance().getAllNotifications().get(0).getSummary());
		Notification shown = shown().get(0);
		assertNotNull(shown.getSmallIcon());
		AppRun run = new AppRun();
		// The saved intent behind the notification's contentIntent starts the splash screen, as a
		// tap would.
		run.splash = Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
		AppRun.until(() -> shadowOf(run.splash).getLastRequestedPermission() != null);
		run.answerLocation(true);
		// The app opens on the pushed category, whose header row comes before its three items.
		assertEquals(Arrays.asList("News", "  Terrace opens for summer", "  Season tickets on sale", "  Late ferry on concert nights"), run.rows());
	}

	@Test
	public void theSamePushWithinADayAndAPushWithoutTextShowNothingMore() throws Exception {
		// Of the three pushes, the repeat of the same link and the one with empty text are
		// dropped, leaving one saved and one shown notification.
		AppSharedPreferences.Macroview.setContentIdViewed("concert-strings"); // shown before as an app start popup
		receive("Doors open at six", "dfmp://Content/concert-strings");
		receive("Doors open at six", "dfmp://Content/concert-strings");
		receive("", "dfmp://Content/concert-jazz");

		assertEquals(1, NotificationManager.getInstance().getAllNotifications().size());
		assertEquals(1, shown().size());
		Intent tap = shadowOf(shown().get(0).contentIntent).getSavedIntent();
		assertEquals("concert-strings", tap.getStringExtra("entryId"));
		assertTrue(tap.getBooleanExtra("isContent", false));
		assertTrue(AppSharedPreferences.Macroview.isContentIdViewed("concert-strings"));
	}

	@Test
	public void withPushEnabledTheDevicesRegistrationReachesTheServer() throws Exception {
		AppRun.launch().answerLocation(true);
		// Runs GCMIntentService with the last start the app asked for, then asks for the
		// configuration again with a no-op callback.
		Robolectric.buildIntentService(GCMIntentService.class, started(GCMIntentService.class)).create().handleIntent();
		BaseAppHelper.getInstance(app).getApplicationConfiguration(false, ac -> { }, true);

		AppRun.until(() -> !cold.server.recorded("Push/Register").isEmpty());
		String sent = cold.server.recorded("Push/Register").get(0);
		// The register request carries the registration id and the app's instance id.
		assertTrue(sent, sent.contains("devID=" + GCMRegistrar.getRegistrationId(app)) && sent.contains("i=" + App.instanceId));
	}

	@Test
	public void withPushDisabledNoRegistrationIsAskedFor() throws Exception {
		// Restarts the server on the same port with venue data where PushEnabled is flipped to
		// false.
		cold.server.stop();
		cold.server = ContentServer.start(ContentServer.DEFAULT_PORT,
				LocalNotificationsTest.venue(tmp.newFolder(), "<key>PushEnabled</key>\n\t<true/>", "<key>PushEnabled</key>\n\t<false/>"));
		AppRun.launch().answerLocation(true);

		// started returns null: no GCMIntentService start was asked for.
		assertNull(started(GCMIntentService.class));
	}

	@Test
	public void aRegistrationTheServerDoesNotTakeIsReportedAsFailed() {
		// With the server stopped, every try fails.
		cold.server.stop();
		Thread.currentThread().interrupt(); // no waiting between the tries
		try {
			assertFalse(ServerUtilities.register(app, "device", "instance"));
		} finally {
			// Clears the interrupt flag so later code on this test thread does not see it.
			Thread.interrupted();
		}
	}

	@Test
	public void theFirebaseTokenAndEachNewOneReachAppboy() throws Exception {
		SharedPreferences appboy = app.getSharedPreferences("com.appboy", Context.MODE_PRIVATE);
		// Runs pending main-looper work before the preferences are read.
		ShadowLooper.idleMainLooper();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), appboy.getString("push_token", null));

		Robolectric.buildService(SGFirebaseMessagingService.class,
				new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "renewed")).create().startCommand(0, 1);
		assertEquals("renewed", appboy.getString("push_token", null));
	}

	/** A message as GCM hands it to the app's GCMIntentService. */
	private static void receive(String alert, String dfmp) {
		Robolectric.buildIntentService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("alert", alert).putExtra("dfmp", dfmp)).create().handleIntent();
	}

	private List<Notification> shown() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The latest start of a service of this class the app asked for, or null. */
	static Intent started(Class<?> service) {
		Intent found = null;
		// getNextStartedService consumes each start, so the loop empties the queue and keeps the
		// last match. Any later call sees only starts made since then.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
				found = i;
		// Null when no start of that class was queued.
		return found;
	}
}
