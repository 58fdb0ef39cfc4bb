/*
 * Drives a sandbox build from the launcher to its main screen. The first splash screen hands off
 * to SandboxActivity, where an endpoint, app key, change set and content type are typed and
 * submitted. A second splash screen then runs the usual start against the typed endpoint, served
 * by the rule's server, which records each request. The checks read those recorded requests and
 * then the resource cache and preferences, to see that the typed values were sent and kept.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.tools.AppSharedPreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.ContentServer;

/** A sandbox build (isSandboxApp "true", which App.onCreate keeps in App.isSandboxApp): the endpoint is typed in first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SandboxTest {
	/** The endpoint typed in, on a port of its own: nothing answers at the shipped service_url. */
	@Rule
	public final AppRun.ColdStart typed = new AppRun.ColdStart(0, folder -> ContentServer.DEFAULT_DATA);

	@Before
	public void aSandboxBuild() {
		// Set before any activity is built, so the launcher's splash screen takes the sandbox
		// path.
		App.isSandboxApp = true;
	}

	@Test
	public void theTypedEndpointAppKeyChangeSetAndContentTypesAreKeptAndUsed() throws Exception {
		// an instance id from an earlier start against another server: the sandbox asks for a new one
		RuntimeEnvironment.getApplication().getSharedPreferences(BaseAppHelper.PREFERENCES_NAME, 0).edit()
				.putString(BaseAppHelper.INSTANCE_ID_PREF, "issued-elsewhere").commit();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		// The first splash screen makes no permission manager; the location prompt comes only from
		// the splash screen the sandbox screen starts.
		assertNull(splash.permissionManager);

		SandboxActivity sandbox = Started.screen(shadowOf(splash).getNextStartedActivity(), SandboxActivity.class);
		// The port is read from the rule's server, so the typed endpoint reaches the running
		// server whatever port it got.
		String endpoint = "http://127.0.0.1:" + typed.server.getPort() + "/ContentService/";
		((TextView) sandbox.findViewById(R.id.txtApiUrl)).setText(endpoint);
		((TextView) sandbox.findViewById(R.id.txtAppKey)).setText("sandbox-key");
		((TextView) sandbox.findViewById(R.id.txtChangeSet)).setText("cs-7");
		((TextView) sandbox.findViewById(R.id.txtSCT)).setText("HTML");
		sandbox.findViewById(R.id.button1).performClick();

		// Filled by hand rather than through AppRun.launch, because this splash screen was started
		// by the sandbox screen.
		AppRun run = new AppRun();
		run.splash = Started.screen(shadowOf(sandbox).getNextStartedActivity(), SplashScreenActivity.class);
		// answerLocation needs the permission request to exist, so this waits for the second
		// splash screen to make it.
		AppRun.until(() -> shadowOf(run.splash).getLastRequestedPermission() != null);
		run.answerLocation(true);

		assertEquals(Arrays.asList("Welcome *", "Getting here"), run.categories());
		// The "?" and "&" around the key make it match only as a whole ecid parameter. The
		// recorded request is the failure message.
		assertTrue(typed.server.recorded("App/Instance").get(0), typed.server.recorded("App/Instance").get(0).contains("?ecid=sandbox-key&"));
		String session = typed.server.recorded("App/Session").get(0);
		// "&csid=cs-7&" must sit between two parameters; the content type is checked as an sct
		// parameter.
		assertTrue(session, session.contains("&csid=cs-7&") && session.contains("&sct=HTML"));
		// The typed endpoint stands in for the shipped service_url wherever the app reads it
		// through the cache.
		assertEquals(endpoint, StringResourceCache.get(run.pager, R.string.service_url));
		assertEquals(endpoint, AppSharedPreferences.Macroview.getApiUrl());
		assertEquals("sandbox-key", AppSharedPreferences.Macroview.getAppKeys());
	}
}
