package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.appboy.Appboy;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.QRManager;
import com.talreria.core.resources.StringResourceCache;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.VolleyService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONArray;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.ContentServer;

/**
 * Drives the app under Robolectric as a user would: the manifest's launcher activity in the manifest's
 * Application, the main looper run in short steps while the app's own threads talk to the server.
 */
final class AppRun {
	private static final long TIMEOUT_MS = 20000;

	Activity splash;
	FragmentTabsPager pager;

	/** Puts the app's process-wide state back as a cold start finds it: Robolectric keeps statics from test to test. */
	static void freshProcess() throws Exception {
		Object[][] state = {
				{ App.class, "ac", null }, { App.class, "instanceId", null }, { App.class, "baseHelper", null },
				{ App.class, "deviceFeatures", null }, { App.class, "userAgent", null }, { App.class, "manufacturer", null },
				{ App.class, "isAppStartPopupsDisplayed", false }, { App.class, "isScheduledPopupsDisplayed", false },
				{ App.class, "activityCount", 0 }, { App.class, "currentCategoryKey", "NA" }, { App.class, "isNewVersionChecked", false },
				{ App.class, "isFragmentInitiated", false }, { App.class, "isNestList", false }, { App.class, "isSandboxLoaded", false },
				{ App.class, "forceGetInstanceId", false }, { App.class, "serviceURL", null }, { App.class, "appKey", null },
				{ App.class, "datasource", "" }, { App.class, "changeSetID", "" }, { App.class, "supportedContentTypes", "" },
				{ SandboxActivity.class, "inputReceived", false }, { HTMLViewActivity.class, "barCode", null },
				{ HTMLViewActivity.class, "lastURL", null }, { BaseAppHelper.class, "offlineStatsComplete", false },
				{ AppRater.class, "oldSession", false }, { Appboy.class, "sInstance", null },
				{ BaseAppHelper.class, "instance", null }, { BaseAppHelper.class, "mContext", null },
				{ BaseAppHelper.class, "rm", null }, { BaseAppHelper.class, "applicationConfiguration", null },
				{ CachingResourceManager.class, "appConfig", null }, { CachingResourceManager.class, "lastOfflineTime", null },
				{ CachingResourceManager.class, "networkUnreachable", false }, { CachingResourceManager.class, "statsJSONArray", new JSONArray() },
				{ ApplicationConfiguration.class, "sectionTabs", null }, { ApplicationConfiguration.class, "isForceCacheOnlyMode", false },
				{ PasskeysManager.class, "INSTANCE", null }, { BookmarkManager.class, "INSTANCE", null },
				{ NotesManager.class, "INSTANCE", null }, { NotificationManager.class, "INSTANCE", null }, { QRManager.class, "INSTANCE", null },
				{ DownloadManager.class, "instance", null }, { DownloadManager.class, "mContext", null },
				{ VolleyService.class, "mInstance", null }, { Utils.class, "requestQueue", null }, { Utils.class, "mMemoryCache", null } };
		for (Object[] s : state) {
			Field field = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			field.setAccessible(true);
			field.set(null, s[2]);
		}
		Field overrides = StringResourceCache.class.getDeclaredField("overrides");
		overrides.setAccessible(true);
		((Map<?, ?>) overrides.get(null)).clear();
	}

	/**
	 * The cold start an app test begins with (freshProcess, then the stand-in server on the venue's data or on what
	 * data makes in a fresh folder), and its end: each activity the test left is paused, stopped and destroyed, so
	 * its timers and threads end with it, the process's requests are cancelled and its queues stop, and the server
	 * stops.
	 */
	static final class ColdStart extends ExternalResource implements Application.ActivityLifecycleCallbacks {
		interface Data {
			File in(File folder) throws IOException;
		}

		private final int port;
		private final Data make;
		private final TemporaryFolder folder = new TemporaryFolder();
		/** Each live activity and how far it has come: 1 created, 2 started, 3 resumed. */
		private final Map<Activity, Integer> alive = new LinkedHashMap<Activity, Integer>();
		File data;
		ContentServer server;

		ColdStart() {
			this(folder -> ContentServer.DEFAULT_DATA);
		}

		ColdStart(Data data) {
			this(ContentServer.DEFAULT_PORT, data);
		}

		ColdStart(int port, Data data) {
			this.port = port;
			this.make = data;
		}

		@Override
		protected void before() throws Throwable {
			freshProcess();
			RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(this);
			folder.create();
			data = make.in(folder.newFolder());
			server = ContentServer.start(port, data);
		}

