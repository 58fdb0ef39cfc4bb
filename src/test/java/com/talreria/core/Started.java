package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Builds the screen an intent the app started names, as Android would, after checking it is the expected one. */
final class Started {

	static <T extends Activity> T screen(Intent started, Class<T> expected) {
		assertNotNull("no screen was started", started);
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup().get();
	}
}
