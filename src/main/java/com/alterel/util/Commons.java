/*
 * Static helpers for crash reporting: where dump folders live, device and network facts, and
 * ending the process. Most methods only pass the call on to a helper of the same purpose in
 * another package. Their behaviour on null or on failure is whatever that helper does.
 */
package com.alterel.util;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;

import com.cm.depends.FileUtils;
import com.cm.depends.NetworkUtil;
import com.drarivik.cleaner.bean.StorageInfo;
import com.ixvatra.security.MoSecurityApplication;

import java.io.File;

/**
 * Helpers the crash handler and the dump uploader share; most hand over to com.cm.depends.
 */
public class Commons {

    /**
     * Base folder of the dump/, minidump/ and anr/ folders, ending with a separator: the app's
     * external files folder, or its internal one when there is no external storage.
     */
    public static String getFileSavePath() {
        // The application singleton must already exist. The external files root is preferred, and
        // the internal files dir is used when that comes back null.
        MoSecurityApplication app = MoSecurityApplication.getInstance();
        File root = app.getExternalFilesRootDir();
        if (root == null) {
            root = FileUtils.getFilesDir(app);
        }
        // addSlash makes the result end with a separator, so callers can append a folder name
        // directly.
        return addSlash(root.getAbsolutePath());
    }

    public static String getChannelIdString() {
        return com.cm.depends.Commons.getChannelId2String();
    }

    public static String GetAndroidID() {
        return com.cm.depends.Commons.GetAndroidID();
    }

    /**
     * Free and total bytes of the internal data partition, or null when they cannot be read.
     */
    public static StorageInfo getDeviceStorageInfo() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            StorageInfo info = new StorageInfo();
            // Both block count and block size are long, so partitions larger than 2 GB do not
            // overflow the product.
            info.allSize = stat.getBlockCountLong() * stat.getBlockSizeLong();
            info.freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            return info;
        } catch (Exception e) {
            // Any failure gives null, for example when the data directory cannot be statted, so
            // callers must check before reading sizes.
            return null;
        }
    }

    public static String addSlash(String strPath) {
        return FileUtils.addSlash(strPath);
    }

    public static void killMyself() {
        // Kills the calling process by its own pid, so nothing placed after this call should be
        // counted on to run.
        Process.killProcess(Process.myPid());
    }

    public static boolean isHasPackage(Context c, String packageName) {
        return com.cm.depends.Commons.isHasPackage(c, packageName);
    }

    public static boolean isNetworkActive(Context ctx) {
        return NetworkUtil.IsNetworkAvailable(ctx);
    }

    public static boolean isWiFiActive(Context ctx) {
        return NetworkUtil.IsWifiNetworkAvailable(ctx);
    }
}
