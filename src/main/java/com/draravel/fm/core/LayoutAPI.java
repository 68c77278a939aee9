/*
 * Computes a dialog width in pixels from the screen configuration. getAPI picks one implementation
 * on first use and keeps it. On API level 13 and up that is LayoutAPI13, loaded by name; below
 * that it is this class, which uses a table of fixed widths per screen size. getDialogWidth takes
 * the width in dp from that object, raises it to at least MIN_WIDTH_DP and converts it to pixels.
 */
package com.draravel.fm.core;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

public class LayoutAPI {

	protected static final double H_RATIO = 0.55;
	protected static final double V_RATIO = 0.85;
	protected static final int MIN_WIDTH_DP = 300;

	/**
	 * Implementation created on the first getAPI call and reused on every later call.
	 */
	private static LayoutAPI api;

	private static LayoutAPI getAPI() {
		if (api == null) {
			if (Constants.API_LEVEL >= 13) {
				String apiClass = "com.draravel.fm.core.LayoutAPI13";
				try {
					// Loading the subclass by name keeps its newer-API code from being touched on
					// older levels; any failure to load or create it becomes an
					// IllegalStateException.
					Class<? extends LayoutAPI> realClass = Class.forName(apiClass)
							.asSubclass(LayoutAPI.class);
					api = realClass.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			} else {
				api = new LayoutAPI();
			}
		}
		return api;
	}

	public static int getDialogWidth(Resources res) {

		int widthDp;

		try {
			widthDp = getAPI().doGetDialogWidthDp(res.getConfiguration());
			if (widthDp < MIN_WIDTH_DP)
				widthDp = MIN_WIDTH_DP;
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when getting dialog width: ", e);
			widthDp = MIN_WIDTH_DP;
		}

		// Converts dp to pixels with the display density, adding 0.5 before truncating to round:
		// 300 dp at density 1.5 gives 450.5, which becomes 450.
		return Double.valueOf(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				widthDp, res.getDisplayMetrics()) + 0.5).intValue();
	}

	protected int doGetDialogWidthDp(Configuration conf) {
		// Picks a base width in dp from the screen size bits and the orientation, then scales it:
		// a large screen in landscape gives 640 × 0.55 + 0.5 = 352.5, which truncates to 352.
		int layout = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int width = 320;

		boolean horizontal = conf.orientation == Configuration.ORIENTATION_LANDSCAPE;

		switch (layout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			width = horizontal ? 426 : 320;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			width = horizontal ? 640 : 480;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			width = horizontal ? 960 : 720;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			width = horizontal ? 470 : 320;
			break;
		default:
			width = horizontal ? 426 : 320;
			break;
		}

		double ratio = horizontal ? H_RATIO : V_RATIO;
		return Double.valueOf(width * ratio + 0.5).intValue();
	}

}
