/*
 * Tries two candidate paths for lib<name>.so in order and loads the first one that exists and
 * links. load() records the outcome in mLibraryOk, which isLibraryOk reports. close() may be
 * called afterwards and has no effect.
 */
package com.cm.depends;

import android.content.Context;
import android.util.Log;

import com.ixvatra.security.MoSecurityApplication;

import java.io.File;

/**
 * Loads lib<name>.so, preferring the app's own copy in the files dir over the copy installed with
 * the package. No copy ships with this build, so load() fails, logs why and returns false.
 */
public class LibLoadUtils {
    private static final String TAG = "com.draravel.fm";

    private final String mLibName;
    private boolean mLibraryOk = false;

    public LibLoadUtils(String libName) {
        mLibName = libName;
    }

    /**
     * Null when the files directory cannot be determined. load() then skips this candidate.
     */
    public String GetOwnCopySoPath() {
        File filesDir = FileUtils.getFilesDir(null);
        if (filesDir == null)
            return null;
        return new File(filesDir, "lib" + mLibName + ".so").getAbsolutePath();
    }

    public String GetSystemCopySoPath() {
        Context ctx = MoSecurityApplication.getInstance();
        // Null when the application instance or its native library dir is missing.
        if (ctx == null || ctx.getApplicationInfo().nativeLibraryDir == null)
            return null;
        return new File(ctx.getApplicationInfo().nativeLibraryDir, "lib" + mLibName + ".so").getAbsolutePath();
    }

    public boolean load() {
        // Cleared first, so a failed reload reports failure even after an earlier success.
        mLibraryOk = false;
        String[] paths = new String[] { GetOwnCopySoPath(), GetSystemCopySoPath() };
        for (String path : paths) {
            // Only existing regular files are tried. System.load needs an absolute path, and both
            // getters return one.
            if (path == null || !new File(path).isFile())
                continue;
            try {
                System.load(path);
                mLibraryOk = true;
                return true;
            } catch (Throwable e) {
                Log.w(TAG, "cannot load " + path + ": " + e);
            }
        }
        Log.w(TAG, "lib" + mLibName + ".so not loaded: no usable copy");
        return false;
    }

    /**
     * Whether the last load() succeeded.
     */
    public boolean isLibraryOk() {
        return mLibraryOk;
    }

    /**
     * load() keeps nothing open, so there is nothing to release.
     */
    public void close() {
    }
}
