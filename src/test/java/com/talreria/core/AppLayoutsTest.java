package com.talreria.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLayoutsTest {

	@Test
	public void everyLayoutInflatesInTheAppsTheme() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		List<String> failed = new ArrayList<String>();
		for (Field layout : R.layout.class.getFields()) {
			try {
				LayoutInflater.from(context).inflate(layout.getInt(null), new FrameLayout(context), true);
			} catch (RuntimeException e) {
				failed.add(layout.getName() + ": " + e);
			}
		}
		assertEquals(new ArrayList<String>(), failed);
	}
}
