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
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Mailing the debug logs to the developer, and Adjust started by App when the build has an app token. */
@RunWith(RobolectricTestRunner.class)
public class DebugInfoAndAdjustTest {
	@Test
	public void sendDebugInfoMailsTheSystemLogAndTodaysAppLogZipped() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LoggerManager logger = LoggerManager.getInstance(activity);
		logger.log("opened", "welcome-guide");
		try {
			SendDebugInfoHelper.sendDebugInfo(activity);
		} finally {
			logger.finishLoggerManager();
		}
		ShadowLooper.idleMainLooper();

		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		List<String> entries = new ArrayList<String>();
		String appLog = null;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
				if (e.getName().startsWith("dfc_"))
					appLog = new String(zip.readAllBytes(), "UTF-8");
			}
		}
		assertEquals("system.log", entries.get(0));
		assertTrue(entries.get(1), entries.get(1).matches("dfc_\\d{8}\\.log"));
		assertTrue(appLog, appLog.endsWith(" opened welcome-guide \n"));
	}

	@Test
	public void withTheShippedEmptyAppTokenAdjustStaysOff() {
		Robolectric.buildActivity(Activity.class).setup();

		assertFalse(AdjustService.isInitialized());
		assertFalse(adjustState().exists());
	}

	@Test
	public void withAnAppTokenTheAdjustSdkStartsAndCountsASessionWhenAScreenResumes() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET); // as at install
		Adjust.setOfflineMode(true); // the session stays queued here instead of going to Adjust's servers
		AdjustService.init(RuntimeEnvironment.getApplication(), "q7k2m9x4w1zc"); // App.onCreate, given an adjustAppToken
		try {
			Robolectric.buildActivity(Activity.class).setup();
			AppRun.until(() -> adjustState().exists());
			assertTrue(Adjust.isEnabled());
		} finally {
			Adjust.getDefaultInstance().teardown();
			Field initialized = AdjustService.class.getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.set(null, false);
		}
	}

	private static File adjustState() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "AdjustIoActivityState");
	}
}
