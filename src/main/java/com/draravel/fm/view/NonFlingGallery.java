/*
 * Gallery that turns single taps and setSelection calls into selections reported through a second
 * item-selected listener, and tells an optional scroll listener about each scroll before the
 * normal Gallery scroll runs. handleSelection is the shared path: it records the position, read
 * back by getSelectionPosition, and notifies that listener.
 */
package com.draravel.fm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that selects an item on single tap and reports scroll events
 * 
 */
public class NonFlingGallery extends Gallery {

	private OnItemSelectedListener onItemSelectedListener2;
	/**
	 * Stays -1 until a tap or setSelection selects an item.
	 */
	private int selectionIndex = -1;
	private OnScrollListener onScrollListener;

	public NonFlingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NonFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NonFlingGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (getOnScrollListener() != null) {
			getOnScrollListener().onScroll();
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		super.onSingleTapUp(e);
		// A tap off every item yields a negative position and is reported as not handled.
		final int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position >= 0) {
			return handleSelection(position);
		} else {
			return false;
		}
	}

	private boolean handleSelection(int position) {
		selectionIndex = position;

		final OnItemSelectedListener listener = getOnItemSelectedListener2();
		if (listener != null) {
			// The child index is the adapter position minus the first visible position; the row id
			// argument is the position itself.
			listener.onItemSelected(this, getChildAt(position - getFirstVisiblePosition()), position,
					position);
		}

		return true;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		handleSelection(position);
	}

	public OnItemSelectedListener getOnItemSelectedListener2() {
		return onItemSelectedListener2;
	}

	public void setOnItemSelectedListener2(OnItemSelectedListener onItemSelectedListener2) {
		this.onItemSelectedListener2 = onItemSelectedListener2;
	}

	public int getSelectionPosition() {
		return selectionIndex;
	}

	public OnScrollListener getOnScrollListener() {
		return onScrollListener;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		public void onScroll();
	}
}
