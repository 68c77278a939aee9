/*
 * Keeps crash, feedback, reporting and native-library bookkeeping in one private SharedPreferences
 * file, named after the package plus "_preferences", behind a single lazily built instance. Typed
 * accessors map fixed or prefixed keys onto the generic long, int, String and boolean helpers.
 * Each setter opens an editor, writes one key and passes the editor to
 * SharePreferenceUtil.applyToEditor. Callers get the instance from getInstanse, which stores the
 * application context in a static field before the holder class builds the object, so the
 * constructor sees that context.
 */
package com.alterel.configmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alterel.util.SharePreferenceUtil;
import com.ixvatra.security.MoSecurityApplication;

public class ServiceConfigManager {
    private static final String RECENT_CRASH_TIME_ONE = "recent_crash_time_one";
    private static final String RECENT_CRASH_TIME_TWO = "recent_crash_time_two";
    private static final String RECENT_CRASH_TIME_THREE = "recent_crash_time_three";
    private static final String LAST_BUG_FEED_COUNT = "LastBugFeedCount";
    private static final String LAST_BUG_FEED_TIME = "LastBugFeedTime";
    private static final String CRASHFEEDBACKINTERVAL = "CrashFeedbackInterval";
    private static final String CAMPAIGNTRACKINGTIME = "CampaignTrackingTime";
    private static final String INFOCREPORTPRIVATEDATAAVAILABLE = "InfocReportAvailable";
    private static final String REPORTACTIVEPREFIX = "ra_";
    private static final String ALTEREL_ID = "cmidcmidcmid";
    private static final String APPVERSIONCODE = "AppVersionCode";
    private static final String APPCHANNELID2 = "appChannelId2";
    private static final String ISALLOWEDREPORTINFO = "isAllowedReportInfo";
    private static final String CM_FIRST_INSTALL_TIME = "cm_first_install_time";
    private static final String LAST_BATCH_REPORT_TIME = "last_batch_report_time";
    private static final String CM_CRASH_SO_FAILED_REPORTED = "crash_so_reported";
    private static final String SO_VERSION = "SoVersion_new";
    private static final String INFOC_SSL_EXCEPTION = "cm_infoc_ssl_exception";
    private static final String INFOC_PUB_DATA_SEC_PREFIX = "ifcpds_";

    /**
     * Written on every getInstanse call but read only when the holder class initializes, so a
     * later context never changes the instance already built.
     */
    private static Context context = null;
    private String mstrSharedPreferenceName = null;
    private SharedPreferences mSharedPreferences = null;


    /**
     * The JVM initializes this holder, and so builds the instance, on the first getInstanse call,
     * and class initialization runs once even under concurrent calls.
     */
    private static class InnerConfigManager {
        private static final ServiceConfigManager instanse = new ServiceConfigManager(context);
    }

    public static ServiceConfigManager getInstanse(Context context) {
        ServiceConfigManager.context = context.getApplicationContext();
        return InnerConfigManager.instanse;
    }

    private ServiceConfigManager(Context context) {
        // Only the package name comes from the given context; the file itself is opened through
        // MoSecurityApplication.getInstance().
        mstrSharedPreferenceName = context.getPackageName() + "_preferences";
        mSharedPreferences = MoSecurityApplication.getInstance().getSharedPreferences(mstrSharedPreferenceName, Context.MODE_PRIVATE);
    }

    public long getLastCrashFeedbackTime() {
        return getLongValue(CRASHFEEDBACKINTERVAL, 0L);
    }

    public void setLastCrashFeedbackTime(final long nTime) {
        setLongValue(CRASHFEEDBACKINTERVAL, nTime);
    }

