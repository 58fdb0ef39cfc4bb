// Stand-in for play-services-maps' MapView (a map renderer; the library is served only for AndroidX): a plain view
// on a solid background that writes, instead of drawing tiles, the camera's centre and each marker's title and
// position (also its content description). The lifecycle calls have nothing to start or stop.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GoogleMap map = new GoogleMap(this);
	private String[] lines = {"Map"};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFCFE3C8);
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				getResources().getDisplayMetrics()));
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		callback.onMapReady(map);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	void update() {
		StringBuilder text = new StringBuilder("Map");
		if (map.camera != null)
			text.append(" at ").append(map.camera.target).append(", zoom ").append(map.camera.zoom);
		for (Marker marker : map.markers)
			text.append('\n').append(marker.getTitle()).append(" (").append(marker.getPosition()).append(')');
		lines = text.toString().split("\n");
		setContentDescription(text);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float lineHeight = mTextPaint.getTextSize() * 1.4f;
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], getWidth() / 2f, getHeight() / 2f + (i - lines.length / 2f) * lineHeight, mTextPaint);
	}
}
