/*
 * Tests the geofence handling of LocalNotificationsService against the test server. The venue's
 * configuration points LocalNotificationsCID at a "nearby" list holding two fences at the same
 * spot, and location fixes are fed straight into the service's location callback. Each fence's
 * ExternalReference is a callback URL with placeholders, so the server's recorded requests show
 * which fences were entered or left. Only the fence with HasContent true raises a notification,
 * and its tap goes through RedirectActivity to the entry screen.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.talreria.core.resources.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class LocalNotificationsTest {
	// The fence's CID is appended to this base, and fence adds a query whose [EventType],
	// [DeviceLocation] and [InstanceID] the app is expected to fill with Enter or Exit,
	// "latitude,longitude" and App.instanceId.
	private static final String PING = "http://127.0.0.1:8089/ContentService/Player/MonitorPlayerRegion/";
	/** Two geofences at the pier: one with content, one that only calls back. */
	private static final String NEARBY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
			+ "<key>ContentCategories</key><array><dict><key>Name</key><string>Nearby</string><key>Type</key><string>List</string>"
			+ "<key>ContentHeaders</key><array>" + fence("pier-hello", "Welcome to the pier", true) + fence("gate-count", "North gate", false)
			+ "</array></dict></array></dict></plist>";
	// The venue's empty LocalNotificationsCID is replaced by "nearby", and the list it names is
	// added as ContentList/nearby.plist.
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart(folder -> venue(folder, "<key>LocalNotificationsCID</key>\n\t<string></string>",
			"<key>LocalNotificationsCID</key>\n\t<string>nearby</string>", "ContentList/nearby.plist", NEARBY));
	// Kept so that @After can destroy the service after a test that created it.
	private ServiceController<LocalNotificationsService> started;

	private static String fence(String cid, String title, boolean hasContent) {
		// Both fences share the same position and a 100 radius, so a single fix enters or leaves
		// both together; the "&" in the URL is escaped as "&amp;" because the text is plist XML.
		return "<dict><key>Title</key><string>" + title + "</string><key>Summary</key><string>You are at the " + title + ".</string>"
				+ "<key>CID</key><string>" + cid + "</string><key>ContentDataType</key><string>HTMLCallbackURL</string>"
				+ "<key>ExternalReference</key><string>" + PING + cid + "?event=[EventType]&amp;at=[DeviceLocation]&amp;i=[InstanceID]</string>"
				+ "<key>HasContent</key><" + hasContent + "/><key>Latitude</key><real>45.5012</real><key>Longitude</key><real>9.1203</real>"
				+ "<key>ZoomRadius</key><string>100</string><key>SecondaryZoomRadius</key><string>100</string>"
				+ "<key>PushDate</key><date>2024-05-01T09:00:00Z</date><key>ExpirationDate</key><date>2031-01-01T00:00:00Z</date></dict>";
	}

	/** The test venue (ServerData) in to, with one text of its configuration replaced and files (path, content pairs) added. */
	static File venue(File to, String configText, String replacement, String... files) throws IOException {
		// The venue is copied to the folder first and its Config.plist is edited in place; files
		// is read in pairs, so an odd count fails on files[i + 1].
		ServerData.edit(ServerData.copy(to), "App/Config.plist", configText, replacement);
		for (int i = 0; i < files.length; i += 2)
			Files.write(new File(to, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		return to;
	}

	/** The service's geofence timers end with it. */
	@After
	public void stopTheService() {
		if (started != null)
			started.destroy();
	}

	@Test
	public void enteringAndLeavingAGeofenceCallBackAndTheNotificationsTapOpensItsEntry() throws Exception {
		AppRun.launch().answerLocation(true);
		// PushTest.started supplies the intent the service is started with.
		started = Robolectric.buildService(LocalNotificationsService.class, PushTest.started(LocalNotificationsService.class)).create();
		LocalNotificationsService service = started.get();

		// A point inside both fences; the wait ends once the server has recorded 2 pings.
		moveTo(service, 45.5013, 9.1204, 2);
		String at = "45.5013,9.1204&i=" + App.instanceId;
		// pings() is sorted, so the order the requests arrived in does not matter: "gate-count"
		// sorts before "pier-hello".
		assertEquals(Arrays.asList("GET /ContentService/Player/MonitorPlayerRegion/gate-count?event=Enter&at=" + at,
				"GET /ContentService/Player/MonitorPlayerRegion/pier-hello?event=Enter&at=" + at), pings());
		List<Notification> shown = shown();
		// Only one notification appears, because gate-count has HasContent false.
		assertEquals(1, shown.size());
		assertEquals("Welcome to the pier", shadowOf(shown.get(0)).getContentTitle());
		assertEquals("pier-hello", NotificationManager.getInstance().getAllNotifications().get(0).getId());

		// The saved intent behind the notification's PendingIntent is run through
		// RedirectActivity, which starts the entry screen for that CID.
		Robolectric.buildActivity(RedirectActivity.class, shadowOf(shown.get(0).contentIntent).getSavedIntent()).setup();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EntryViewFragmentActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("pier-hello", opened.getStringExtra("entryId"));

		// A point outside both fences; the wait ends at 4 pings in total.
		moveTo(service, 45.51, 9.13, 4);
		assertEquals(4, pings().size());
		// Sorted, the four pings are gate-count Enter, gate-count Exit, pier-hello Enter and
		// pier-hello Exit ("Enter" sorts before "Exit"), so index 3 is the pier exit.
		assertEquals("GET /ContentService/Player/MonitorPlayerRegion/pier-hello?event=Exit&at=45.51,9.13&i=" + App.instanceId, pings().get(3));
		// Leaving a fence adds no notification.
		assertEquals(1, shown().size());
	}

	/** Fixes at this place reach the service through the callback it asks location updates with, until the server has that many pings. */
	private void moveTo(LocalNotificationsService service, double latitude, double longitude, int pings) throws Exception {
		Location here = new Location("fused");
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		AppRun.until(() -> {
			// The same fix is delivered again on every poll until enough pings are recorded.
			service.mLocationCallback.onLocationResult(LocationResult.create(Arrays.asList(here)));
			return cold.server.recorded("Player/MonitorPlayerRegion").size() >= pings;
		});
	}

	private static List<Notification> shown() {
		return shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> pings() {
		// The recorded requests are copied into a new list before sorting.
		List<String> sorted = new ArrayList<String>(cold.server.recorded("Player/MonitorPlayerRegion"));
		Collections.sort(sorted);
		return sorted;
	}
}
