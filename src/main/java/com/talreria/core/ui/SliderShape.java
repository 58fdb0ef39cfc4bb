/*
 * Paints the slider background from two gradient colours, a line colour and the activity's screen
 * density. onBoundsChange rebuilds the vertical gradient shader for the new bounds. draw fills the
 * bounds with that gradient, then strokes a one-dp line in the third colour across the top, inset
 * by the corner radius. setAlpha and setColorFilter apply to both paints.
 */
package com.talreria.core.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of the section slider: a top-to-bottom gradient with rounded top corners and a
 * highlight line along its top edge.
 */
public class SliderShape extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int topColor;
	private final int bottomColor;
	private final float radius;

	public SliderShape(int topColor, int bottomColor, int topColor2, Activity activity) {
		this.topColor = topColor;
		this.bottomColor = bottomColor;
		float density = activity.getResources().getDisplayMetrics().density;
		// Six dp in pixels; at density 2.0 this is 12 px.
		radius = 6 * density;
		linePaint.setColor(topColor2);
		// The line is one dp thick.
		linePaint.setStrokeWidth(density);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The gradient runs along y from the top to the bottom of the bounds with x fixed, so the
		// colour changes only vertically; CLAMP holds the end colours beyond those rows.
		paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, topColor, bottomColor, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// Save and restore keep the clip from leaking into the caller's canvas and from the line
		// drawn after it.
		canvas.save();
		canvas.clipRect(b);
		// Drawn one radius taller than the bounds, so only the top corners show rounded.
		canvas.drawRoundRect(new RectF(b.left, b.top, b.right, b.bottom + radius), radius, radius, paint);
		canvas.restore();
		// The line is centred half a stroke below the top, so its full thickness stays inside the
		// bounds. It is inset by the radius to start where the corners end: with a 12 px radius, a
		// 300 px wide slider gets a line from x 12 to 288.
		canvas.drawLine(b.left + radius, b.top + linePaint.getStrokeWidth() / 2, b.right - radius,
				b.top + linePaint.getStrokeWidth() / 2, linePaint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		linePaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		linePaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// The corners outside the rounded rectangle stay unpainted, so the drawable is not opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
