/*
 * Stores and reads bookmarks in the bookmarks table through the given SQLiteOpenHelper, with the
 * path as key. addBookmark first queries whether the path already has a row. It then either
 * inserts a path and name row or rewrites only the name, so a path never gets a second row from
 * here. Paths are escaped with sqlEscapeString before they go into a where clause.
 */
package com.draravel.fm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.draravel.fm.model.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDAO {

	private SQLiteOpenHelper helper;

	public BookmarkDAO(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public void addBookmark(String path, String name) {
		if (!checkExists(path)) {
			ContentValues cv = new ContentValues();

			cv.put("path", path);
			cv.put("name", name);

			helper.getWritableDatabase().insert("bookmarks", "path", cv);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			helper.getWritableDatabase().update("bookmarks", cv, "path=" + DatabaseUtils.sqlEscapeString(path), null);
		}
	}

	public void removeBookmark(String path) {
		helper.getWritableDatabase().delete("bookmarks", "path=" + DatabaseUtils.sqlEscapeString(path), null);
	}

	public List<Bookmark> queryBookmarks() {
		List<Bookmark> result = new ArrayList<Bookmark>();
		Cursor cursor = helper.getWritableDatabase().query("bookmarks", null, null, null, null, null, null);
		// Rows come back in the order the unordered query yields them, with no sorting.
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex("path"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			result.add(new Bookmark(path, name));
		}
		cursor.close();
		return result;
	}

	/**
	 * Any error in the query is logged and reported as false, so addBookmark then takes the insert
	 * branch.
	 */
	private boolean checkExists(String path) {
		boolean result = false;
		Cursor cursor = null;
		try {
			cursor = helper.getWritableDatabase().query("bookmarks", null, "path=" + DatabaseUtils.sqlEscapeString(path), null, null, null, null);
			result = cursor.getCount() > 0;
		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when check bookmark exist: ", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

}
