/*
 * Shows one stored picture full screen and lets the user move it and pinch-zoom it. Every touch
 * event goes to onImageTouch, a small state machine over mode: a press starts a drag and a second
 * finger starts a zoom. Each move rebuilds matrix from savedMatrix plus the whole gesture so far,
 * so changes never pile up. The picture starts fitted to the screen and switches to matrix scaling
 * on the first touch.
 */
package com.telvavia.hbjj;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.telvavia.hbjj.base.ImageTools;

/**
 * Full-screen viewer for a picture saved on the card (extras "imageFolder" and "imagePath").
 * One finger drags it, two fingers zoom it.
 */
public class DragImageActivity extends Activity {

	/**
	 * Gesture states held in mode.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView image;
	private Matrix matrix = new Matrix();
	/**
	 * The matrix as it stood when the current gesture began; every move applies its offset or
	 * scale to a fresh copy of it.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float startDist;
	private int mode = NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle bundle = getIntent().getExtras();
		image = new ImageView(this);
		image.setBackgroundColor(Color.BLACK);
		// Shown fitted to the screen; the first touch takes that placement over into the matrix.
		image.setScaleType(ScaleType.FIT_CENTER);
		image.setImageBitmap(ImageTools.getPhotoFromSDCard(bundle.getString("imageFolder"), bundle.getString("imagePath")));
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onImageTouch(event);
			}
		});
		setContentView(image);
	}

	private boolean onImageTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only the first touch copies the fitted placement into matrix, so the picture does
			// not jump when matrix scaling takes over; later touches keep the matrix the user
			// built.
			if (image.getScaleType() != ScaleType.MATRIX) {
				matrix.set(image.getImageMatrix());
				image.setScaleType(ScaleType.MATRIX);
				image.setImageMatrix(matrix);
			}
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = distance(event);
			// Fingers under 10 pixels apart are ignored, so a tiny start distance cannot inflate
			// the scale ratio; mode stays DRAG and the move keeps dragging.
			if (startDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, so after a pinch the finger still down moves
		// nothing until a new press.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				// The scale is the current finger distance over the starting one, applied around
				// the starting midpoint: fingers going from 100 to 150 pixels apart give 1.5.
				float scale = distance(event) / startDist;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			image.setImageMatrix(matrix);
			break;
		}
		return true;
	}

	/**
	 * Straight-line distance between the first two pointers, so the event must contain two
	 * pointers.
	 */
	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
