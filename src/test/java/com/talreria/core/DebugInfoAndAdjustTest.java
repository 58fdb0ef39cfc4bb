/*
 * Tests two separate features: mailing the debug logs, and starting Adjust. sentZip calls
 * SendDebugInfoHelper on a bare activity, takes the mail intent out of the started chooser, and
 * unzips its attachment into name and text pairs. The rule puts an Adjust token into the copied
 * venue configuration. Only the launch test reaches that configuration; the bare-activity test
 * checks that Adjust stays off. The SDK's state file on disk serves as evidence that Adjust ran.
 */
package com.talreria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.talreria.core.tools.AdjustService;
import com.talreria.core.tools.LoggerManager;
import com.talreria.core.tools.SendDebugInfoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Mailing the debug logs to the developer, and Adjust started when the build or the venue has an app token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DebugInfoAndAdjustTest {
	/** The venue, its configuration naming an Adjust app token. */
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(folder -> ServerData.edit(ServerData.copy(folder),
			"App/Config.plist", "<key>AdjustAppToken</key>\n\t<string></string>", "<key>AdjustAppToken</key>\n\t<string>q7k2m9x4w1zc</string>"));

	@Test
	public void sendDebugInfoMailsTheSystemLogAndTodaysAppLogZipped() throws Exception {
		// A plain Activity is enough here; the app is not launched.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoggerManager logger = LoggerManager.getInstance(activity);
		// The logger is finished in finally, even when an assertion fails.
		try {
			// nothing logged yet today: the system log alone
			assertEquals(Arrays.asList("system.log"), new ArrayList<String>(sentZip(activity).keySet()));
			logger.log("opened", "welcome-guide");
			Map<String, String> sent = sentZip(activity);
			List<String> entries = new ArrayList<String>(sent.keySet());
			assertEquals("system.log", entries.get(0));
			// The second entry is the day's app log, named dfc_ followed by eight digits.
			assertTrue(entries.get(1), entries.get(1).matches("dfc_\\d{8}\\.log"));
			// The logged event and its argument end the log line.
			assertTrue(sent.get(entries.get(1)), sent.get(entries.get(1)).endsWith(" opened welcome-guide \n"));
		} finally {
			logger.finishLoggerManager();
		}
	}

	/** Sends the debug info and reads the zip the e-mail carries: each entry's name and text. */
	private static Map<String, String> sentZip(Activity activity) throws Exception {
		SendDebugInfoHelper.sendDebugInfo(activity);
		// Runs work posted to the main looper so the started activity is recorded.
		ShadowLooper.idleMainLooper();
		// The started activity is a chooser, and the mail intent is its EXTRA_INTENT.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Map<String, String> entries = new LinkedHashMap<String, String>();
		// The attachment's file is read from the path of the stream Uri.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
			// readAllBytes stops at the end of the current entry, so each name maps to its own
			// text.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				entries.put(e.getName(), new String(zip.readAllBytes(), "UTF-8"));
		}
		return entries;
	}

	@Test
	public void withTheShippedEmptyAppTokenAdjustStaysOff() {
		Robolectric.buildActivity(Activity.class).setup();

		assertFalse(AdjustService.isInitialized());
		// The SDK writes this file once it starts, so its absence shows Adjust never ran.
		assertFalse(adjustState().exists());
	}

	@Test
	public void aVenueWhoseConfigurationNamesAnAppTokenStartsTheAdjustSdkWhichCountsASessionWhenAScreenResumes() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // as at install
		Adjust.setOfflineMode(true); // the session stays queued here instead of going to Adjust's servers
		try {
			AppRun.launch().answerLocation(true);
			// Waits for the state file, which the SDK writes when a screen resumes.
			AppRun.until(() -> adjustState().exists());
			assertTrue(AdjustService.isInitialized() && Adjust.isEnabled());
		} finally {
			// Tears down the SDK and resets AdjustService's static flag, because Robolectric keeps
			// statics from one test to the next.
			Adjust.getDefaultInstance().teardown();
			Field initialized = AdjustService.class.getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.set(null, false);
		}
	}

	// The state file the Adjust SDK keeps in the app's files directory.
	private static File adjustState() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoActivityState");
	}
}
