package com.draravel.fm.view;

import android.view.MotionEvent;

import com.draravel.fm.core.Constants;

/**
 * Turns two-finger pinches into scale changes of the object under the fingers. The canvas reports
 * the object's current scale when a pinch starts, and receives the new scale, with the midpoint of
 * the fingers as anchor, while the fingers move. One-finger gestures are left to the caller.
 */
public class MultiTouchController<T> {

	/** Pinches where the fingers are closer than this, in pixels, are ignored as jitter. */
	private static final float MIN_DISTANCE = 20f;

	private static final float MIN_SCALE = 0.02f;
	private static final float MAX_SCALE = 10f;

	private MultiTouchObjectCanvas<T> objectCanvas;

	private PointInfo currentPoint = new PointInfo();
	private PositionAndScale currentPosAndScale = new PositionAndScale();

	private T selectedObject = null;

	/**
	 * Set when the fingers change, so the next move takes the distance and scale of that moment as
	 * the start of the pinch.
	 */
	private boolean needStart = true;
	private float startDistance;
	private float startScale;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
		this.objectCanvas = objectCanvas;
	}

	/**
	 * Drops any pinch in progress and takes scale as the current one, for example after a new image
	 * is shown.
	 */
	public void reset(float scale) {
		selectedObject = null;
		needStart = true;
		currentPosAndScale.scale = scale;
	}

	/**
	 * Always true, so the view keeps getting the rest of each gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Events carry more than one pointer only since API level 5.
		if (Constants.API_LEVEL < 5) {
			return true;
		}

		int action = event.getAction() & MotionEvent.ACTION_MASK;
		currentPoint.set(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoint);
			if (selectedObject != null) {
				objectCanvas.selectObject(selectedObject, currentPoint);
			}
			needStart = true;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			needStart = true;
			break;

		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() < 2) {
				break;
			}
			if (selectedObject == null) {
				selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoint);
				if (selectedObject == null) {
					break;
				}
				objectCanvas.selectObject(selectedObject, currentPoint);
			}

			float distance = distance(event);
			if (distance < MIN_DISTANCE) {
				break;
			}

			if (needStart) {
				objectCanvas.getPositionAndScale(selectedObject, currentPosAndScale);
				startDistance = distance;
				startScale = currentPosAndScale.scale;
				needStart = false;
			} else if (currentPosAndScale.updateScale) {
				// For example, fingers that move from 100 px to 150 px apart turn 0.5 into 0.75.
				float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * distance / startDistance));
				currentPosAndScale.set(currentPosAndScale.xOff, currentPosAndScale.yOff, true, newScale, false,
						currentPosAndScale.scaleX, currentPosAndScale.scaleY, false, currentPosAndScale.angle);
				objectCanvas.setPositionAndScale(selectedObject, currentPosAndScale, currentPoint);
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (selectedObject != null) {
				selectedObject = null;
				objectCanvas.selectObject(null, currentPoint);
			}
			needStart = true;
			break;
		}

		return true;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Where the fingers are: the first finger, or the midpoint of the first two.
	 */
	public static class PointInfo {
		private float x;
		private float y;

		private void set(MotionEvent event) {
			if (event.getPointerCount() >= 2) {
				x = (event.getX(0) + event.getX(1)) / 2;
				y = (event.getY(0) + event.getY(1)) / 2;
			} else {
				x = event.getX();
				y = event.getY();
			}
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}
	}

	/**
	 * Offset, scale and angle of an object. The update flags tell which of them the object lets
	 * the controller change; only the scale is changed here.
	 */
	public static class PositionAndScale {
		private float xOff;
		private float yOff;
		private float scale = 1f;
		private float scaleX = 1f;
		private float scaleY = 1f;
		private float angle;
		private boolean updateScale;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
				float scaleX, float scaleY, boolean updateAngle, float angle) {
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.angle = angle;
		}

		public float getXOff() {
			return xOff;
		}

		public float getYOff() {
			return yOff;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	/**
	 * The view that holds the objects.
	 */
	public interface MultiTouchObjectCanvas<T> {

		/** The object under the point, or null when there is none. */
		T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Writes the object's current offset, scale and angle into objPosAndScaleOut. */
		void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Applies a new scale; touchPoint is the anchor. Returns false if it was not taken. */
		boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** Called with the object when a gesture starts on it, and with null when it ends. */
		void selectObject(T obj, PointInfo touchPoint);
	}
}
