/*
 * Reads the "theme" and "fontSize" entries from the default shared preferences to pick an activity
 * theme, a divider drawable and text sizes. Any theme value other than "THEME_LIGHT" falls back to
 * the dark variants. Font sizes come from one of three tables, selected by the font preference and
 * indexed by FontSize.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.draravel.fm.pro.R;

public class ThemeManager {
	/**
	 * Each type is the index of this entry's size in the font tables below.
	 */
	public enum FontSize {
		FONT_MULTI_SMALL(0), FONT_MULTI_LARGE(1), FONT_TEXT(2), FONT_SINGLE(3);

		public int type = 0;

		FontSize(int type) {
			this.type = type;
		}
	}

	/**
	 * Each table is indexed by FontSize.type, in the order FONT_MULTI_SMALL, FONT_MULTI_LARGE,
	 * FONT_TEXT, FONT_SINGLE.
	 */
	private static final int[] NORMAL_FONT = new int[] { 12, 14, 15, 16 };
	private static final int[] LARGE_FONT = new int[] { 14, 16, 17, 18 };
	private static final int[] EXTRA_LARGE_FONT = new int[] { 15, 18, 19, 20 };

	/**
	 * Must run before the activity inflates its views for the theme to apply to them.
	 */
	public static void applyActivityTheme(Activity activity) {
		String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("theme",
				Constants.THEME_DEFAULT);

		if ("THEME_LIGHT".equals(theme)) {
			activity.setTheme(R.style.AppTheme_Light);
		} else {
			activity.setTheme(R.style.AppTheme_Dark);
		}
	}

	public static int getDividerResource(Context context) {
		String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme",
				Constants.THEME_DEFAULT);

		if ("THEME_LIGHT".equals(theme)) {
			return android.R.drawable.divider_horizontal_bright;
		} else {
			return android.R.drawable.divider_horizontal_dark;
		}
	}

	public static int getFontSize(Context context, FontSize size) {
		int font[];
		String font_pref = getFontPref(context);

		// An unrecognised or missing preference falls back to the normal table.
		if (Constants.FONT_LARGE.equals(font_pref)) {
			font = LARGE_FONT;
		} else if (Constants.FONT_EXTRA_LARGE.equals(font_pref)) {
			font = EXTRA_LARGE_FONT;
		} else {
			font = NORMAL_FONT;
		}

		// Example: FONT_TEXT (type 2) with the large preference gives LARGE_FONT[2], which is 17.
		return font[size.type];
	}

	public static String getFontPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("fontSize", Constants.FONT_NORMAL);
	}
}
