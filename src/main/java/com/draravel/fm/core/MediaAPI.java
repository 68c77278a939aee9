/*
 * Removes media store records for deleted files and maps between file paths and media store image
 * or audio URIs. Deletions run on a separate thread, which turns each path into a where clause on
 * the data column. That thread calls deleteRecordInMediaStore on the implementation chosen by
 * getAPI. It clears matching rows in the image, audio and video tables, and on API level 11 and up
 * also the files table. The lookup methods query the external tables, and their finally blocks
 * close the cursor whenever one was opened.
 */
package com.draravel.fm.core;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaAPI {

	/**
	 * Implementation chosen on first use by getAPI and reused after that.
	 */
	private static MediaAPI api;

	protected MediaAPI() {

	}

	private static MediaAPI getAPI() {
		if (api == null) {
			if (Constants.API_LEVEL >= 11) {
				String apiClass = "com.draravel.fm.core.MediaAPI11";
				try {
					Class<? extends MediaAPI> realClass = Class.forName(apiClass)
							.asSubclass(MediaAPI.class);
					api = realClass.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			} else {
				api = new MediaAPI();
			}
		}
		return api;
	}

	/**
	 * Does nothing for an empty list; otherwise one background thread handles the whole list, so
	 * the caller does not wait on the content resolver. A failure to start the thread is logged,
	 * and an OutOfMemoryError also requests garbage collection.
	 */
	public static void deleteFilesInMediaStore(ContentResolver cr,
			List<String> mediaStoreDeletes) {
		if (!mediaStoreDeletes.isEmpty()) {
			try {
				new MediaCleanerThread(cr, mediaStoreDeletes).start();
			} catch (Throwable e) {
				Log.e("com.draravel.fm",
						"Error when execute cleaner thread.", e);
				if (e instanceof OutOfMemoryError)
					System.gc();
			}
		}
	}

	/**
	 * Ignores null or empty paths and wraps a single path in a list for the batch method.
	 */
	public static void deleteFileInMediaStore(ContentResolver cr, String path) {
		if (path != null && path.length() > 0) {
			List<String> mediaStoreDeletes = new ArrayList<String>(1);
			mediaStoreDeletes.add(path);
			deleteFilesInMediaStore(cr, mediaStoreDeletes);
		}
	}

	private static class MediaCleanerThread extends Thread {

		private ContentResolver cr;
		private List<String> mediaStoreDeletes;

		public MediaCleanerThread(ContentResolver cr,
				List<String> mediaStoreDeletes) {
			super("Media Cleaner Thread");
			this.cr = cr;
			this.mediaStoreDeletes = mediaStoreDeletes;
		}

		@Override
		public void run() {
			if (mediaStoreDeletes != null) {
				// Each path is handled on its own, so an error on one is logged and the loop goes
				// on with the next.
				for (String path : mediaStoreDeletes) {
					try {
						// The path is quoted and escaped as an SQL string literal, so a quote in a
						// file name cannot break the clause.
						String where = Media.DATA + "="
								+ DatabaseUtils.sqlEscapeString(path);
						getAPI().deleteRecordInMediaStore(cr, where);
					} catch (Throwable e) {
						Log.e("com.draravel.fm",
								"Error when delete record from media store for path: "
										+ path, e);
					}
				}
			}
		}

	}

	@SuppressWarnings("deprecation")
	protected void deleteRecordInMediaStore(ContentResolver cr, String where) {
		cr.delete(Images.Media.EXTERNAL_CONTENT_URI, where, null);
		cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, where, null);
		cr.delete(Video.Media.EXTERNAL_CONTENT_URI, where, null);
	}

	/**
	 * Returns the image table URI with the first matching row id appended, or null when no row
	 * matches or any error occurs.
	 */
	public static Uri imageUriFromFile(ContentResolver cr, File file) {
		Cursor cursor = null;
		try {
			String where = Media.DATA + "="
					+ DatabaseUtils.sqlEscapeString(file.getPath());
			cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID }, where, null, null);
			// The loop body returns on the first row, so at most one row is read.
			while (cursor != null && cursor.moveToNext()) {
				int index = cursor.getColumnIndex(Media._ID);
				String id = cursor.getString(index);
				return Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
						.appendPath(id).build();
			}
			return null;
		} catch (Throwable e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Same lookup as imageUriFromFile, against the audio table.
	 */
	public static Uri audioUriFromFile(ContentResolver cr, File file) {
		Cursor cursor = null;
		try {
			String where = Media.DATA + "="
					+ DatabaseUtils.sqlEscapeString(file.getPath());
			cursor = cr.query(Audio.Media.EXTERNAL_CONTENT_URI,
					new String[] { Media._ID }, where, null, null);
			while (cursor != null && cursor.moveToNext()) {
				int index = cursor.getColumnIndex(Media._ID);
				String id = cursor.getString(index);
				return Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
						.appendPath(id).build();
			}
			return null;
		} catch (Throwable e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Takes a row id as a string and looks up its stored path. It returns the file only if that
	 * path exists on disk, and null otherwise or on any error.
	 */
	public static File fileFromImageUri(ContentResolver cr, String uri) {
		Cursor cursor = null;
		try {
			// the id is bound as an argument, not concatenated into the query
			String where = Media._ID + "=?";
			cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { Media.DATA }, where, new String[] { uri }, null);
			while (cursor != null && cursor.moveToNext()) {
				int index = cursor.getColumnIndex(Media.DATA);
				String path = cursor.getString(index);
				File file = new File(path);
				if (file.exists()) {
					return file;
				} else {
					return null;
				}
			}
			return null;
		} catch (Throwable e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
