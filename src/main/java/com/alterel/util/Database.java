/*
 * Reads the SQLite library version by querying a temporary in-memory database, which is closed
 * before returning.
 */
package com.alterel.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Database {

    /**
     * Version of the SQLite library the framework uses, read from a throw-away in-memory database.
     */
    public static String version() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            Cursor cursor = db.rawQuery("select sqlite_version()", null);
            try {
                // No row gives an empty string, not null. The nested finally blocks close the
                // cursor before the database.
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }
}
