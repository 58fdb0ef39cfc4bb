/*
 * Drives PermissionManager through four request rounds for fine location on a Robolectric
 * activity, using an anonymous subclass that asks only for that permission and records which
 * denial hook runs. Each round sets the shadow rationale flag, requests, changes the flag as if
 * the dialog had been answered, and feeds the recorded request into checkResult. The rounds share
 * the manager and the hooks list, so the last assertion sees the hooks in round order.
 */
package com.talreria.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> hooks = new ArrayList<String>();
	private final PermissionManager manager = new PermissionManager() {
		@Override
		public String[] getRequiredPermissions() {
			return new String[] { LOCATION };
		}

		@Override
		public void ifCancelledAndCanRequest(Activity activity) {
			hooks.add("can ask again");
		}

		@Override
		public void ifCancelledAndCannotRequest(Activity activity, boolean userPressedDeny) {
			hooks.add(userPressedDeny ? "never again, user" : "never again, system");
		}
	};

	/** One round as SplashScreenActivity runs it: the rationale flag before and after the dialog, then the answer. */
	private PermissionManager.PermissionStatus ask(boolean rationaleBefore, boolean rationaleAfter, int answer) {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, rationaleBefore);
		manager.checkAndRequestPermissions(activity);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Changed only after the request, so checkResult sees the state as it is once the user has
		// answered.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, rationaleAfter);
		manager.checkResult(request.requestCode, request.requestedPermissions, new int[] { answer }, false);
		assertArrayEquals(new String[] { LOCATION }, request.requestedPermissions);
		return manager.getStatus().get(0);
	}

	@Test
	public void everyAnswerIsSortedAndEveryDenialReachesAHook() {
		// A grant reaches no hook, so the hooks list ends with only the three denials.
		assertEquals(Arrays.asList(LOCATION), ask(false, false, PackageManager.PERMISSION_GRANTED).allowed);
		// Rationale turning on after a denial is expected to reach ifCancelledAndCanRequest.
		assertEquals(Arrays.asList(LOCATION), ask(false, true, PackageManager.PERMISSION_DENIED).denied);
		// Rationale shown before but not after is expected to reach the hook with userPressedDeny
		// true.
		ask(true, false, PackageManager.PERMISSION_DENIED);
		// No rationale on either side is expected to reach the hook with userPressedDeny false.
		ask(false, false, PackageManager.PERMISSION_DENIED);

		assertEquals(Arrays.asList("can ask again", "never again, user", "never again, system"), hooks);
	}
}