		@Override
		protected void after() {
			try {
				List<Activity> left = new ArrayList<Activity>(alive.keySet());
				Collections.reverse(left);
				for (Activity activity : left) {
					if (alive.getOrDefault(activity, 0) == 3)
						ReflectionHelpers.callInstanceMethod(activity, "performPause");
					if (alive.getOrDefault(activity, 0) == 2)
						ReflectionHelpers.callInstanceMethod(activity, "performStop",
								ClassParameter.from(boolean.class, true), ClassParameter.from(String.class, "stop()"));
					if (alive.containsKey(activity))
						ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
				}
				VolleyService volley = ReflectionHelpers.getStaticField(VolleyService.class, "mInstance");
				RequestQueue images = ReflectionHelpers.getStaticField(Utils.class, "requestQueue");
				for (RequestQueue queue : Arrays.asList(volley == null ? null : volley.getRequestQueue(), images))
					if (queue != null) {
						queue.cancelAll(request -> true);
						queue.stop();
					}
			} finally {
				RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(this);
				server.stop();
				folder.delete();
			}
		}

		public void onActivityCreated(Activity activity, Bundle state) {
			alive.put(activity, 1);
		}

		public void onActivityStarted(Activity activity) {
			alive.put(activity, 2);
		}

		public void onActivityResumed(Activity activity) {
			alive.put(activity, 3);
		}

		public void onActivityPaused(Activity activity) {
			alive.put(activity, 2);
		}

		public void onActivityStopped(Activity activity) {
			alive.put(activity, 1);
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
			alive.remove(activity);
		}
	}

	/** Builds the launcher activity the manifest names and runs it until it asks for location or shows a dialog. */
	static AppRun launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		AppRun run = new AppRun();
		run.splash = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		until(() -> shadowOf(run.splash).getLastRequestedPermission() != null || dialog() != null);
		return run;
	}

	/** Answers the location prompt (declining takes the dialog's way on), then opens the screen the splash starts. */
	AppRun answerLocation(boolean grant) throws Exception {
		String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		shadowOf(splash).clearNextStartedActivities();
		if (grant)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
		int[] results = new int[permissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, permissions, results);
		if (!grant) {
			until(() -> dialog() != null);
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
		until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return follow(splash);
	}

	/** Builds the activity that from started last and, if it is the main screen, runs it until its list is filled. */
	AppRun follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		if (activity instanceof FragmentTabsPager) {
			pager = (FragmentTabsPager) activity;
			until(() -> !rows().isEmpty());
		}
		return this;
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Runs the main looper in 20 ms steps (its clock kept in step) until done holds; fails after the timeout. */
	static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the app did not get there in " + TIMEOUT_MS + " ms");
			Thread.sleep(20);
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
		}
	}

	/** The section bar's titles (the shown one starred); none while the bar is hidden. */
	List<String> sections() {
		List<String> titles = new ArrayList<String>();
		BottomNavigationView bar = pager.findViewById(R.id.bottom_navigation);
		Menu menu = bar.getMenu();
		for (int i = 0; bar.getVisibility() == View.VISIBLE && i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " *" : ""));
		return titles;
	}

	/** The category tabs' titles (the shown one starred); none while the tab strip is hidden. */
	List<String> categories() {
		List<String> titles = new ArrayList<String>();
		TabWidget tabs = pager.findViewById(android.R.id.tabs);
		for (int i = 0; tabs.getVisibility() == View.VISIBLE && i < tabs.getTabCount(); i++)
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText()
					+ (tabs.getChildTabViewAt(i).isSelected() ? " *" : ""));
		return titles;
	}

	/** The shown category's list: each group's name, then its items' titles. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ExpandableListAdapter adapter = list() == null ? null : list().getExpandableListAdapter();
		if (adapter != null)
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				CategoryContent group = (CategoryContent) adapter.getGroup(g);
				rows.add(group.getName());
				for (ContentHeader header : group.getHeaders())
					rows.add("  " + header.getTitle());
			}
		return rows;
	}

	ExpandableListView list() {
		int item = ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : pager.getSupportFragmentManager().getFragments())
			if (f instanceof LoaderCursorSupport.CursorLoaderListFragment && f.getView() != null
					&& f.getTag() != null && f.getTag().endsWith(":" + item))
				return ((LoaderCursorSupport.CursorLoaderListFragment) f).getExpandableListView();
		return null;
	}
}
