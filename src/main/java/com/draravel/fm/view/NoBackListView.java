/*
 * ListView that swallows the back key release; every other key release goes to ListView as usual.
 */
package com.draravel.fm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ListView;

/**
 * Same as ListView except that just don't handle KeyEvent.KEYCODE_BACK
 * 
 */
public class NoBackListView extends ListView {

	public NoBackListView(Context context) {
		super(context);
	}

	public NoBackListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoBackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Returning true marks the event handled, so the release never reaches ListView; key
		// presses are not overridden and still go through ListView.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

}
