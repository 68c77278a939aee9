package com.draravel.fm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.draravel.fm.pro.R;

/**
 * ListView whose rows can be moved by their R.id.drag handle. A copy of the row follows the
 * finger and a line marks where it will land. On release the DropListener gets the old and the new
 * position; a row dragged sideways by more than half the list width goes to the RemoveListener
 * instead. The adapter makes the changes.
 */
public class DragSortListView extends ListView {

	/**
	 * to is the row's position once it has been taken out at from and put back.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;

	/** Position of the dragged row, or INVALID_POSITION when no drag is going on. */
	private int dragPos = INVALID_POSITION;
	private int dropPos;
	private Bitmap dragBitmap;
	/** Where the finger holds the row, from the row's top left corner. */
	private int touchOffsetX;
	private int touchOffsetY;
	/** Top left corner of the floating row. */
	private int floatX;
	private int floatY;
	private int scrollStep;

	private final Paint floatPaint = new Paint();
	private final Paint linePaint = new Paint();

	/** Scrolls the list while the finger stays near its top or bottom edge. */
	private final Runnable scroller = new Runnable() {
		@Override
		public void run() {
			if (dragPos == INVALID_POSITION || scrollStep == 0 || getChildCount() == 0) {
				return;
			}
			setSelectionFromTop(getFirstVisiblePosition(), getChildAt(0).getTop() - scrollStep);
			updateDropPos();
			invalidate();
			postDelayed(this, 30);
		}
	};

	public DragSortListView(Context context) {
		super(context);
		linePaint.setColor(0xff33b5e5);
		linePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public void setRemoveListener(RemoveListener removeListener) {
		this.removeListener = removeListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			moveFloat((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			moveFloat((int) ev.getX(), (int) ev.getY());
			stopDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		}
		return true;
	}

	/**
	 * Starts a drag when the point lies on the drag handle of a row.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.drag);
		if (handle == null || row.getWidth() == 0 || row.getHeight() == 0) {
			return false;
		}
		Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y)) {
			return false;
		}

		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		touchOffsetX = x - row.getLeft();
		touchOffsetY = y - row.getTop();
		dragPos = position;
		dropPos = position;
		moveFloat(x, y);
		return true;
	}

	private void moveFloat(int x, int y) {
		floatX = x - touchOffsetX;
		floatY = y - touchOffsetY;

		// The more the row is pulled sideways, the fainter it gets.
		int alpha = 255 - 255 * Math.min(Math.abs(floatX), getWidth()) / Math.max(getWidth(), 1);
		floatPaint.setAlpha(Math.max(alpha, 60));

		int edge = getHeight() / 6;
		int step = Math.max(dragBitmap.getHeight() / 3, 1);
		int newScrollStep = y < edge ? -step : (y > getHeight() - edge ? step : 0);
		if (newScrollStep != 0 && scrollStep == 0) {
			postDelayed(scroller, 30);
		}
		scrollStep = newScrollStep;

		updateDropPos();
		invalidate();
	}

	/**
	 * The row under the middle of the floating row is where the dragged row lands.
	 */
	private void updateDropPos() {
		int y = floatY + dragBitmap.getHeight() / 2;
		y = Math.max(0, Math.min(y, getHeight() - 1));
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION && getChildCount() > 0
				&& y >= getChildAt(getChildCount() - 1).getBottom()) {
			position = getCount() - 1;
		}
		// Between two rows (on a divider) the last position stays.
		if (position != INVALID_POSITION) {
			dropPos = position;
		}
	}

	private void stopDrag(boolean drop) {
		int from = dragPos;
		int to = dropPos;
		boolean remove = Math.abs(floatX) > getWidth() / 2;

		dragPos = INVALID_POSITION;
		scrollStep = 0;
		removeCallbacks(scroller);
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();

		if (drop) {
			if (remove) {
				if (removeListener != null) {
					removeListener.remove(from);
				}
			} else if (from != to && dropListener != null) {
				dropListener.drop(from, to);
			}
		}
	}

	/**
	 * The dragged row is left out; it is drawn floating instead.
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (dragPos != INVALID_POSITION && indexOfChild(child) + getFirstVisiblePosition() == dragPos) {
			return false;
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (dragPos == INVALID_POSITION || dragBitmap == null) {
			return;
		}

		// A line below the target row when moving down, above it when moving up.
		View target = getChildAt(dropPos - getFirstVisiblePosition());
		if (target != null && dropPos != dragPos) {
			float lineY = dropPos > dragPos ? target.getBottom() : target.getTop();
			canvas.drawLine(0, lineY, getWidth(), lineY, linePaint);
		}
		canvas.drawBitmap(dragBitmap, floatX, floatY, floatPaint);
	}
}
