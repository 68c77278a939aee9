/*
 * Installs itself as the process-wide default uncaught-exception handler, writes crash and ANR
 * text reports under the app's file save path, and sends a short crash query plus a dump upload.
 * register runs once: it saves the previous handler, fills the static version, flag and channel
 * fields, and starts an ANR watcher that records about one ANR in twenty. On a crash,
 * uncaughtException gathers optional extra context, has outputCrashLog write the file and set
 * mDumpKey, reports through CheckOnlineSolution in non-debuggable builds, then either kills the
 * process or passes the crash to the saved handler. State lives in static fields shared by every
 * call, and mDumpKey is only meaningful after outputCrashLog has run, so the log must be written
 * before the report is sent.
 */
package com.ixvatra.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;

import com.alterel.configmanager.ServiceConfigManager;
import com.alterel.service.CrashReportService;
import com.alterel.util.Commons;
import com.alterel.util.Database;
import com.alterel.util.DumpUploader;
import com.alterel.watcher.BackgroundThread;
import com.conflit.check.ConflictCommons;
import com.drarivik.cleaner.bean.StorageInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * A lazily created singleton, though register and the handler methods act on whichever instance
 * they are called on while sharing the static fields.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String DEFAULT_CHANNEL_ID = "101";
    private static MyCrashHandler mInstance;
    /**
     * Set by the first register call so that later calls do nothing; it is never reset.
     */
    private static boolean mRegisted = false;

    /**
     * Used both in report file names and in the crash query, and stays empty if register has not
     * run or failed.
     */
    private static String mSysVersion;
    private static String mRealVersion;
    private static String mAndroidId = null;
    /**
     * Copied from ApplicationInfo.flags in register; while it is 0, isDebug returns false and
     * reports are sent.
     */
    private static int mAppFlags = 0;

    /**
     * Holds the key of the most recent crash log: computed from the throwable in outputCrashLog,
     * "1000" if that computation throws, or the native-crash marker while nativeCrashedHandler
     * runs.
     */
    private static String mDumpKey = "0";

    /**
     * Captured in register before this handler replaces it, so uncaughtException can chain to it.
     */
    private static Thread.UncaughtExceptionHandler mOldHandler;

    /**
     * dump path
     */
    private static boolean mInitLogPath = false;
    /**
     * Filled on the first getLogPath call and reused afterwards.
     */
    private static String mLogPath = null;

    /**
     * Set to the default synchronously in register, then replaced by the background lookup; empty
     * if that lookup throws.
     */
    private static String mChannelId = null;
    /**
     * Null until the first getCommonsInfo call, then cached, including the "-1" failure value.
     */
    private static String mSqliteVer = null;

    public static String getMiniDumpPath() {
        return Commons.getFileSavePath() + "minidump/";
    }
    
    public static String getANRPath() {
        return Commons.getFileSavePath() + "anr/";
    }

    /**
     * In trimming mode clearCrashLogs keeps this many files; since trimming runs before each new
     * file is written, a folder can hold one more afterwards.
     */
    private static final int MAX_CRASH_LOG_COUNT = 3;

    /**
     * Builds the crash folder path once and caches it in the static fields.
     */
    public String getLogPath() {
        if (!mInitLogPath) {
            mLogPath = Commons.getFileSavePath() + "dump/";
            mInitLogPath = true;
        }

        return mLogPath;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MyCrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new MyCrashHandler();
        }

        return (mInstance);
    }

    /**
     * The thread is null here, so uncaughtException never calls the old handler. finishApp runs
     * only after logging and reporting are done. The crash is logged and reported under the
     * marker key 9999, which is cleared afterwards.
     */
    public synchronized void nativeCrashedHandler() {
        mDumpKey = "9999";
        this.uncaughtException(null, new RuntimeException(
                "the native function crashed here"));
        mDumpKey = "0";
        MoSecurityApplication.getInstance().finishApp();
    }

    /**
     * Writes a crash file for a throwable the caller caught, without attachment, and in
     * non-debuggable builds sends the query with the key that write produced; it neither chains to
     * the old handler nor ends the process.
     */
    public void doCaughtException(Throwable ex) {
        outputCrashLog(ex, null);
        
        if (!isDebug()) {
            CheckOnlineSolution();
        } 

    }

    /**
     * Only the first call has any effect; the ANR watcher is started even when the version and
     * handler setup throws.
     */
    public void register(Context ctx) {
        if (!mRegisted) {
            mRegisted = true;
            mRealVersion = "";
            mSysVersion = "";
            mAppFlags = 0;

            try {
                // The default is set before posting so that a report written before the background
                // task finishes still carries a channel value.
                mChannelId = DEFAULT_CHANNEL_ID;
                BackgroundThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mChannelId = Commons.getChannelIdString();
                            // Shares the try with the channel lookup, so if that lookup throws,
                            // the Android ID is fetched later by getCommonsInfo or
                            // CheckOnlineSolution instead.
                            initAndroidID();
                        }
                        catch(Exception e) {
                            mChannelId = "";
                        }
                    }
                });
                
                // Read before the replacement; reversing these two lines would save this handler
                // as the old one and make chaining call itself.
                mOldHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(this);
                mSysVersion = Env.getVersionName(ctx);
                mRealVersion = Env.getRealVersionNameAndCode();
                ApplicationInfo ai = ctx.getApplicationInfo();
                if (ai != null) {
                    mAppFlags = ai.flags;
                }
            } catch (Exception e) {
                mRealVersion = "";
                mSysVersion = "";
                mChannelId = "";
            }
                
            ANRChecker.getIns().start(new ANRChecker.ANRListener() {
                
                @Override
                public void onAppAnr(String anr) {
                    // nextInt(100) returns 0 to 99 and only 0 to 4 pass, so about 5 in 100
                    // reported ANRs are written to disk.
                    if ((new Random()).nextInt(100) < 5) {
                        OutPutANRInfo(anr);
                    }
                }
            });
            
        }

    }
    
    /**
     * Copies line by line, so every line ends with "\n" whatever the source used; an IOException
     * stops the copy silently, and neither stream is closed here, which the caller does.
     */
    private void CopyFileContent(InputStream in, FileWriter fw) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        try {
            for (String line = reader.readLine(); line != null; line = reader
                    .readLine()) {
                fw.write(line + "\n");
            }
        } catch (IOException e) {

        }

    }
    
    /**
     * Copies the system ANR trace file into the anr folder behind the common device header; if
     * that file is over 5 * 1024 * 1024 = 5242880 bytes and writable, it is recreated empty with
     * mode 666 instead of being copied.
     */
    public void ReportTraces() {
        try {
            
            // Keeps at most the three highest-named existing anr_ files before adding one more.
            clearCrashLogs(false, getCrashLogs(getANRPath(), "anr_"));
            
            // The fixed-width digit stamp makes names of the same version sort by time, which the
            // name-ordered trimming in clearCrashLogs depends on.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String s = df.format(new Date()); //Time add to file path

            File f = new File(getANRPath()); // check path exists
            if (f != null) {
                if (!f.exists()) {
                    // mkdir creates only the last folder, so the file save path itself must
                    // already exist or the FileWriter below throws and the catch swallows it.
                    f.mkdir();
                }
            }
            
            File fTrace = new File("/data/anr/traces.txt");
            if (fTrace != null) {
                if (fTrace.exists() && fTrace.canRead() && fTrace.isFile()) {
                    if (fTrace.length() > (5 * 1024 * 1024)) {
                        if (fTrace.canWrite()) {
                            fTrace.delete();
                            
                            fTrace.createNewFile();
                            
                            Runtime.getRuntime().exec("chmod 666 " + fTrace.getAbsolutePath());
                        }
                    } else {
                        File f1 = new File(getANRPath() + "anr_" + mSysVersion + "_" + s + ".txt");
                        if (f1 != null) {
                            FileWriter fw = new FileWriter(f1);
                            if (fw != null) {
                                String dump = getCommonsInfo();
                                dump += "\n\n";

                                fw.write(dump);

                                InputStream in = new FileInputStream(fTrace);
                                CopyFileContent(in, fw);
                                in.close();

                                fw.close();
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the ANR text handed over by the watcher behind the common header, trimming old anr_
     * files first the same way ReportTraces does.
     */
    private void OutPutANRInfo(String anr) {
        try {

            clearCrashLogs(false, getCrashLogs(getANRPath(), "anr_"));
            
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String s = df.format(new Date()); //Time add to file path

            File f = new File(getANRPath()); // check path exists
            if (f != null) {
                if (!f.exists()) {
                    f.mkdir();
                }
            }

            File f1 = new File(getANRPath() + "anr_" + mSysVersion + "_" + s + ".txt");

            if (f1 != null) {
                FileWriter fw = new FileWriter(f1);
                if (fw != null) {
                    String dump = getCommonsInfo();
                    dump += "\n\n";

                    dump += anr;
                    fw.write(dump);

                    fw.close();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * With all true every given file is deleted; otherwise, when there are more than
     * MAX_CRASH_LOG_COUNT, the lowest names are deleted, e.g. five files give deleteCount 2 and
     * the two lowest names go. A null array does nothing.
     */
    public void clearCrashLogs(boolean all, File[] crashLogs) {

        if (crashLogs == null) {
            return;
        }

        if (all) {
            for (int i = 0; i < crashLogs.length; i++) {
                crashLogs[i].delete();
            }

            return;
        }

        if (crashLogs.length > MAX_CRASH_LOG_COUNT) {
            // Sorting ascending here overrides the descending order getCrashLogs returns, so the
            // front of the array holds the oldest names.
            Arrays.sort(crashLogs, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return (lhs.getName().compareTo(rhs.getName()));
                }
            });

            int deleteCount = crashLogs.length - MAX_CRASH_LOG_COUNT;
            for (int i = 0; i < deleteCount; i++) {
                crashLogs[i].delete();
            }
        }
    }
    
    /**
     * Returns "totalPss/dalvikPss/nativePss/otherPss/maxMemory/otherStats", with otherStats as
     * comma-separated numbers read from a hidden field by reflection; if that field cannot be
     * read, the last segment is empty.
     */
    public static String GetMemoryInfoString() {
        Debug.MemoryInfo meminfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(meminfo);

        StringBuffer sb = new StringBuffer(128);
        try {
            // Infomation in MemoryInfo.otherStats.
            java.lang.reflect.Field fidOtherStats = meminfo.getClass().getDeclaredField("otherStats");
            fidOtherStats.setAccessible(true);
            int[] otherStats = (int[]) fidOtherStats.get(meminfo);
            if (otherStats != null && otherStats.length > 0) {
                for (int i = 0; i < otherStats.length; ++i) {
                    sb.append(otherStats[i]);
                    if (i < otherStats.length - 1) {
                        sb.append(',');
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return meminfo.getTotalPss() + "/" + meminfo.dalvikPss + "/"
                + meminfo.nativePss + "/" + meminfo.otherPss + "/"
                + Runtime.getRuntime().maxMemory() + "/" + sb.toString();
    }
    
    /**
     * Returns the entry count of /proc/self/fd, 0 if it does not exist, -2 if it is not a
     * directory, and -1 if anything throws, such as listFiles returning null.
     */
    private static int GetNativeFdCnt() {
        int n = -1;
        try {
            File fdDir = new File("/proc/self/fd");
            if (fdDir.exists()) {
                if (fdDir.isDirectory()) {
                    File[] fds = fdDir.listFiles();
                    n = fds.length;
                }
                else {
                    n = -2;
                }
            }
            else {
                n = 0;
            }
        }
        catch(Exception e) {
            
        }
        return n;
    }
    
    /**
     * Fetches the ID only while it is null; a failure stores "" which is non-null, so the lookup
     * is not retried.
     */
    private void initAndroidID() {
        try {
            if (mAndroidId == null)
                mAndroidId = Commons.GetAndroidID();
        } catch (Exception e) {
            mAndroidId = "";
        }
    }

    /**
     * 获取sqlite的版本号
     */
    private void initSqliteVer() {
        // Catching Throwable means errors from the database library, not only exceptions, also
        // yield "-1".
        if (mSqliteVer == null) 
        	try {
        		mSqliteVer = Database.version();
            } catch (Throwable e) {
            	mSqliteVer = "-1";
            }
        
    }

    /**
     * Builds the key=value header shared by crash and ANR files; system properties that are unset
     * read as "unknown", and the last line has no trailing newline, so callers append "\n\n".
     */
    private String getCommonsInfo() {
        String dump = "";
        
        boolean root = false;

        StorageInfo storageInfo = Commons.getDeviceStorageInfo();
        
        String strStorageInfo = "";
        if (storageInfo != null) {
            // Written as free/total, and left empty when the storage lookup returns null.
            strStorageInfo = storageInfo.freeSize + "/" + storageInfo.allSize;
        }
        
        initAndroidID();

        // 初始化sqlite版本号
        initSqliteVer();

        dump = "-----infromation----\n";
        dump += "me=" + mSysVersion + "\n";
        dump += "codeme=" + mRealVersion + "\n";

        dump += "appflags=" + String.valueOf(mAppFlags) + "\n";
        dump += "debug=" + String.valueOf((mAppFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) + "\n";

        dump += "imei=" + mAndroidId + "\n";
        dump += "aid=" + mAndroidId + "\n";
        // SystemProperties is a hidden platform class, so these calls compile only against a
        // platform SDK that exposes it.
        dump += "board=" + android.os.SystemProperties.get("ro.product.board", "unknown") + "\n";
        dump += "bootloader=" + android.os.SystemProperties.get("ro.bootloader", "unknown") + "\n";
        dump += "brand=" + android.os.SystemProperties.get("ro.product.brand", "unknown") + "\n";
        dump += "cpu_abi=" + android.os.SystemProperties.get("ro.product.cpu.abi", "unknown") + "\n";
        dump += "cpu_abi2=" + android.os.SystemProperties.get("ro.product.cpu.abi2", "unknown") + "\n";
        dump += "device=" + android.os.SystemProperties.get("ro.product.device", "unknown") + "\n";
        dump += "display=" + android.os.SystemProperties.get("ro.build.display.id", "unknown") + "\n";
        dump += "fingerprint=" + android.os.SystemProperties.get("ro.build.fingerprint", "unknown") + "\n";
        dump += "hardware=" + android.os.SystemProperties.get("ro.hardware", "unknown") + "\n";
        dump += "host=" + android.os.SystemProperties.get("ro.build.host", "unknown") + "\n";
        dump += "id=" + android.os.SystemProperties.get("ro.build.id", "unknown") + "\n";
        dump += "manufacturer=" + android.os.SystemProperties.get("ro.product.manufacturer", "unknown") + "\n";
        dump += "model=" + android.os.SystemProperties.get("ro.product.model", "unknown") + "\n";
        dump += "product=" + android.os.SystemProperties.get("ro.product.name", "unknown") + "\n";
        dump += "radio=" + android.os.SystemProperties.get("gsm.version.baseband", "unknown") + "\n";
        dump += "tags=" + android.os.SystemProperties.get("ro.build.tags", "unknown") + "\n";
        dump += "type=" + android.os.SystemProperties.get("ro.build.type", "unknown") + "\n";
        dump += "user=" + android.os.SystemProperties.get("ro.build.user", "unknown") + "\n";

        dump += "codename=" + android.os.SystemProperties.get("ro.build.version.codename", "unknown") + "\n";
        dump += "incremental=" + android.os.SystemProperties.get("ro.build.version.incremental", "unknown") + "\n";
        dump += "release=" + android.os.SystemProperties.get("ro.build.version.release", "unknown") + "\n";
        dump += "sdk=" + android.os.SystemProperties.get("ro.build.version.sdk", "unknown") + "\n";

        // Locale现地语言
        dump += "language=" + Locale.getDefault().getLanguage() + "\n";
        dump += "channel=" + mChannelId + "\n";
        dump += "foregact=" + MoSecurityApplication.getInstance().GetForegroundActName() + "\n";
        dump += "meminfo="+GetMemoryInfoString() + "\n";
        dump += "nativefd="+GetNativeFdCnt() + "\n";
        dump += "Root=" + Integer.toString(root?1:0) + "\n";
        dump += "storage=" + strStorageInfo + "\n";
        dump += "procname=" + MoSecurityApplication.getInstance().GetProcName() + "\n";
        dump += "sqlite_ver=" + mSqliteVer;
        return dump;
    }

    /**
     * Runs logcat with the given arguments writing to a temp file in the cache folder, waits for
     * it, and returns the last lines, each prefixed with a tab; any failure returns an empty
     * string because nothing is appended until the whole file has been read.
     */
    private String readLogcatImpl(String param) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> logs = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            final Context ctx = MoSecurityApplication.getInstance();
            File CacheDir = ctx.getCacheDir();
            File logFile = new File(CacheDir, LOGCAT_TMP_FILE);
            // Deleting the stale file first means a failed logcat run makes the FileReader throw
            // rather than return old output.
            if (logFile.exists()) {
                logFile.delete();
            }
            Process ps = null;
            try{
                ps = Runtime.getRuntime().exec("logcat " + param + " -f " + logFile.getAbsolutePath());
                ps.waitFor();
                ps.destroy();
            }catch(IOException e){}
            reader = new BufferedReader(new FileReader(logFile));
            
            for (;;) {
                String line = reader.readLine();
                if (line == null)
                    break;
                // The oldest line is dropped once more than 300 are held, so at most 301 of the
                // newest lines are kept.
                if (logs.size() > 300) {
                    logs.remove(0);
                }
                logs.add(line);
            }
            reader.close();
            logFile.delete();
            for (String str : logs) {
                sb.append("\t" + str + "\n");
            }
        } catch(Throwable e) {}

        return sb.toString();
    }
    
    private static final String LOGCAT_TMP_FILE = "logcat_txt.temp";
    
    /**
     * "-d" dumps and exits, and "-t 600" limits each buffer to its last 600 lines before
     * readLogcatImpl trims further.
     */
    private String ReadLogCat() {
        String mainLog = readLogcatImpl("-d -v threadtime -b main -t 600");
        String sysLog = readLogcatImpl("-d -v threadtime -b system -t 600");
        
        return "****** MAIN LOG ******\n" + mainLog + "\n\n"
                + "****** SYSTEM LOG ******" + sysLog;
    }

    /**
     * Writes the crash file and returns a parallel text: both hold the header, message and stack
     * traces, but the dumpkey section goes only to the file, and the returned text is empty if
     * anything throws before the header is built.
     */
    private String outputCrashLog(Throwable ex, String attachMsg) {
        String dump = "";

        try {
            // Trims old crash_ files before writing, and calls getLogPath so the folder path is
            // cached.
            clearCrashLogs(false, getCrashLogs(getInstance().getLogPath(), "crash_"));

            try {
                // If computing the key throws, "1000" is used instead. A native crash keeps the
                // marker key that nativeCrashedHandler set.
                if (!"9999".equals(mDumpKey))
                    mDumpKey = CalcDumpKey.getDumpKey2(ex);
            } catch (Exception e) {
                mDumpKey = "1000";
            }

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String s = df.format(new Date()); //Time add to file path

            File f = new File(getLogPath()); // check path exists
            if (f != null) {
                if (!f.exists()) {
                    f.mkdir();
                }
            }
            File f1 = new File(getLogPath() + "crash_" + mSysVersion + "_" + s + ".txt");
            if (f1 != null) {
                FileWriter fw = new FileWriter(f1);
                if (fw != null) {
                    dump = getCommonsInfo();
                    dump += "\n\n"; 
                    dump += "----exception localized message----\n";
                    s = ex.getLocalizedMessage();
                    if (s != null) {
                        dump += s;
                    }
                    dump += "\n\n";
                    dump += "----exception stack trace----\n";
                    fw.write(dump);

                    PrintWriter pw = new PrintWriter(fw);
                    if (pw != null) {
                        // Each throwable in the cause chain is printed in full, so a cause's
                        // frames appear both inside its parent's trace and again on their own.
                        Throwable c = ex;
                        while (c != null) {
                            c.printStackTrace(pw);

                            ByteArrayOutputStream bous = new ByteArrayOutputStream();
                            PrintWriter pwbyte = new PrintWriter(bous);
                            c.printStackTrace(pwbyte);
                            pwbyte.flush();

                            // The bytes are decoded with the platform default charset, which
                            // matches how the PrintWriter encoded them.
                            String stackStr = new String(bous.toByteArray());

                            dump += stackStr;
                            dump += "\n"; 
                            c = c.getCause();
                        }
                        
                        fw.write("-----dumpkey----");
                        fw.write("\ndumpkey=" + mDumpKey + "\n\n");
                        
                        if (!TextUtils.isEmpty(attachMsg)) {
                            String attachInfo = "\n\n----attachinfo----\n";
                            attachInfo += attachMsg;
                            dump += attachInfo;
                            fw.write(attachInfo);
                        }

                        // Closing the PrintWriter also closes the FileWriter it wraps; the later
                        // fw.close on an already closed writer does nothing.
                        pw.close();
                    }

                    fw.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dump;
    }

    /**
     * True only when the app's debuggable flag was captured in register.
     */
    public boolean isDebug() {
        return ((mAppFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * Returns files in the folder whose names start with the prefix, newest name first, or null
     * when the folder is missing or nothing matches.
     */
    public File[] getCrashLogs(String dumpFilePath,
                               final String dumpFilePrefix) {
        File dir = new File(dumpFilePath);

        if ((dir != null) && dir.exists()) {
            String[] fnames = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.startsWith(dumpFilePrefix));
                }
            });

            if ((fnames == null) || (fnames.length == 0)) {
                return (null);
            }

            Arrays.sort(fnames, new Comparator<String>() {
                @Override
                public int compare(String str1, String str2) {
                    return (str2.compareTo(str1));
                }
            });

            File[] files = new File[fnames.length];
            for (int i = 0; i < fnames.length; i++) {
                files[i] = new File(Commons
                                            .addSlash(dumpFilePath)
                                            + fnames[i]);
            }

            return (files);
        }

        return (null);
    }

    /**
     * Builds the query with values appended as given, adds a CRC32 checksum, and hands the URL to
     * the report service.
     */
    public void sendCrashInfo(String dumpkey, String productID,
                              String mdlFilename, String mdlVersion, String ProcName,
                              String ProcVer, String uuid, String Channel) {
        String DUMP_KEY_QUERY_URL = "http://dump.example/dump/publicnet/querydumpkey.php";

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(DUMP_KEY_QUERY_URL);
        queryBuilder.append("?ver=1.6&upflag=0&dumpkey=");
        queryBuilder.append(dumpkey);
        queryBuilder.append("&prod_id=");
        queryBuilder.append(productID);
        queryBuilder.append("&mdl_file_name=");
        queryBuilder.append(mdlFilename);
        queryBuilder.append("&mdl_ver=");
        queryBuilder.append(mdlVersion);
        queryBuilder.append("&proc_name=");
        queryBuilder.append(ProcName);
        queryBuilder.append("&proc_ver=");
        queryBuilder.append(ProcVer);
        queryBuilder.append("&uuid=");
        queryBuilder.append(uuid);
        queryBuilder.append("&product_ver=");
        queryBuilder.append(Channel);

        // The checksum is computed over the full query plus a fixed calc suffix, then only the
        // decimal CRC value, an unsigned number from 0 to 4294967295, is appended as calc, so the
        // receiver can recompute it.
        String calc = queryBuilder.toString() + "&calc=examplevendor";
        CRC32 crc = new CRC32();
        crc.update(calc.getBytes());
        String checksum = Long.toString(crc.getValue());

        queryBuilder.append("&calc=");
        queryBuilder.append(checksum);

        CrashReportService.start_Report(queryBuilder.toString());
    }

    /**
     * Passes the package name as the module file name, the SDK level as module version, the
     * Android ID as uuid and the channel as product version.
     */
    public void CheckOnlineSolution() {
        initAndroidID();
        
        try {
            sendCrashInfo(mDumpKey,
                          ConflictCommons.getCrashKey(),
                          Env.getPkgName(MoSecurityApplication.getInstance()),
                          String.valueOf(Build.VERSION.SDK_INT),
                          MoSecurityApplication.getInstance().GetProcName(),
                          mSysVersion,
                          mAndroidId, mChannelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 给自己外抛异常的 方法
     * 
     * @param e 要抛出的异常
     */
    public void throwOne(Throwable e) {
        RuntimeException runtimeException = new RuntimeException(e);
        getInstance().uncaughtException(Thread.currentThread(), runtimeException);
    }

    /**
     * Read by uncaughtException to decide on sending the query, the feedback check, and the final
     * chain-or-kill step; only the two-argument throwOne sets it to false.
     */
    private boolean mReportCrash = true;
    /**
     * 给自己外抛异常的 方法
     * 
     * @param e       要抛出的异常
     * @param continueCrash true线程持续崩溃，false线程不再崩溃
     */
    public synchronized void throwOne(Throwable e, boolean continueCrash) {
        // Reporting is switched off only for this one call. It is set back to true straight away
        // so that later real crashes report again; a crash on another thread meanwhile waits for
        // the handler's lock, so it still reports. With continueCrash false, nothing is sent, no
        // feedback is tried, and neither the old handler nor killMyself runs, so the caller just
        // carries on.
        mReportCrash = continueCrash;
        RuntimeException runtimeException = new RuntimeException(e);
        getInstance().uncaughtException(Thread.currentThread(), runtimeException);
        mReportCrash = true;
        
        if (continueCrash) {
            throw runtimeException;
        }
    }

    /**
     * Synchronized, so crashes on several threads are handled one after another and the shared
     * static state is not interleaved.
     */
    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        ServiceConfigManager sp = ServiceConfigManager.getInstanse(MoSecurityApplication.getInstance());
        // Saved first, before any step that might throw.
        sp.saveRecentCrashTime(System.currentTimeMillis());
        String attachMsg = null;
        try{
        	// For a finalizer crash every thread's stack is attached; otherwise logcat may be
        	// attached, and any failure while gathering leaves attachMsg null.
        	if(ProbeCrash.IsGcFinalizyCrash(ex)){
            		Map<Thread,StackTraceElement[]> mapStackTrace = Thread.getAllStackTraces();
            		attachMsg = "\n";
            		for(Map.Entry<Thread, StackTraceElement[]> m:mapStackTrace.entrySet()){
            			attachMsg += m.getKey().toString() + "\n";
            			for(StackTraceElement e : m.getValue()){
            				attachMsg += "\t" + e.toString() + "\n";
            			}
            		}
        	}else{
        		if(ProbeCrash.ShouldPrintLogcat(ex)){
        			attachMsg = ReadLogCat();
        		}
        	}
        }catch(Throwable t){}
        
        String dump = outputCrashLog(ex, attachMsg);

        // The method has an empty body, so this call has no effect.
        clearData();
        
        if (!isDebug()) {
            // 同时上报
            
            if (mReportCrash) {
                CheckOnlineSolution();
            }
            
            // The dump upload starts in every non-debuggable build, even when mReportCrash is
            // false.
            DumpUploader.getInstance().startUploadDumpFiles();
        }

        boolean isShowFeedbackSuccess = false;
        if (mReportCrash) {
            // A crash with this fixed key skips the feedback check and is treated as a success, so
            // the process is killed instead of chained.
            if (!TextUtils.isEmpty(mDumpKey) && "3992010516".equals(mDumpKey)) {
                isShowFeedbackSuccess = true;
            } else {
                try {
                    isShowFeedbackSuccess = onCrashFeedback(dump);
                } catch (Exception e) {
                    
                }
            }
        }
        if (mReportCrash) {
            if (!isShowFeedbackSuccess) {
                // The old handler is called only with a non-null thread, so the native path
                // through nativeCrashedHandler never chains.
                if (mOldHandler != null && thread != null) {
                    mOldHandler.uncaughtException(thread, ex);
                }
            } else {
                Commons.killMyself();
            }
        }
        
    }
    
    private void clearData(){
    }
    
    /**
     * 1000 * 60 * 10 = 600000 ms, or ten minutes.
     */
    private static final int CRASH_FEEDBACK_INTERVAL = 1000 * 60 * 10;
    
    /**
     * Only decides and records the time: it returns true and stamps the time when the log is
     * non-empty, the package is installed, and at least ten minutes have passed; e.g. a stamp five
     * minutes old gives 300000 < 600000 and returns false.
     */
    private boolean onCrashFeedback(String crashLog) {
        /**
         * 是否弹出崩溃反馈对话框的逻辑。满足以下所有条件的情况下，弹出崩溃反馈对话框：
         * 1.Gmail已安装
         * 2.距上次反馈不少于10分钟
         */
        boolean result = false;
        if (!TextUtils.isEmpty(crashLog) && MoSecurityApplication.getInstance() != null) {
            Context context = MoSecurityApplication.getInstance().getApplicationContext();

            if (context != null && Commons.isHasPackage(context, "com.google.android.gm")) {
                if (ServiceConfigManager.getInstanse(context) != null) {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - ServiceConfigManager.getInstanse(context).getLastCrashFeedbackTime() >= CRASH_FEEDBACK_INTERVAL) {
                        ServiceConfigManager.getInstanse(context).setLastCrashFeedbackTime(currentTime);
                        result = true;
                    }
                      
                }
                
            }
        }
        
        return result;
    }

}
