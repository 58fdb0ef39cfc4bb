/*
 * Robolectric tests for the notification home-screen widget, and for how a polled news list merges
 * into a stored one. The first test creates a widget through the HomeScreen shadow and taps it
 * with tap. It reads the widget's state back with shown, which turns the rendered views into a
 * list such as ["on", "3"]. Widget updates arrive as posted main-looper tasks, so each expected
 * state is awaited with AppRun.until. The second test parses news.plist from the stub server's
 * data folder twice, changes the stored copy, and checks which headers stay unread after merge.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.XmlDataLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, NotificationWidgetTest.HomeScreen.class})
public class NotificationWidgetTest {
	// The Robolectric application, which every shadowOf lookup here uses: the widget manager and
	// the queues of started and stopped services and activities.
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	/** The home screen: an update addressed to a provider reaches each of its widgets, on the home screen's own thread. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// getAppWidgetIds(provider) turns the provider-wide update into one update for each
			// widget created for it. Because the update is posted to the main looper, a widget's
			// views change only when that queue runs, so callers must idle the looper or wait.
			new Handler(Looper.getMainLooper()).post(() -> updateAppWidget(getAppWidgetIds(provider), views));
		}
	}

	@Test
	public void aTapTurnsPollingOnAndOffTheBadgeCountsUnreadNewsAndADoubleTapOpensTheApp() throws Exception {
		AppRun.launch().answerLocation(true);
		// The new widget inflates notification_widget for the provider. Before any tap it reads
		// ["off"] with no badge.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NotificationWidgetProvider.class, R.layout.notification_widget);
		AppRun.until(() -> shown(widget).equals(Arrays.asList("off")));

		tap(widget);
		// Robolectric does not run started services by itself. So once the tap has asked for
		// NotificationService, the test creates it from the intent PushTest.started finds among
		// the app's started services.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, PushTest.started(NotificationService.class)).create();
		AppRun.until(() -> shown(widget).equals(Arrays.asList("on", "3")));

		// The 600 ms pause keeps this tap apart from the previous one, so it is not taken as a
		// double tap. The last two back-to-back taps depend on that distinction.
		Thread.sleep(600);
		tap(widget);
		// The second tap only asks for the service to stop, so the test destroys it itself. The
		// badge keeps "3" while the state turns "off".
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		AppRun.until(() -> shown(widget).equals(Arrays.asList("off", "3")));

		Thread.sleep(600);
		// Clearing earlier activity starts makes getNextStartedActivity return the start caused by
		// the double tap.
		shadowOf(app).clearNextStartedActivities();
		tap(widget);
		tap(widget);
		assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewNotificationStaysUnreadThoughAnOlderOneWasRead() throws Exception {
		// Two separate parses of the same file. The stored copy loses its third header and has its
		// first marked viewed, so polled holds one header that stored lacks.
		CategoryContentList stored = news(), polled = news();
		stored.getCategoryContent().get(0).getHeaders().remove(2);
		stored.getCategoryContent().get(0).getHeaders().get(0).setViewed(true);

		// Called only for its effect on the shared helper, before the static getResourceManager is
		// used.
		BaseAppHelper.getInstance(app);
		// After the merge, stored holds all three headers. The one read earlier stays viewed and
		// the added one arrives unviewed, which leaves the two unread ids checked below, in list
		// order.
		assertTrue(BaseAppHelper.getResourceManager().merge(stored, polled));
		List<String> unread = new ArrayList<String>();
		for (ContentHeader header : stored.getCategoryContent().get(0).getHeaders())
			if (!header.isViewed())
				unread.add(header.getCid());
		assertEquals(Arrays.asList("news-ferry", "news-tickets"), unread);
	}

	private static CategoryContentList news() throws Exception {
		try (InputStream in = new FileInputStream(new File(ContentServer.DEFAULT_DATA, "ContentList/news.plist"))) {
			return CategoryContentList.FACTORY.createObject(new XmlDataLoader().parse(in));
		}
	}

	/** "on" or "off", then the badge while it shows. */
	private List<String> shown(int widget) {
		// getViewFor returns the view the shadow last applied RemoteViews to, so it reflects the
		// latest update that has run.
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		List<String> shown = new ArrayList<String>();
		// "on" needs both the enabled icon visible and the disabled icon gone; any other mix reads
		// "off".
		shown.add(view.findViewById(R.id.notify_enabled).getVisibility() == View.VISIBLE
				&& view.findViewById(R.id.notify_disabled).getVisibility() == View.GONE ? "on" : "off");
		TextView badge = view.findViewById(R.id.badge);
		// The badge text is appended only while it is visible, so a hidden badge gives a
		// one-element list.
		if (badge.getVisibility() == View.VISIBLE)
			shown.add(badge.getText().toString());
		return shown;
	}

	private void tap(int widget) {
		// Clicking the widget's root view runs its click handling. Idling the main looper then
		// runs whatever that queued, including posted widget updates.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.notification_widget).performClick();
		ShadowLooper.idleMainLooper();
	}
}
