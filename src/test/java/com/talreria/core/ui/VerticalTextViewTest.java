/*
 * Measures a plain TextView and a VerticalTextView holding the same text and expects the vertical
 * one's width and height to be the plain one's swapped.
 */
package com.talreria.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalTextViewTest {

	@Test
	public void takesTheSizeOfItsTextTurnedAQuarter() {
		TextView plain = new TextView(RuntimeEnvironment.getApplication());
		VerticalTextView vertical = new VerticalTextView(RuntimeEnvironment.getApplication(), null);
		plain.setText("Restaurants and bars");
		vertical.setText("Restaurants and bars");
		// UNSPECIFIED with size 0 lets each view take the size its text needs.
		int wrap = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		plain.measure(wrap, wrap);
		vertical.measure(wrap, wrap);

		// Rules out square text, for which the swapped checks would pass trivially.
		assertNotEquals(plain.getMeasuredWidth(), plain.getMeasuredHeight());
		assertEquals(plain.getMeasuredWidth(), vertical.getMeasuredHeight());
		assertEquals(plain.getMeasuredHeight(), vertical.getMeasuredWidth());
	}
}
