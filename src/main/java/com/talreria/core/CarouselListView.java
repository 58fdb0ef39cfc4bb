/*
 * Lays out every adapter item once, side by side at full height, in a horizontally scrolling
 * AdapterView, and moves the strip by its scroll offset rather than by moving children. A
 * GestureDetector fed from onTouchEvent turns drags into direct scrollTo calls, turns flings into
 * a Scroller run that computeScroll steps on each frame, and turns taps into item clicks by
 * hit-testing children against the scrolled x. Every offset passes through clamp, which keeps it
 * between 0 and the last child's right edge minus the view width. A scrollToIndex call made before
 * the first layout is held in mPendingIndex and applied at the end of onLayout.
 */
package com.talreria.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Horizontal strip of the section carousel: one child per adapter item, side by side, that the user
 * drags or flings sideways; a tap on an item reports it to the item click listener.
 */
public class CarouselListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	/**
	 * -1 means no pending scroll; scrollToIndex sets it while there are no children, and onLayout
	 * consumes it.
	 */
	private int mPendingIndex = -1;

	public CarouselListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling, so the finger takes over at the current
				// offset.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is the previous x minus the current x, positive when the finger moves
				// left, so adding it to the offset makes the content follow the finger.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated because a leftward fling, which has negative velocity, must
				// raise scrollX; the 0 and getMaxScroll bounds keep the fling inside the strip.
				mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScroll(), 0, 0);
				postInvalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap into content coordinates, where the children's edges lie: a tap
				// at x 50 with scrollX 300 tests 350 against each child.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Items report clicks even though the carousel's adapter marks them disabled.
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index serves as the adapter position because onLayout adds one
						// child per item, in adapter order.
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// Dropping the children makes the next onLayout build every item of the new adapter, since
		// it builds children only when there are none.
		removeAllViewsInLayout();
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToIndex(position);
	}

	/**
	 * Index of the first item that shows at the left edge.
	 */
	public int getLeftViewIndex() {
		for (int i = 0; i < getChildCount(); i++) {
			// The first child whose right edge lies past the offset is the one at least partly
			// visible at the left; if no child qualifies, 0 is returned.
			if (getChildAt(i).getRight() > getScrollX()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Scrolls until the item sits at the left edge, or as far as the strip goes.
	 */
	public void scrollToIndex(int index) {
		// Before the first layout there are no children to take a position from, so the index is
		// kept for onLayout.
		if (getChildCount() == 0) {
			mPendingIndex = index;
			return;
		}
		// The index is limited to the existing children and the offset to the scrollable range, so
		// items near the end stop where the strip ends.
		int target = clamp(getChildAt(Math.max(0, Math.min(index, getChildCount() - 1))).getLeft());
		mScroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			return;
		}
		// Children are created once per adapter; later layouts only measure and place them again.
		if (getChildCount() == 0) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}
		int height = bottom - top;
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			// A fixed width is applied exactly; wrap or match widths are measured unconstrained,
			// so each item takes its natural width.
			child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Each child starts where the previous one ended: widths 120 and 80 give spans 0 to
			// 120 and 120 to 200.
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		if (mPendingIndex >= 0) {
			// The index becomes -1 only when there are no children, and that case scrolls to 0.
			int index = Math.min(mPendingIndex, getChildCount() - 1);
			mPendingIndex = -1;
			scrollTo(clamp(index < 0 ? 0 : getChildAt(index).getLeft()), 0);
		}
	}

	@Override
	public void computeScroll() {
		// While a fling or startScroll runs, each step is clamped and another redraw is requested
		// until the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clamp(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// All touches are taken from the children so the gesture detector sees them; taps are
		// resolved in onSingleTapUp instead.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	private int getMaxScroll() {
		int count = getChildCount();
		// Children ending at 900 in a 600-wide view allow offsets 0 to 300; content narrower than
		// the view gives 0.
		return count == 0 ? 0 : Math.max(0, getChildAt(count - 1).getRight() - getWidth());
	}

	private int clamp(int scrollX) {
		return Math.max(0, Math.min(scrollX, getMaxScroll()));
	}
}
