package com.talreria.core.resources;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * String resources that can be overridden at run time (the sandbox's endpoint settings).
 */
public class StringResourceCache {
	private static final ConcurrentHashMap<Integer, String> overrides = new ConcurrentHashMap<Integer, String>();

	public static void set(int resId, String value) {
		overrides.put(resId, value);
	}

	/**
	 * The override set for resId, else the resource itself.
	 */
	public static String get(Context context, int resId) {
		String value = overrides.get(resId);
		return value != null ? value : context.getString(resId);
	}
}
