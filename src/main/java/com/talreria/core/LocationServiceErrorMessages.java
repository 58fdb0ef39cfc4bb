/*
 * Maps a numeric connection error code to a message from the app's string resources: one string
 * per code from 1 through 11, and a generic unknown-error string for every other value, including
 * zero and negatives.
 */
package com.talreria.core;

import android.content.Context;
import android.content.res.Resources;

/**
 * Defines human readable names for connection errors returned by GooglePlayService 
 */
public class LocationServiceErrorMessages {
	
	private LocationServiceErrorMessages() {
		//NO INSTANCES
	}
	
	/**
	 * Resources come from the given context, so the text follows that context's locale; every
	 * branch assigns errStr, so the result is always a resource lookup.
	 */
	public static String getErrorString(Context context, int errNo) {
		Resources res = context.getResources();
		String errStr = null;
		switch (errNo) {
		case 1: 
			errStr = res.getString(R.string.connection_error_missing);
			break;
		case 2: 
			errStr = res.getString(R.string.connection_error_outdated);
			break;
		case 3: 
			errStr = res.getString(R.string.connection_error_disabled);
			break;
		case 4: 
			errStr = res.getString(R.string.connection_error_sign_in_required);
			break;
		case 5: 
			errStr = res.getString(R.string.connection_error_invalid_account);
			break;
		case 6: 
			errStr = res.getString(R.string.connection_error_needs_resolution);
			break;
		case 7: 
			errStr = res.getString(R.string.connection_error_network);
			break;
		case 8: 
			errStr = res.getString(R.string.connection_error_internal);
			break;
		case 9:
			errStr = res.getString(R.string.connection_error_invalid);
			break;
		case 10:
			errStr = res.getString(R.string.connection_error_misconfigured);
			break;
		case 11:
			errStr = res.getString(R.string.connection_error_license_check_failed);
			break;
		default:
			errStr = res.getString(R.string.connection_error_unknown);
		}
		return errStr;
	}
	

}
