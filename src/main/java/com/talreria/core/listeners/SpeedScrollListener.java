package com.talreria.core.listeners;

import android.os.SystemClock;
import android.widget.AbsListView;

/**
 * Measures how fast a list scrolls, in rows per second, so an adapter can animate rows that come
 * into view slowly and skip the animation during a fling.
 */
public class SpeedScrollListener implements AbsListView.OnScrollListener {

	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private double speed = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (previousFirstVisibleItem != firstVisibleItem) {
			long currTime = SystemClock.uptimeMillis();
			long timeToScrollOneElement = currTime - previousEventTime;
			speed = timeToScrollOneElement > 0
					? Math.abs(firstVisibleItem - previousFirstVisibleItem) * 1000d / timeToScrollOneElement : 0;

			previousFirstVisibleItem = firstVisibleItem;
			previousEventTime = currTime;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A list at rest has no speed.
		if (scrollState == SCROLL_STATE_IDLE) {
			speed = 0;
		}
	}

	public double getSpeed() {
		return speed;
	}
}
