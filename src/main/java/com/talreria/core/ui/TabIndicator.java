package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of one category tab: the selected tab is filled with the colour and underlined with a
 * thick darker bar, an unselected tab is a dimmer fill with a thin line in the colour.
 */
public class TabIndicator extends Drawable {

	public static final int SELECTED = 1;
	public static final int UNSELECTED = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int color;
	private final int state;
	private final float density;

	public TabIndicator(int color, int state, Context context) {
		this.color = color;
		this.state = state;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		boolean selected = state == SELECTED;
		paint.setColor(selected ? color : shade(color, 0.8f));
		canvas.drawRect(b, paint);
		// The bar is 4 dp under the selected tab and 1 dp under the others.
		paint.setColor(selected ? shade(color, 0.6f) : color);
		canvas.drawRect(b.left, b.bottom - (selected ? 4 : 1) * density, b.right, b.bottom, paint);
	}

	private static int shade(int c, float factor) {
		return Color.argb(Color.alpha(c), (int) (Color.red(c) * factor), (int) (Color.green(c) * factor),
				(int) (Color.blue(c) * factor));
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
