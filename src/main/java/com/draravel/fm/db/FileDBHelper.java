/*
 * Creates and upgrades the SQLite schema that holds the bookmarks and network tables. onCreate
 * builds both tables as they stand at the current version. onUpgrade walks an old version forward
 * step by step, and each step rewrites oldVersion so that the later steps also run. Step 2 adds a
 * name column to bookmarks and fills it from each path. Step 3 creates the network table, moves
 * LAN_connections rows into it and drops the old table.
 */
package com.draravel.fm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draravel.fm.model.Bookmark;
import com.draravel.fm.network.NetType;

/**
 * Owns the schema of draravel.fm.db. DATABASE_VERSION must be raised with every schema change, or
 * onUpgrade never runs on existing installs.
 */
public class FileDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 4;

	public FileDBHelper(Context context) {
		super(context, "draravel.fm.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (path TEXT PRIMARY KEY,name Text)");
		createNetworkTable(db);
	}

	private void createNetworkTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS network (_id INTEGER PRIMARY KEY,type INTEGER,account TEXT,address TEXT,extra TEXT,extra2 TEXT,extra3 TEXT,extra4 TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 needs no work of its own, so it falls straight into the version 2 step.
		if (oldVersion == 1)
			oldVersion = 2;

		// For example, an upgrade from 2 adds the column here, sets oldVersion to 3, and then also
		// runs the version 3 step below.
		if (oldVersion == 2) {
			db.execSQL("ALTER TABLE bookmarks ADD COLUMN name Text");

			Cursor cursor = db.query("bookmarks", new String[] { "path", "name" }, null, null, null, null, null);
			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndex("path"));
				// Rows with a null path keep a null name.
				if (path != null) {
					String name = Bookmark.getName(path);
					ContentValues cv = new ContentValues();
					cv.put("name", name);
					db.update("bookmarks", cv, "path=" + DatabaseUtils.sqlEscapeString(path), null);
				}
			}
			cursor.close();

			oldVersion = 3;
		}

		if (oldVersion == 3) {
			createNetworkTable(db);
			// Any failure during the LAN move is caught and dropped, so the upgrade still
			// completes with the new network table in place.
			try {
				migrateLANTable(db);
			} catch (Throwable e) {
				
			}
		}
	}

	private void migrateLANTable(SQLiteDatabase db) {
		Cursor cursor = db.query("LAN_connections", null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			ContentValues cv = new ContentValues();

			String address = cursor.getString(cursor.getColumnIndex("address"));
			String label = cursor.getString(cursor.getColumnIndex("label"));
			cv.put("type", NetType.LAN.value());
			// A null, empty or blank label falls back to the address as the account, so an entry
			// with label "  " is listed under its address.
			cv.put("account", label == null || label.trim().length() == 0 ? address : label);
			cv.put("address", address);
			// username, password and domain map onto extra, extra2 and extra3, and extra4 is left
			// unset.
			cv.put("extra", cursor.getString(cursor.getColumnIndex("username")));
			cv.put("extra2", cursor.getString(cursor.getColumnIndex("password")));
			cv.put("extra3", cursor.getString(cursor.getColumnIndex("domain")));
			db.insert("network", "type", cv);
		}
		cursor.close();

		// The drop runs only after every row has been copied, because an exception in the loop
		// skips it.
		db.execSQL("DROP TABLE IF EXISTS LAN_connections");
	}

}
