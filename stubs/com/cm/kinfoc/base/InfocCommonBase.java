/*
 * Stands in for the reporting SDK's hook contract (not available): the app installs one subclass
 * with setInstance and the SDK asks it about the app. Only the members the app uses.
 */
package com.cm.kinfoc.base;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.InputStream;

public abstract class InfocCommonBase {
    private static InfocCommonBase sInstance = null;

    public static void setInstance(InfocCommonBase instance) {
        sInstance = instance;
    }

    /**
     * The SDK's side: the hooks the application installed, or null before that.
     */
    public static InfocCommonBase getInstance() {
        return sInstance;
    }

    public abstract boolean isServiceProcess();

    public abstract Application getApplication();

    public abstract boolean getSSLException();

    public abstract void setSSLException(boolean bException);

    public abstract long getLastBatchReportTime();

    public abstract void setLastBatchReportTime(long time);

    public abstract File getFilesDir();

    public abstract String getFileMD5(File file);

    public abstract String getStreamMD5(InputStream in);

    public abstract boolean doLoad(boolean retry);

    public abstract String getLibName();

    public abstract String getOwnCopySoPath();

    public abstract String getSystemCopySoPath();

    public abstract boolean isAllowedReportInfo();

    public abstract long getFirstInstallTime();

    public abstract void setInfocPublicData(String secName, String infocPublicData);

    public abstract String getInfocPublicData(String secName);

    public abstract int getVersionCodeOld();

    public abstract int getVersionCode();

    public abstract void setVersionCode(int versionCode);

    public abstract long getLastReportActiveTime(String actName);

    public abstract void setLastReportActiveTime(String actName, long time);

    public abstract void ipcRequestBatchReport();

    public abstract boolean checkInfocFile();

    public abstract void setSoFailedCrashReported(boolean bReported);

    public abstract boolean getSoFailedCrashReported();

    public abstract boolean isDebug();

    public abstract double random();

    public abstract int random(int max);

    public abstract int random(int min, int max);

    public abstract int getCampaignTrackingTimeSeconds();

    public abstract boolean beInstalledInSystem(Context context);

    public abstract int getCompeteProductMask(Context ctx);

    public abstract int getDataVersionInt();

    public abstract String getCMIDString();

    public abstract boolean isGPAvailable();

    public abstract boolean hasShortcut(String shortcutLabel, String shortcutIntent);

    public abstract String getApplicationName();

    public abstract String getChannelId2String();

    public abstract String getChannelIdString();

    public abstract boolean dump(String text, File file, boolean bFlag);

    public abstract boolean isMobileRoot();

    public abstract String getAndroidID();

    public abstract String brand();

    public abstract String model();

    public abstract String SERIAL();

    public abstract int getSDKLevel();

    public abstract int getProductId();

    public abstract String getCurrentLauncherName(boolean bFlag);

    public abstract boolean isSupportedLauncher(String launcherName);

    public abstract String acquireMainActivityClassPath();

    public abstract int getActType();

    public abstract boolean isTodayFirstReport();

    public abstract double getDiagonalInch();

    public abstract int getWindowWidth();

    public abstract int getWindowHeight();
}
