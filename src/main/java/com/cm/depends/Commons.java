/*
 * Static helpers for the reporting code. They cover random numbers, a persisted random client id,
 * campaign tracking time, package and install-location checks, a channel id, the device id, the
 * SDK level, and closing resources without exceptions. Most helpers take the context from
 * MoSecurityApplication instead of a parameter. getCMIDString and getChannelId2 store their first
 * result in ServiceConfigManager, and getChannelId2 also keeps it in a static field, so later
 * calls return the same value.
 */
package com.cm.depends;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.provider.Settings;
import android.text.TextUtils;

import com.alterel.configmanager.ServiceConfigManager;
import com.ixvatra.security.MoSecurityApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.zip.ZipFile;

public class Commons {

	public static final int ANDROID_VERSION_44 = 19;
	
    /**
     * Seeded with the current time; random() locks on this object so concurrent callers draw from
     * one sequence.
     */
    private static Random mRandObj = new Random(System.currentTimeMillis());

    /**
     * Returns a value in [0.0, 1.0).
     */
    public static double random() {
        synchronized (mRandObj) {
            return mRandObj.nextDouble();
        }
    }

	/**
	 * Campaign tracking time in seconds:
	 * 
	 * -1 if the stored time is -1,
	 * -2 if it is negative,
	 * otherwise the stored time / 1000, capped at Integer.MAX_VALUE
	 * @return
	 */
	public static int getCampaignTrackingTimeSeconds()
	{
		long time = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance().getApplicationContext()).getCampaignTrackingTime();

