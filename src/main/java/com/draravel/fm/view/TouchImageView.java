/*
 * Shows one drawable at a zoom factor held in scale, first fitting it to the view. Touch events go
 * to a MultiTouchController, which reads the scale through getPositionAndScale and pushes new ones
 * through setPositionAndScale; double taps also change it. Each zoom change runs configureBounds,
 * which resizes the drawable's bounds around an anchor point, then adjustRect, which centres the
 * result or pulls it against the view edges, and onDraw draws the drawable in those bounds. Scale
 * needs a sized view, so setImageDrawable and onSizeChanged both compute it.
 */
package com.draravel.fm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draravel.fm.view.MultiTouchController.MultiTouchObjectCanvas;
import com.draravel.fm.view.MultiTouchController.PointInfo;
import com.draravel.fm.view.MultiTouchController.PositionAndScale;

/**
 * Displays an image and allows the user to zoom it.
 * 
 */

public class TouchImageView extends View implements MultiTouchObjectCanvas<Drawable> {

	private Drawable mDrawable = null;
	/**
	 * Null until first computed on a sized view; onDraw draws nothing while null.
	 */
	private Float scale = null;

	private MultiTouchController<Drawable> multiTouchController = new MultiTouchController<Drawable>(this);

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}

	@Override
	public Drawable getDraggableObjectAtPoint(PointInfo touchPoint) {
		return getDrawable();
	}

	@Override
	public void getPositionAndScale(Drawable img, PositionAndScale objPosAndScaleOut) {
		// Only the scale is reported; offsets, axis scales and angle are copied back from the
		// output object unchanged.
		objPosAndScaleOut.set(objPosAndScaleOut.getXOff(), objPosAndScaleOut.getYOff(), true, scale, false,
				objPosAndScaleOut.getScaleX(), objPosAndScaleOut.getScaleY(), false, objPosAndScaleOut.getAngle());
	}

	@Override
	public void selectObject(Drawable obj, PointInfo touchPoint) {
	}

	@Override
	public boolean setPositionAndScale(Drawable img, PositionAndScale newObjPosAndScale, PointInfo touchPoint) {
		float newScale = newObjPosAndScale.getScale();

		if (newScale != scale) {
			scale = newScale;
			Rect rect = getDrawable().getBounds();
			// The touch point as a fraction of the current bounds anchors the zoom: touching x=150
			// over bounds from 100 to 300 gives xRatio 0.25.
			float xRatio = (touchPoint.getX() - rect.left) / rect.width();
			float yRatio = (touchPoint.getY() - rect.top) / rect.height();
			configureBounds(xRatio, yRatio);
			invalidate();
		}

		return true;
	}

	public void setImageDrawable(Drawable drawable) {
		if (mDrawable != drawable) {
			updateDrawable(drawable);

			// Before layout the size is zero, so scale is left for onSizeChanged to set.
			if (getWidth() > 0 && getHeight() > 0) {
				scale = getInitialScale();
				multiTouchController.reset(scale);
				configureBounds();
			}

			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable != null && scale != null) {
			mDrawable.draw(canvas);
		}
	}

	private void updateDrawable(Drawable d) {
		if (mDrawable != null) {
			mDrawable.setCallback(null);
			unscheduleDrawable(mDrawable);
		}

		mDrawable = d;

		if (d != null) {
			d.setCallback(this);

			if (d.isStateful()) {
				d.setState(getDrawableState());
			}

		}
	}

	/**
	 * Adjust the Rect so that the bounds are within the limit.
	 */
	public void adjustRect(Rect newRect) {

		if (newRect.width() <= getWidth()) {
			// A rect narrower than the view is centred: width 300 in a 400 view gives left 50,
			// right 350.
			int offsetX = Math.round((getWidth() - newRect.width()) / 2f);
			newRect.left = offsetX;
			newRect.right = getWidth() - offsetX;
		} else {
			// A wider rect is shifted so neither side shows a gap: left 20, right 620 in a 400
			// view becomes 0 to 600.
			if (newRect.left > 0) {
				newRect.right = newRect.right - newRect.left;
				newRect.left = 0;
			}

			if (newRect.right < getWidth()) {
				newRect.left = newRect.left + (getWidth() - newRect.right);
				newRect.right = getWidth();
			}
		}

		if (newRect.height() <= getHeight()) {

			int offsetY = Math.round((getHeight() - newRect.height()) / 2f);
			newRect.top = offsetY;
			newRect.bottom = getHeight() - offsetY;
		} else {
			if (newRect.top > 0) {
				newRect.bottom = newRect.bottom - newRect.top;
				newRect.top = 0;
			}

			if (newRect.bottom < getHeight()) {
				newRect.top = newRect.top + (getHeight() - newRect.bottom);
				newRect.bottom = getHeight();
			}
		}

	}

	private void configureBounds() {
		configureBounds(0.5f, 0.5f);
	}

	private void configureBounds(float xRatio, float yRatio) {

		Drawable drawable = getDrawable();

		if (drawable == null || scale == null) {
			return;
		}

		Rect rect = drawable.getBounds();

		int width = getImageSize().x;
		int height = getImageSize().y;

		float displayWidth = width * scale;
		float displayHeight = height * scale;

		int boundsWidth = rect.width();
		int boundsHeight = rect.height();

		// The size change is split by the ratio: bounds 200 wide growing to 300 at xRatio 0.25
		// move left out by 25 and right by 75.
		int offsetLX = Math.round((displayWidth - boundsWidth) * xRatio);
		int offsetRX = Math.round((displayWidth - boundsWidth) * (1 - xRatio));
		int offsetTY = Math.round((displayHeight - boundsHeight) * yRatio);
		int offsetBY = Math.round((displayHeight - boundsHeight) * (1 - yRatio));

		Rect newRect = new Rect(rect.left - offsetLX, rect.top - offsetTY, rect.right + offsetRX, rect.bottom + offsetBY);

		adjustRect(newRect);
		drawable.setBounds(newRect);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	private float getInitialScale() {

		int width = getImageSize().x;
		int height = getImageSize().y;
		int viewHeight = getHeight();
		int viewWidth = getWidth();

		// View 480x800 and image 960x1200 give min(0.5, 0.667) = 0.5.
		float scale = Math.min(viewWidth / (float) width, viewHeight / (float) height);

		// Images smaller than the view are shown at 1, never enlarged.
		if (scale >= 1) {
			scale = 1;
		}

		return scale;
	}

	private Point getImageSize() {

		int width;
		int height;

		Drawable drawable = getDrawable();

		if (drawable == null) {
			width = 0;
			height = 0;
		} else if (drawable instanceof BitmapDrawable) {
			width = ((BitmapDrawable) drawable).getBitmap().getWidth();
			height = ((BitmapDrawable) drawable).getBitmap().getHeight();
		} else {
			width = drawable.getBounds().width();
			height = drawable.getBounds().height();
		}

		return new Point(width, height);
	}

	private void zoomToFit() {
		scale = getInitialScale();
		configureBounds();
		invalidate();
	}

	private void zoomToReal() {
		scale = 1f;
		configureBounds();
		invalidate();
	}

	public void onDoubleTap() {

		// The tolerance absorbs float error; at the fitted zoom this goes to 1, otherwise back to
		// fit, so for an image already fitting at 1 it changes nothing.
		if (Math.abs(scale - getInitialScale()) < 0.001) {
			zoomToReal();
		} else {
			zoomToFit();
		}

	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public void recycleImage() {
		if (mDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) mDrawable).getBitmap();
			// The transparent drawable replaces the bitmap first, so the view never draws it after
			// recycle; System.gc then runs on a new thread rather than the caller's.
			setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			bitmap.recycle();

			Thread thread = new Thread() {
				@Override
				public void run() {
					System.gc();
				}
			};
			thread.start();
		}
	}

}
