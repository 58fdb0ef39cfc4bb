package com.talreria.core.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Asks for the permissions a subclass names and sorts the answer. The request always goes out, even
 * when everything is granted already, so the host's onRequestPermissionsResult always runs; the
 * host hands the answer to checkResult and reads getStatus().
 */
public abstract class PermissionManager {
	private static final int REQUEST_CODE = 2011;

	public static class PermissionStatus {
		public ArrayList<String> allowed = new ArrayList<String>();
		public ArrayList<String> denied = new ArrayList<String>();
	}

	private Activity activity;
	/** Permissions whose rationale was due before the request: the user has seen the dialog. */
	private final HashSet<String> rationaleBeforeRequest = new HashSet<String>();
	private final ArrayList<PermissionStatus> status = new ArrayList<PermissionStatus>();

	public abstract String[] getRequiredPermissions();

	/**
	 * Denied, and the system will ask again next time.
	 */
	public void ifCancelledAndCanRequest(Activity activity) {
	}

	/**
	 * Denied for good ("never ask again" or a policy); only the app settings can grant it now.
	 * userPressedDeny is true when the user ticked that in the dialog just shown, false when the
	 * system refused without showing one.
	 */
	public void ifCancelledAndCannotRequest(Activity activity, boolean userPressedDeny) {
	}

	public void checkAndRequestPermissions(Activity activity) {
		noteRationale(activity);
		ActivityCompat.requestPermissions(activity, getRequiredPermissions(), REQUEST_CODE);
	}

	/**
	 * The answer goes to the fragment's onRequestPermissionsResult.
	 */
	public void checkAndRequestPermissions(Fragment fragment) {
		noteRationale(fragment.getActivity());
		fragment.requestPermissions(getRequiredPermissions(), REQUEST_CODE);
	}

	private void noteRationale(Activity activity) {
		this.activity = activity;
		rationaleBeforeRequest.clear();
		for (String permission : getRequiredPermissions()) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				rationaleBeforeRequest.add(permission);
			}
		}
	}

	/**
	 * Sorts the answer into getStatus() and, unless silent, calls one of the cancelled hooks when
	 * something was denied. Answers to other requests are ignored.
	 */
	public void checkResult(int requestCode, String[] permissions, int[] grantResults, boolean silent) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		PermissionStatus result = new PermissionStatus();
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				result.allowed.add(permissions[i]);
			} else {
				result.denied.add(permissions[i]);
			}
		}
		status.clear();
		status.add(result);
		if (silent || result.denied.isEmpty() || activity == null) {
			return;
		}
		boolean userPressedDeny = false;
		for (String permission : result.denied) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				ifCancelledAndCanRequest(activity);
				return;
			}
			userPressedDeny |= rationaleBeforeRequest.contains(permission);
		}
		ifCancelledAndCannotRequest(activity, userPressedDeny);
	}

	/**
	 * The sorted answer of the last request; empty before any.
	 */
	public List<PermissionStatus> getStatus() {
		return status;
	}

	/**
	 * Opens this app's page in the system settings, where denied permissions can be granted.
	 */
	public void startAppSettingsConfigActivity(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
