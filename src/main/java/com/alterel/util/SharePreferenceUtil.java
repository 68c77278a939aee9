/*
 * Saves a SharedPreferences edit in whatever way the running platform supports.
 */
package com.alterel.util;

import android.content.SharedPreferences;

public class SharePreferenceUtil {

    /**
     * Writes the edit in the background (apply); before API 9 only commit exists.
     */
    public static void applyToEditor(SharedPreferences.Editor editor) {
        // apply writes asynchronously and returns at once, while commit blocks until the write is
        // done.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
