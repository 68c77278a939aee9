/*
 * Answers the reporting base class's questions about environment, storage and device for this app.
 * Stored values are read and written through the ServiceConfigManager instance for the application
 * context. These include report times, version code, named public-data sections and several flags.
 * Device and utility questions go to Commons, DimenUtils, Md5Util and the library-loading helpers,
 * and several hooks return fixed values: false, 0 or an empty string. isTodayFirstReport is the
 * one method here that both reads and updates stored state to produce its answer.
 */
package com.cm.depends;

import android.app.Application;
import android.content.Context;

import com.alterel.configmanager.ServiceConfigManager;
import com.cm.kinfoc.base.InfocCommonBase;
import com.ixvatra.security.MoSecurityApplication;
import com.draravel.fm.pro.R;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

public class CMInfocCommon extends InfocCommonBase {
	/**
	 * Always tells the base class this is the service process, whichever process actually runs the
	 * code.
	 */
	@Override
	public boolean isServiceProcess() {
		return true;
	}
	
	@Override
	public Application getApplication() {
		return MoSecurityApplication.getInstance();
	}
	
	/**
	 * Paired with setSSLException; both go through the same ServiceConfigManager instance for the
	 * application context.
	 */
	@Override
	public boolean getSSLException() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getSSLException();
	}

	@Override
	public void setSSLException(boolean bException) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx)
			.setSSLException(bException);
	}
	
	@Override
	public long getLastBatchReportTime() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getLastBatchReportTime();
	}

	@Override
	public void setLastBatchReportTime(long time) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx)
			.setLastBatchReportTime(time);
	}

	/**
	 * The directory comes from FileUtils for the application context, not straight from
	 * Context.getFilesDir.
	 */
	@Override
	public File getFilesDir() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return FileUtils.getFilesDir(ctx);
	}

	@Override
	public String getFileMD5(File file) {
		return Md5Util.getFileMD5(file);
	}
	
	@Override
	public String getStreamMD5(InputStream in) {
		return Md5Util.getStreamMD5(in);
	}

	@Override
	public boolean doLoad(boolean retry) {
		return KcmutilSoLoader.doLoad(retry);
	}

	/**
	 * getLibName, getOwnCopySoPath and getSystemCopySoPath all name kcmutil. If the library name
	 * changes, all three must change together, along with what KcmutilSoLoader loads.
	 */
	@Override
	public String getLibName() {
		return "kcmutil";
	}

	@Override
	public String getOwnCopySoPath() {
		return new LibLoadUtils("kcmutil").GetOwnCopySoPath();
	}

	@Override
	public String getSystemCopySoPath() {
		return new LibLoadUtils("kcmutil").GetSystemCopySoPath();
	}

	@Override
	public boolean isAllowedReportInfo() {		
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).isAllowedReportInfo();
	}

	@Override
	public long getFirstInstallTime() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getFirstInstallTime();
	}

	@Override
	public void setInfocPublicData(String secName, String infocPublicData) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx).setInfocPublicData(secName, infocPublicData);
	}

	@Override
	public String getInfocPublicData(String secName) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getInfocPublicData(secName);
	}

	/**
	 * The value stored through setVersionCode comes back from this method, while getVersionCode
	 * itself reports 0.
	 */
	@Override
	public int getVersionCodeOld() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getVersionCode();
	}

	@Override
	public int getVersionCode() {
		return 0;
	}

	@Override
	public void setVersionCode(int versionCode) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx).setVersionCode(versionCode);
	}

	/**
	 * Last report times are stored separately under each actName.
	 */
	@Override
	public long getLastReportActiveTime(String actName) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getLastReportActiveTime(actName);
	}

	@Override
	public void setLastReportActiveTime(String actName, long time) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx).setLastReportActiveTime(actName, time);
	}


	/**
	 * A batch report request does nothing here.
	 */
	@Override
	public void ipcRequestBatchReport() {}

	@Override
	public boolean checkInfocFile() {
		return false;
	}
	
	/**
	 * Paired with getSoFailedCrashReported; both use the same manager instance.
	 */
	@Override
	public void setSoFailedCrashReported(boolean bReported) {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		ServiceConfigManager.getInstanse(ctx).setSoFailedCrashReported(bReported);
	}
	
	@Override
	public boolean getSoFailedCrashReported() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return ServiceConfigManager.getInstanse(ctx).getSoFailedCrashReported();
	}
	@Override
	public boolean isDebug(){
	    return false;
	}	
	
	/**
	 * The random overloads pass straight to Commons, so their ranges are whatever Commons defines.
	 */
	@Override
	public double random() {
		return Commons.random();
	}
	
	@Override
	public int getCampaignTrackingTimeSeconds() {
		return Commons.getCampaignTrackingTimeSeconds();
	}
	
	@Override
	public boolean beInstalledInSystem(Context context) {
		return Commons.beInstalledInSystem(context);
	}
	
	@Override
	public int getCompeteProductMask(Context ctx) {
		return Commons.getCompeteProductMask(ctx);
	}
	
	@Override
	public int getDataVersionInt() {
		return Commons.getDataVersionInt();
	}
	
	@Override
	public String getCMIDString() {
		return Commons.getCMIDString();
	}
	
	@Override
	public boolean isGPAvailable() {
		Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
		return Commons.isGPAvailable(ctx);
	}
	
	@Override
	public boolean hasShortcut(String shortcutLabel, String shortcutIntent) {
        return false;
	}
	
	/**
	 * Read from the app_name string resource, so the result follows the device's current locale.
	 */
	@Override
	public String getApplicationName() {
		return MoSecurityApplication.getInstance().getApplicationContext()
				.getString(R.string.app_name);
	}
	
	@Override
	public String getChannelId2String() {
		return Commons.getChannelId2String();
	}
	
	@Override
	public String getChannelIdString() {
		return "";
	}
	@Override
	public boolean dump(String text, File file,boolean bFlag) {
		return false;
	}
	@Override
	public int random(int max) {
		return Commons.random(max);
	}
	@Override
	public int random(int min, int max) {
		return Commons.random(min, max);
	}
	@Override
	public boolean isMobileRoot() {
	    return false;
	}
	@Override
	public String getAndroidID(){
		return Commons.GetAndroidID();
	}
	@Override
	public String brand(){
	    return "";
	}
	@Override
    public String model(){
        return "";
   }
	@Override
	public int getSDKLevel(){
		return Commons.GetSDKLevel();
	}

	@Override
	public int getProductId() {
	    return 0;
	}

	@Override
	public String SERIAL() {
	    return "";
	}
	@Override
	public String getCurrentLauncherName(boolean bFlag)
	{
	    return "";
	}
	@Override
	public boolean isSupportedLauncher(String launcherName){
	    return false;
	}
	@Override
	public String acquireMainActivityClassPath()
	{
	    return "";
	}
	/**
	 * Returns the resource id of an XML file, not its parsed content.
	 */
	@Override
    public int getActType(){
       return R.xml.act_type;
    }
	
	/**
	 * Compares year, month and day of month in the default time zone. A time stored just before
	 * local midnight therefore counts as yesterday once midnight passes. A stored 0 maps to the
	 * first day of 1970, so it counts as not today on any current clock.
	 */
	private static boolean isToday(long sdate){
	    boolean b = false;
	    Date time = new Date(sdate);
	    Date today = new Date();
	    if (time != null) { 
	        if((time.getYear()==today.getYear())&&(time.getMonth()==today.getMonth())&&
	                (time.getDate()==today.getDate())){
		   b = true;
	       }
	    }
	    return b;
	}
	
    /**
     * True on the first call of each local calendar day and false on later calls that day. A true
     * answer stores the current time under isTodayFirstReport__, and that stored time makes the
     * next call the same day return false. Example: stored time yesterday 23:50, call today at
     * 08:00: the dates differ, so 08:00 is stored and true is returned. A call at 09:00 then finds
     * the same date and returns false.
     */
    @Override
    public boolean isTodayFirstReport() {
        boolean isFirst;
        Context ctx = MoSecurityApplication.getInstance().getApplicationContext();
        long time = ServiceConfigManager.getInstanse(ctx)
        		.getLongValue("isTodayFirstReport__",0);
        isFirst = !isToday(time);
        if(isFirst) {
        	ServiceConfigManager.getInstanse(ctx)
        			.setLongValue("isTodayFirstReport__",System.currentTimeMillis());
        }
        return isFirst;
    }
    
    /**
     * The diagonal in inches and the window width and height all come from DimenUtils, in the
     * units it uses.
     */
    @Override
	public double getDiagonalInch() {
		return DimenUtils.getDiagonalInch();
	}

	@Override
	public int getWindowWidth() {
		return DimenUtils.getWindowWidth();
	}

	@Override
	public int getWindowHeight() {
		return DimenUtils.getWindowHeight();
	}

}
