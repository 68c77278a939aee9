/*
 * getFilesDir retries context.getFilesDir with short pauses until it returns a directory, and
 * addSlash makes a path end with the platform separator.
 */
package com.cm.depends;

import android.content.Context;

import com.ixvatra.security.MoSecurityApplication;

import java.io.File;

public class FileUtils {

	
	/**
	 * 就是 context.getFilesDir 方法,  但，context.getFilesDir 的返回结果，会有null的情况，暂时没找到原因，能规避就规避
	 * @return
	 */
    public static File getFilesDir(Context context) {
    	// A null context falls back to the application instance; if that is null too, the method
    	// returns null.
    	if(context == null) {
    		context = MoSecurityApplication.getInstance();
    	}
    	
    	if(context != null) {
    		File filesDir;
    		int i = 0;
    		// Up to three attempts with 1 * 1000 / 6 = 166 ms sleeps, at most about half a second.
    		// An interrupt only cuts a sleep short, and null is returned if every attempt fails.
    		for(i=0; i<3; ++i) {
    			filesDir = context.getFilesDir();
    			if(filesDir != null) {
    				return filesDir;
    			}
    			
    			try {
					Thread.sleep(1 * 1000 / 6);
				} catch (InterruptedException e) {
				}
    		}
    	}
    	
    	return null;
    }	
    
    public static String addSlash(String strPath){
        
        // Null or empty input gives just the separator. "/data/x" becomes "/data/x/", and a path
        // that already ends with the separator is returned unchanged.
        if(strPath == null || strPath.length() == 0){
            return File.separator;
        }
        
        if(strPath.charAt(strPath.length() - 1) != File.separatorChar){
            strPath += File.separatorChar;
        }
        
        return strPath;
    }
}