    public void setLongValue(String key, long nTime) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putLong(key, nTime);
        SharePreferenceUtil.applyToEditor(editor);
    }

    public void setIntValue(String key, int nValue) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt(key, nValue);
        SharePreferenceUtil.applyToEditor(editor);
    }

    public long getLongValue(String key, long defValue) {
        return getSharedPreference().getLong(key, defValue);
    }

    public int getIntValue(String key, int defValue) {
        return getSharedPreference().getInt(key, defValue);
    }

    private SharedPreferences getSharedPreference() {
        return mSharedPreferences;
    }

    public int getLastBugFeedCount() {
        return getIntValue(LAST_BUG_FEED_COUNT, 0);
    }

    public void setLastBugFeedCount(int nTime) {
        setIntValue(LAST_BUG_FEED_COUNT, nTime);
    }

    public void setLastBugFeedTime(final long LastBugFeedTime) {
        setLongValue(LAST_BUG_FEED_TIME, LastBugFeedTime);
    }

    public long getLastBugFeedTime() {
        return getLongValue(LAST_BUG_FEED_TIME, 0L);
    }

    /**
     * Overwrites whichever slot holds the smallest time, so with rising times the three keys keep
     * the three latest crashes; ties go to one, then two. Example: all 0 sets one=t1, then two=t2,
     * then three=t3, and a fourth time replaces one again.
     */
    public void saveRecentCrashTime(long time) {
        long one = getLongValue(RECENT_CRASH_TIME_ONE, 0L);
        long two = getLongValue(RECENT_CRASH_TIME_TWO, 0L);
        long three = getLongValue(RECENT_CRASH_TIME_THREE, 0L);
        if (one <= two && one <= three) {
            setLongValue(RECENT_CRASH_TIME_ONE, time);
        } else if (two <= one && two <= three) {
            setLongValue(RECENT_CRASH_TIME_TWO, time);
        } else {
            setLongValue(RECENT_CRASH_TIME_THREE, time);
        }
    }

    public String getInfocRepPrivateDataAval() {
        // The default follows the same timestamp-dash-flag layout that setInfocRepPrivateDataAval
        // writes.
        return getStringValue(INFOCREPORTPRIVATEDATAAVAILABLE, "0-1");
    }

    public void setInfocRepPrivateDataAval(long ts, String onoff) {
        // Example: ts 1500 with onoff "0" stores "1500-0".
        String strValue = Long.toString(ts) + '-' + onoff;
        setStringValue(INFOCREPORTPRIVATEDATAAVAILABLE, strValue);
    }

    public boolean getSSLException() {
        return getBooleanValue(INFOC_SSL_EXCEPTION, false);
    }

    public void setSSLException(boolean bException) {
        setBooleanValue(INFOC_SSL_EXCEPTION, bException);
    }

    public long getLastBatchReportTime() {
        return getLongValue(LAST_BATCH_REPORT_TIME, 0L);
    }

    public void setLastBatchReportTime(long lastBatchReportTime) {
        setLongValue(LAST_BATCH_REPORT_TIME, lastBatchReportTime);
    }

    public boolean isAllowedReportInfo() {
        return getBooleanValue(ISALLOWEDREPORTINFO, true);
    }

    public long getFirstInstallTime() {
        return getLongValue(CM_FIRST_INSTALL_TIME, 0);
    }

    public int getVersionCode() {
        return getIntValue(APPVERSIONCODE, 0);
    }

    public void setVersionCode(int nVerCode) {
        setIntValue(APPVERSIONCODE, nVerCode);
    }

    /**
     * The key is "ra_" plus the argument, so each name keeps its own timestamp; 0 means none was
     * stored.
     */
    public long getLastReportActiveTime(String pkgname_activityname) {
        return getLongValue(REPORTACTIVEPREFIX + pkgname_activityname, 0L);
    }

    public void setLastReportActiveTime(String pkgname_activityname, long lastReportActiveTime) {
        setLongValue(REPORTACTIVEPREFIX + pkgname_activityname, lastReportActiveTime);
    }

    public void setSoFailedCrashReported(boolean bReported) {
        setBooleanValue(CM_CRASH_SO_FAILED_REPORTED, bReported);
    }

    public boolean getSoFailedCrashReported() {
        return getBooleanValue(CM_CRASH_SO_FAILED_REPORTED, false);
    }

    public long getCampaignTrackingTime() {
        // Default -1 lets callers tell an unset value from a stored 0.
        return getLongValue(CAMPAIGNTRACKINGTIME, -1);
    }

    public int getCMID() {
        return getIntValue(ALTEREL_ID, 0);
    }

    public void setCMID(int nCMID) {
        setIntValue(ALTEREL_ID, nCMID);
    }

    public String getAppChannelId2() {
        // Returns null, not an empty string, when no channel id was saved.
        return getStringValue(APPCHANNELID2, null);
    }

    public void setAppChannelId2(String strNewChannelId) {
        setStringValue(APPCHANNELID2, strNewChannelId);
    }


    public String getSoVersion() {
        return getStringValue(SO_VERSION, "");
    }

    /**
     * The key is the name plus "_2", so "libx.so" is read from "libx.so_2"; 0 means no size was
     * stored.
     */
    public long getLibSoSize2(String soName) {
        return getLongValue(soName + "_2", 0L);
    }

    public void setLibSoSize2(String soName, long size) {
        setLongValue(soName + "_2", size);
    }

    public void setSoVersion(String strVer) {
        // Null or empty input is ignored, so this method can't clear a stored version.
        if (strVer == null || strVer.length() == 0)
            return;

        setStringValue(SO_VERSION, strVer);
    }


    public void setInfocPublicData(String strSecName, String strPubData) {
        // Empty or null section names or data are dropped, so an existing entry under "ifcpds_"
        // plus the name is never blanked here.
        if (strSecName == null || strSecName.equals("") || strPubData == null || strPubData.equals(""))
            return;

        setStringValue(INFOC_PUB_DATA_SEC_PREFIX + strSecName, strPubData);
    }

    public String getInfocPublicData(String strSecName) {
        // An unknown section yields an empty string rather than null.
        return getStringValue(INFOC_PUB_DATA_SEC_PREFIX + strSecName, "");
    }

    public String getStringValue(String key, String defValue) {
        return getSharedPreference().getString(key, defValue);
    }


    /**
     * Shared by every String setter; putString with null removes the key, so a null channel id
     * makes later reads return the default again.
     */
    public void setStringValue(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString(key, value);
        SharePreferenceUtil.applyToEditor(editor);
    }

    public boolean getBooleanValue(String key, boolean defValue) {
        return getSharedPreference().getBoolean(key, defValue);
    }

    public void setBooleanValue(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean(key, value);
        SharePreferenceUtil.applyToEditor(editor);
    }
}
