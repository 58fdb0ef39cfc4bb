/*
 * Checks CarouselListView's scrolling and tap handling with a stub adapter and without starting
 * the app. The strip is asked to scroll to section 4, then measured and laid out at 300 by 50 px.
 * The test reads the leftmost shown index and sends a down and up touch to see which position
 * reaches the item listener.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselListViewTest {

	@Test
	public void startsAtTheShownSectionAsFarAsTheStripGoesAndReportsTappedSections() {
		CarouselListView carousel = new CarouselListView(RuntimeEnvironment.getApplication(), null);
		final List<Integer> clicked = new ArrayList<>();
		carousel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked.add(position);
			}
		});
		// Like the carousel's adapter: six sections 100 px wide, all reported disabled.
		carousel.setAdapter(new BaseAdapter() {
			public int getCount() { return 6; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return 0; }
			// Every item reports itself disabled, yet the tap is still expected to reach the
			// listener.
			public boolean isEnabled(int position) { return false; }
			public int getViewTypeCount() { return 0; }
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = new View(parent.getContext());
				// At 100 px each, exactly three sections fit the 300 px strip.
				v.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
				return v;
			}
		});
		// The scroll is requested before measure and layout, so the strip must apply it when it
		// first lays out.
		carousel.scrollToIndex(4);
		carousel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		carousel.layout(0, 0, 300, 50);

		// Section 4 can't reach the left edge of a 300 px strip: the last three sections fill it.
		assertEquals(3, carousel.getLeftViewIndex());
		long now = SystemClock.uptimeMillis();
		// x=150 falls in the second visible slot (100 to 200 px). With the left index at 3, that
		// is position 3+1=4.
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 25, 0));
		carousel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 150, 25, 0));
		assertEquals(1, clicked.size());
		assertEquals(4, (int) clicked.get(0));
	}
}
