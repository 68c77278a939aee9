/*
 * Supplies fixed names and version constants, plus helpers that read the package name and version
 * from the PackageManager. getVersionBuildCode takes the installed version code, or the built-in
 * VERSION_CODE when the lookup failed, and keeps its last three digits. bIsMultiProc is computed
 * once, when the class loads, by checking sysfs for a second CPU directory.
 */
package com.ixvatra.security;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class Env {

    public final static int CM_MIN_SDK_VERSION = 4;
    public final static int CM_MAX_SDK_VERSION = -1;

    public static final String ENCODING = "utf-8";

    public static final String DB_NAME_COMMON = "alterel_process_list.db";

    public static final String _ID = "_id";
    public static final String ID = "id";
    public static final String FLAG = "flag";
    public static final String FILE_PATH = "file_path";

    public static final String CPU_SECTIONNAME = "cpu";
    public static final String FLEXIBLE_SECTIONNAME = "flexible";
    public static final String PROCESS_SECTIONNAME = "process";
    public static final String CLEARPROCESS_FILTER = "clearprocess.filter";

    public static final int SERVICE_FORGROUND = 4096;

    public final static int VERSION_CODE = 9;// %1000 == build-code
    public final static String VERSION_NAME = "1.16.9";

    /**
     * Fixed at class initialization, so a later change in online CPUs is not reflected.
     */
    public static boolean bIsMultiProc = IsMultiProcessor();

    public static String getPkgName(Context ctx) {
        ComponentName comp = new ComponentName(ctx, ctx.getClass());
        return comp.getPackageName();
    }

    /**
     * Depends on the static instance set in MoSecurityApplication's constructor; called earlier,
     * ctx is null and ctx.getClass() throws NullPointerException.
     */
    public static String getPkgName() {
        Context ctx = MoSecurityApplication.getInstance();
        ComponentName comp = new ComponentName(ctx, ctx.getClass());
        return comp.getPackageName();

    }

    public static String getVersionName(Context ctx) {
        ComponentName cn = new ComponentName(ctx, ctx.getClass());
        String versionName = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    cn.getPackageName(), 0);
            // Combines name and code as "name(code)"; any lookup failure leaves the result null.
            versionName = pi.versionName + "(" + pi.versionCode + ")";
        } catch (Exception e) {
        }
        return versionName;
    }

    public static String getVersionNameL(Context ctx) {
        ComponentName cn = new ComponentName(ctx, ctx.getClass());
        String versionName = null;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    cn.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getVersionCode(Context ctx) {
        ComponentName cn = new ComponentName(ctx, ctx.getClass());
        // -1 is the failure sentinel that getVersionBuildCode checks for before falling back.
        int versionCode = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    cn.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static String getVersionBuildCode(Context ctx) {
        int code = getVersionCode(ctx);
        if (code == -1) {
            code = getRealVersionCode();
        }

        // For example, an installed code of 12345 gives "345", and the fallback code 9 gives "9".
        return String.valueOf(code % 1000);
    }

    public static String getRealVersionName() {
        return VERSION_NAME;
    }

    public static int getRealVersionCode() {
        return VERSION_CODE;
    }

    public static String getRealVersionNameAndCode() {
        return getRealVersionName() + "(" + getRealVersionCode() + ")";
    }

    private static boolean IsMultiProcessor(){
        // A cpu1 directory is taken to mean more than one processor is present.
        File ptFile = new File("/sys/devices/system/cpu/cpu1");
        return ptFile.isDirectory();
    }
}
