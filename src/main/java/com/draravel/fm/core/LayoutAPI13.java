/*
 * Derives the dialog width in dp from the screen's current width in dp instead of a size table,
 * scaled by orientation and rounded.
 */
package com.draravel.fm.core;

import android.annotation.TargetApi;
import android.content.res.Configuration;

@TargetApi(13)
public class LayoutAPI13 extends LayoutAPI {

	@Override
	protected int doGetDialogWidthDp(Configuration conf) {
		int width = conf.screenWidthDp;
		boolean horizontal = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
		return Double.valueOf(width * (horizontal ? H_RATIO : V_RATIO) + 0.5)
				.intValue();
	}
}
