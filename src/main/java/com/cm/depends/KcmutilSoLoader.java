/*
 * Guards a one-time native library load with two static flags.
 */
package com.cm.depends;

/**
 * Loads libkcmutil.so once for the process. After a failure only a call with retry set tries again.
 */
public class KcmutilSoLoader {
    private static boolean sLoaded = false;
    private static boolean sTried = false;

    public static synchronized boolean doLoad(boolean retry) {
        // Example: a failed first call sets sTried. After that, doLoad(false) returns false at
        // once, while doLoad(true) attempts the load again.
        if (sLoaded || (sTried && !retry))
            return sLoaded;
        sTried = true;
        LibLoadUtils utils = new LibLoadUtils("kcmutil");
        sLoaded = utils.load();
        utils.close();
        return sLoaded;
    }
}
