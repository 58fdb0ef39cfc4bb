package com.talreria.core.ble.utils;

import com.talreria.core.Utils;

/**
 * Reaches the optional beacon (BLE) library by class name, so the app builds and runs without it.
 */
public class BLELibWrapper {

	private static final String BLE_PACKAGE = "com.talreria.core.ble.";

	/**
	 * Returns the library class of that simple name, e.g. "BeaconMonitoringService", or null when
	 * the library is not in the app.
	 */
	public static Class<?> getClass(String simpleName) {
		return Utils.stringToClass(BLE_PACKAGE + simpleName);
	}
}
