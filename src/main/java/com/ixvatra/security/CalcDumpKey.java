/*
 * Turns a throwable and its causes into a short decimal key that stays stable across messages and
 * line numbers.
 */
package com.ixvatra.security;

import java.util.zip.CRC32;

/**
 * The dump key names a crash signature: the same crash gives the same key on every device and
 * build, so the server can group reports and answer with a known solution.
 */
public class CalcDumpKey {
    /**
     * Only the top ten frames of each link count, so deep recursion or changing lower frames leave
     * the key the same.
     */
    private static final int MAX_FRAMES = 10;

    /**
     * Unsigned CRC32, in decimal, over each link of the cause chain: its class and its top frames
     * as class.method. Messages and line numbers change between crashes and builds, so they are
     * left out.
     */
    public static String getDumpKey2(Throwable ex) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = ex; c != null; c = c.getCause()) {
            sb.append(c.getClass().getName()).append('\n');
            StackTraceElement[] frames = c.getStackTrace();
            for (int i = 0; i < frames.length && i < MAX_FRAMES; i++) {
                sb.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName()).append('\n');
            }
        }
        CRC32 crc = new CRC32();
        crc.update(sb.toString().getBytes());
        // getValue lies in 0 to 2^32-1, so the key is never negative and has at most ten digits.
        return Long.toString(crc.getValue());
    }
}
