/*
 * Stand-in for the Baidu map view (com.baidu.mapapi.map.MapView), whose real renderer is native.
 * A plain View: a grid whose spacing follows the zoom level, a marker at the point shown in the
 * centre, and the point's coordinates under it.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class MapView extends View {

	private double lat, lng;
	private float zoom = 15;
	private boolean hasMarker = false;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
	}

	// Centres the view on the point at the given zoom level and marks it.
	public void setMarker(double lat, double lng, float zoom) {
		this.lat = lat;
		this.lng = lng;
		this.zoom = zoom;
		hasMarker = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(Color.rgb(232, 238, 226));
		paint.setColor(Color.rgb(200, 208, 196));
		paint.setStrokeWidth(2);
		float step = Math.max(8, 4 * zoom);
		for (float x = (w / 2f) % step; x < w; x += step) {
			canvas.drawLine(x, 0, x, h, paint);
		}
		for (float y = (h / 2f) % step; y < h; y += step) {
			canvas.drawLine(0, y, w, y, paint);
		}
		if (!hasMarker) {
			return;
		}
		float cx = w / 2f, cy = h / 2f, r = 18 * getResources().getDisplayMetrics().density;
		Path pin = new Path();
		pin.moveTo(cx, cy);
		pin.lineTo(cx - r * 0.7f, cy - r * 1.4f);
		pin.lineTo(cx + r * 0.7f, cy - r * 1.4f);
		pin.close();
		paint.setColor(Color.rgb(220, 40, 40));
		canvas.drawPath(pin, paint);
		canvas.drawCircle(cx, cy - r * 1.8f, r, paint);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, cy - r * 1.8f, r * 0.4f, paint);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(r * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(lat + ", " + lng, cx, cy + r * 1.2f, paint);
	}
}
