/*
 * Screen size helpers based on display metrics fetched once from the application resources when
 * the class initialises.
 */
package com.cm.depends;

import android.util.DisplayMetrics;

import com.ixvatra.security.MoSecurityApplication;

public class DimenUtils {

	private static DisplayMetrics mMetrics = MoSecurityApplication.getInstance().getResources().getDisplayMetrics();

    public static double getDiagonalInch (){
        
        int width = mMetrics.widthPixels;

        int height = mMetrics.heightPixels;

        int densityDPI = mMetrics.densityDpi;
        
        // For example, 1080 x 1920 at 480 dpi gives sqrt(1166400 + 3686400) = 2202.9 px, and
        // 2202.9 / 480 is about 4.59 inches.
        return Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) / densityDPI;
    }
    
    public static int getWindowWidth() {
        return mMetrics.widthPixels;
    }
    
    public static int getWindowHeight() {
        return mMetrics.heightPixels;
    }   
}
