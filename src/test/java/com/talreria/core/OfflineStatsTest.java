package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;

import com.talreria.core.resources.CachingResourceManager;
import com.talreria.core.tools.AppSharedPreferences;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With isOfflineStatsEnabled "true", what the app asks for while offline reaches the server once it is back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class OfflineStatsTest {
	private static final String POSTS = "OfflineApi/PostClientAnalytics";
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	private static Field crm(String name) throws Exception {
		Field field = CachingResourceManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void openSection(AppRun run, int index) throws Exception {
		BottomNavigationMenuView sections = (BottomNavigationMenuView) ((BottomNavigationView) run.pager.findViewById(R.id.bottom_navigation)).getChildAt(0);
		sections.getChildAt(index).performClick();
		run.follow(run.pager);
	}

	/** Opens a section offline (the network lost as CachingResourceManager marks it when a name lookup fails), then,
	 * once its ten-second offline window is over, another one. */
	private static void offlineThenBack(AppRun run) throws Exception {
		crm("lastOfflineTime").set(null, new Date());
		crm("networkUnreachable").set(null, true);
		openSection(run, 1);
		crm("lastOfflineTime").set(null, new Date(System.currentTimeMillis() - 10001));
		openSection(run, 2);
	}

	@Test
	@Config(shadows = PartnerStrings.OfflineStatsEnabled.class)
	public void requestsMadeOfflineArePostedWhenTheNetworkIsBack() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		// the first post (nothing kept yet) is what hands this app its instance id
		assertEquals(1, cold.server.recorded(POSTS).size());
		assertEquals(AppSharedPreferences.Macroview.getVersionedInstanceId(), App.instanceId);

		offlineThenBack(run);
		AppRun.until(() -> cold.server.recorded(POSTS).size() == 2);
		String post = cold.server.recorded(POSTS).get(1);
		assertTrue(post, post.startsWith("POST /OfflineApi/PostClientAnalytics [{date:\"\\/Date(") && post.contains(",req:\"ContentList\\/concerts?hash="));
	}

	@Test
	public void withTheShippedFlagOffNothingIsKeptOrPosted() throws Exception {
		offlineThenBack(AppRun.launch().answerLocation(true));

		assertTrue(cold.server.recorded(POSTS).isEmpty());
	}
}
