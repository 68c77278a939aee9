/*
 * Shared constants that the app reads by name: database and table names, relative storage folder
 * paths, content-provider and intent addresses, column and preference keys, theme names, and
 * values taken from the platform. Interface fields are implicitly public static final.
 */
package com.draravel.fm.core;

import android.net.Uri;
import android.os.Build;

import java.nio.charset.Charset;

/**
 * Constant definitions used through out the whole application.
 */
public interface Constants {

	String DATABASE_NAME = "draravel.fm.db";

	String TABLE_BOOKMARK = "bookmarks";
	String TABLE_LAN = "LAN_connections";
	String TABLE_NETWORK = "network";

	/**
	 * Relative path that the cache and thumbnail folders build on.
	 */
	String EXT_FOLDER = ".draravel/fm/";
	/**
	 * Resolves to ".draravel/fm/cache/". Thumbnails go to ".draravel/fm/thumbnails/".
	 */
	String CACHE_FOLDER = EXT_FOLDER + "cache/";
	String THUMBNAIL_FOLDER = EXT_FOLDER + "thumbnails/";

	String TAG = "com.draravel.fm";

	interface NetworkColumns {
		String COLUMN_ID = "_id";
		String COLUMN_TYPE = "type";

		String COLUMN_ACCOUNT = "account";
		String COLUMN_ADDRESS = "address";

		String COLUMN_EXTRA = "extra";
		String COLUMN_EXTRA2 = "extra2";
		String COLUMN_EXTRA3 = "extra3";
		String COLUMN_EXTRA4 = "extra4";
	}

	String AUTHORITY = "com.draravel.fm";
	Uri BOOKMARK_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_BOOKMARK);
	String INTENT_URL = "rfm://" + AUTHORITY + "/view?path=";

	String PATH_BOOKMARK_MULTIPLE = "bookmarks";

	String MIME_DIR_PREFIX = "vnd.android.cursor.dir";
	String MIME_BOOKMARK = "vnd.draravel.bookmark";
	/**
	 * Resolves to "vnd.android.cursor.dir/vnd.draravel.bookmark".
	 */
	String MIME_TYPE_BOOKMARK_MULTIPLE = MIME_DIR_PREFIX + "/" + MIME_BOOKMARK;

	/**
	 * Same "_id" value as NetworkColumns.COLUMN_ID.
	 */
	String COLUMN_ID = "_id";
	String COLUMN_PATH = "path";
	String COLUMN_LABEL = "label";
	String COLUMN_ADDRESS = "address";
	String COLUMN_USERNAME = "username";
	String COLUMN_PASSWORD = "password";
	String COLUMN_DOMAIN = "domain";
	String COLUMN_NAME = "name";

	String PREF_SORT_TYPE = "sortType";
	String PREF_SHOW_HIDDEN = "showHidden";
	String PREF_SORT_ASCEND = "sortAscend";
	String PREF_THEME = "theme";
	String PREF_TOOLBAR = "toolbar";
	String PREF_HOME = "home";
	String PREF_ROOT_MOUNT = "rootMount";
	String PREF_DISPLAY_LIST = "listDisplay";
	String PREF_ROOT_EXPLORER = "rootExplorer";
	String PREF_FONT_SIZE = "fontSize";
	String PREF_SHOW_THUMBNAILS = "showThumbnails";
	String PREF_DONATE = "donate";

	String NOTIFICATION_ID = "notificationID";
	String ACCESS_CODE = "accessCode";

	String FONT_NORMAL = "0";
	String FONT_LARGE = "1";
	String FONT_EXTRA_LARGE = "2";

	String PATH = "path";

	String SEARCH_TYPE = "file_type";
	String SEARCH_KEYWORD = "file_keyword";

	String THEME_LIGHT = "THEME_LIGHT";
	String THEME_DARK = "THEME_DARK";
	String THEME_CHANGED = "ThemeChanged";

	/**
	 * Negative, so it cannot equal any real file length, which is never below zero.
	 */
	long UNKNOWN_LENGTH = -1;

	int INTERVAL = 47;
	int NET_INTERVAL = 17;
	int BSIZE = 16384;

	String PAYPAL_ID = "YOUR_PAYPAL_APP_ID";

	String ADMOB_ID = "YOUR_ADMOB_PUBLISHER_ID";

	String ADMOB_HELP_eCPM_FLOOR = "YOUR_ADMOB_HELP_ECPM_FLOOR_ID";
	String ADMOB_eCPM_FLOOR = "YOUR_ADMOB_ECPM_FLOOR_ID";

	/**
	 * Read once when the interface is initialized; AnalyticsAPI and BackupAPI compare it against 7
	 * and 8 to choose their implementations.
	 */
	int API_LEVEL = Build.VERSION.SDK_INT;

	/**
	 * Dark on API level 11 and above, light below.
	 */
	String THEME_DEFAULT = API_LEVEL >= 11 ? THEME_DARK : THEME_LIGHT;

	/**
	 * Name of the JVM's default charset, fixed at class initialization.
	 */
	String ENCODING = Charset.defaultCharset().name();
}
