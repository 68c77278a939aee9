/*
 * Defines numeric main types and per-type subtypes for exception reports, plus a report entry
 * point taking both numbers and a description.
 */
package com.alterel.exception;

public class ExceptionReporter {
    public static final int TYPE_SDCARD_MONITOR = 1;

    /**
     * Subtype numbers are scoped to their main type, so 1 recurs under both SD-card and SQLite
     * types.
     */
    public static final int SUB_TYPE_SDMON_BLOCK = 1;
    public static final int SUB_TYPE_SDMON_NULLFILE = 2;

    public static final int TYPE_SQLITE_CHECK = 2;
    public static final int TYPE_SQLITE_SUB_TASK_DAO = 1;
    public static final int TYPE_SQLITE_SUB_DETECT = 0;

    public static final int TYPE_NON_MARKET_ALLOW = 3;

    // Reporting is disabled; this is a no-op.
    public static final void report(int nMainType, int nSubType, String strExtraDesc) {
    }
}