		if(-1 == time)
			return -1;
		else{
			// Integer division truncates toward zero: 5500 ms gives 5, -3000 gives -3 and returns
			// -2, but -999 gives 0 and returns 0.
			time =  time/1000 ;
			if (time < 0){
				return -2;
			}
			if (time > Integer.MAX_VALUE){
				return Integer.MAX_VALUE;
			}
			return (int)time;
		}
	}
	
	public static boolean beInstalledInSystem(Context context){

		boolean bSystem = false;

		String path = getSourceDir(context, context.getPackageName());

		// True only when the package's public source path starts with "/system/app/"; a lookup
		// failure yields "" and so false.
		if(!TextUtils.isEmpty(path) && path.startsWith("/system/app/")){

			bSystem =true;
		}
		else 
			bSystem =false;

		return bSystem;
	}
	
	/**
	 * 获取 安装包的 source dir
	 * @param context
	 * @param pkgName
	 * @return
	 */
	public static String getSourceDir(Context context, String pkgName){

		String pathName ="";

		if(TextUtils.isEmpty(pkgName))
			return pathName;

		try{

			ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);

			// Stays "" when the package is not found, so callers can test with TextUtils.isEmpty.
			pathName = info.publicSourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pathName;
	}
	
	public static int getCompeteProductMask(Context context)
	{
		return 0;
	}
	
	public static int getDataVersionInt(){
		
		return 0;
	}
	
	/**
	 * 获取CMID String
	 * @return
	 */
    public synchronized static String getCMIDString(){
    	ServiceConfigManager cm = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance().getApplicationContext());
        int cmid = cm.getCMID();

        // A missing or non-positive stored id is replaced with a random one from 1 up to
        // Integer.MAX_VALUE. The loop rejects 0, which the cast gives for draws below about
        // 4.7e-10. The method is synchronized so two callers cannot each create and store a
        // different id.
        if(cmid <= 0){
            int newCmId;
            do{
                newCmId = (int)(random() * Integer.MAX_VALUE);
            }while(newCmId == 0);
            cm.setCMID(newCmId);
            cmid = newCmId;
        }

        return Integer.toString(cmid);
    } 	
	
    /**
     * Checks if Google Play is available on this device.
     * 
     * return true if the Play Store is installed and gsf is installed as a system app
     */
	public static boolean isGPAvailable(final Context context) {
		boolean result = false;
		if (isHasPackage(context, "com.android.vending")) {
			final PackageInfo gsfInfo = getPackageInfo(context,
					"com.google.android.gsf");
			if (gsfInfo != null) {
				// The services framework package must also carry the FLAG_SYSTEM bit; a
				// user-installed copy gives false.
				result = (gsfInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			}
		}
		return result;
	}


	/**
	 * Returns null when the context or name is null or when the lookup throws for any reason.
	 */
	public static PackageInfo getPackageInfo(final Context c,final String packageName) {
		PackageInfo info = null;
		try {
			if (c != null && packageName != null) {
				info = c.getPackageManager().getPackageInfo(packageName,
						PackageManager.GET_GIDS);
			}
		} catch (final Exception e) {

		}
		return info;
	}

	public static boolean isHasPackage(final Context c,final String packageName) {
		boolean result = false;
		// Null arguments give false; otherwise the result stays true unless the package lookup
		// throws.
		if (c != null && packageName != null) {
			result = true;
			try {
				c.getPackageManager().getPackageInfo(packageName,
						PackageManager.GET_GIDS);
			} catch (final Exception e) {
				result = false;
			}
		}
		return result;
	}    

	public static String getChannelId2String() {
	    
		return getChannelId2();
	}
    
	// 渠道号 from asset cn2
	private static String sCH2 = null;
    /**
     * Lookup order: the static field, then the stored config value, then the first line of the
     * asset "cn2", and finally "0". Any non-empty result is kept in sCH2 for the rest of the
     * process.
     */
    public synchronized static String getChannelId2() {
    	if(!TextUtils.isEmpty(sCH2)){
    	    return sCH2;
    	}

    	ServiceConfigManager cm = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance());
    	if(cm != null){
    	    sCH2 = cm.getAppChannelId2();
    	    if(!TextUtils.isEmpty(sCH2)){
    	        return sCH2;
    	    }
    	}
    	
        sCH2 = readAssetsFileLineString("cn2");
        if(!TextUtils.isEmpty(sCH2)){
            // Only a value read from the asset is written to config; the "0" fallback is kept in
            // memory but not stored.
            cm.setAppChannelId2(sCH2);
        } else {
            sCH2 = "0";
        }
        
        return sCH2;
    }
    
    /**
     * Returns the trimmed first line of the asset. It returns null when there is no application
     * context, the file is empty or an IOException occurs.
     */
    private static String readAssetsFileLineString(String filename) {
        String res = null;
        Context context = MoSecurityApplication.getInstance();
        if(context == null){
            return res;
        }
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
    	InputStreamReader reader = null;
    	BufferedReader br = null;            
        try {
            inputStream = assetManager.open(filename);
            if(inputStream != null){
            	reader = new InputStreamReader(inputStream);
            	br = new BufferedReader(reader);                    
                // read first line
                res = br.readLine();
                if(res != null){
                    res = res.trim();
                }
            }
        } catch (IOException e) {  
            System.err.println("Commons.readAssetsFileLineString :" + filename + "错误");  
        } finally {
        	// Closes from the outermost wrapper inward; each close is null-checked, so partly
        	// opened readers are handled.
        	closeSilently(br);
        	closeSilently(reader);
        	closeSilently(inputStream);
        }  

        return res;
    }
    
    
    static Random randomG = null;

    /**
     * The generator is created on first use with a time seed; max must be positive or nextInt
     * throws IllegalArgumentException.
     */
    public static int random(int max)
    {
        if (randomG == null)
        {
            randomG = new Random(System.currentTimeMillis());
        }
        return randomG.nextInt(max);
    }
    
    public static int random(int min, int max)
    {
        if (randomG == null)
        {
            randomG = new Random(System.currentTimeMillis());
        }
        // The range is [min, max): random(3, 7) gives nextInt(4) + 3, which is 3 to 6. max must be
        // greater than min.
        return randomG.nextInt(max - min) + min;
    }
    
	public static String GetAndroidID() {

		// Returns "" if the settings lookup throws.
		String androidID = "";
		try {
			androidID = Settings.System.getString(
					MoSecurityApplication.getInstance().getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return androidID;
	}	
    
	public static int GetSDKLevel()
	{
	        return android.os.Build.VERSION.SDK_INT;
	}
	
	/**
	 * close a InputStream/OutputStream/Reader/Writer...
	 * @param closeable
	 */
	public static void closeSilently(Closeable closeable) {
		// Null is ignored and any exception from close is swallowed; the ZipFile and Cursor
		// overloads below follow the same pattern.
		if ( closeable != null ) {
			try {
				closeable.close();
			} catch(Exception e) {
				//ignore
			}
		}
	}
	
	/**
	 * close a ZipFile
	 * @param zipFile
	 */
	public static void closeSilently(ZipFile zipFile) {
		if ( zipFile != null ) {
			try {
				zipFile.close();
			} catch(Exception e) {
				//ignore
			}
		}
	}
	
	/**
	 * close a cursor
	 * @param cursor
	 */
	public static void closeSilently(final Cursor cursor) {
		if ( cursor != null ) {
			try {
				cursor.close();
			} catch(Exception e) {
				//ignore
			}
		}
	}
}
