/*
 * Application subclass that stores itself in a static field at construction. In onCreate it
 * records the process name and start time, installs the infoc common and server-controller
 * implementations, and registers the crash handler. Activities are tracked in a list guarded by
 * its own monitor. This lets finishApp close them all and GetForegroundActName report the latest
 * one, and removing the last one asks the runtime, via reflection, to trim memory. A main-thread
 * Handler is created lazily on first request.
 */
package com.ixvatra.security;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.cm.depends.CMInfocCommon;
import com.cm.depends.CMInfocServerController;
import com.cm.kinfoc.base.InfocCommonBase;
import com.cm.kinfoc.base.InfocServerControllerBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MoSecurityApplication extends Application {
    private final static String TAG = "MoSecurityApplication";
    private long mTimeStartApp = 0;
    private String mProcName = "";
    private ArrayList<Activity> activities = new ArrayList<Activity>();
    /**
     * Set in the constructor rather than onCreate, so getInstance() works as soon as the object
     * exists.
     */
    private static MoSecurityApplication theApp = null;
    private Handler mHandler = null;

    public static MoSecurityApplication getInstance() {
        return theApp;
    }

    public MoSecurityApplication() {
        theApp = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // readProcessName may call getApplicationInfo(), which needs the base context attached, so
        // it runs after super.onCreate().
        mProcName = readProcessName();
        // Wall-clock milliseconds; GetAppStartTime returns 0 until this runs.
        mTimeStartApp = System.currentTimeMillis();
        InfocCommonBase.setInstance(new CMInfocCommon());
        InfocServerControllerBase.setInfocServerControllerInstance(new CMInfocServerController());
        MyCrashHandler.getInstance().register(this);

    }

    public void onTerminate() {
        super.onTerminate();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Synchronized so that concurrent first calls create only one Handler; binding it to the main
     * looper makes posted work run on the UI thread.
     */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(getMainLooper());
        }
        return mHandler;
    }

    public File getExternalFilesRootDir() {
        File root = null;
        try {
            // A NullPointerException here is swallowed and null returned, the same result as when
            // no external storage is available.
            root = super.getExternalFilesDir(null);
        } catch (NullPointerException ex) {
        }
        return root;
    }

    // 将用来记录有多少个activity，当执行finishApp() 方法时候，
    // 会都finish一遍（通过这个activities集合来判断有多少个）
    public void addActivity(Activity act) {
        synchronized (activities) {
            // Duplicates are ignored, so each activity is listed once and a single remove() fully
            // drops it.
            if (!activities.contains(act)) {
                activities.add(act);
            }
        }
    }

    public void removeActivity(Activity act) {
        synchronized (activities) {
            activities.remove(act);

            // Runs trimMemory while still holding the list's lock.
            if (activities.size() == 0)
                trimMemory();
        }
    }

    public void trimMemory() {

        try {
            // Reaches framework classes by reflection. Any missing class or method, or any
            // invocation error, is caught and only printed, so this call never throws to callers.
            Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
            Class<?> IApplicationThreadClazz = Class.forName("android.app.IApplicationThread");
            Method currentActivityThreadMethod = activityThreadClazz.getMethod("currentActivityThread");
            Method getApplicationThreadMethod = activityThreadClazz.getMethod("getApplicationThread");
            Method scheduleTrimMemoryMethod = IApplicationThreadClazz.getMethod("scheduleTrimMemory", int.class);
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Object appThread = getApplicationThreadMethod.invoke(activityThread);
            // TRIM_MEMORY_COMPLETE is the ComponentCallbacks2 level inherited by Application.
            scheduleTrimMemoryMethod.invoke(appThread, TRIM_MEMORY_COMPLETE);
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public void finishApp() {//全部的activity关闭
        synchronized (activities) {
            if (!activities.isEmpty()) {
                // Finishes newest first, skipping null entries, then clears the list so that a
                // repeated call does nothing.
                for (int i = activities.size() - 1; i >= 0; i--) {
                    Activity act = activities.get(i);
                    if (act != null)
                        act.finish();
                }
                activities.clear();
            }
        }
    }

    public String GetForegroundActName() {
        synchronized (activities) {
            if (activities.size() == 0)
                return "";
            else {
                // The most recently added activity still listed, which is not necessarily the one
                // on screen.
                Activity act = activities.get(activities.size() - 1);
                return act.getClass().getName();
            }
        }
    }

    public String GetProcName() {
        return mProcName;
    }

    /**
     * The file holds NUL-separated arguments, of which the first is the name. trim() strips
     * padding because it drops every char up to ' '. An empty read or an error falls back to the
     * manifest process name.
     */
    public String readProcessName() {
        File cmdlineFile = new File("/proc/self/cmdline");
        if (cmdlineFile.exists() && !cmdlineFile.isDirectory()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdlineFile)));
                // cmdline holds no newline, so readLine returns the whole content up to end of
                // stream.
                String linetxt = reader.readLine();
                if (!TextUtils.isEmpty(linetxt)) {
                    return linetxt.split("\0")[0].trim();
                } else {
                    return getApplicationInfo().processName;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return getApplicationInfo().processName;
            } finally {
                if (reader != null) {
                    try {
                        // A failed close is only printed, so it never replaces the value already
                        // returned.
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return getApplicationInfo().processName;
        }
    }
    public long GetAppStartTime() {
        return mTimeStartApp;
    }


}
