/*
 * Holds the crash key and builds the upload endpoints from one fixed base. It can also rewrite any
 * service url so that it goes through a replacement server named by a system property.
 */
package com.conflit.check;

/**
 * This product's settings for the crash report server: its key and where dumps are posted.
 */
public class ConflictCommons {
    private static final String CRASH_KEY = "fmpro";
    private static final String DUMP_URL_HEADER = "http://dump.example/dump/publicnet/";

    /**
     * Names a server that stands in for the services this app talks to, e.g. http://127.0.0.1:8990.
     */
    public static final String REPLACEMENT_SERVER = "replacement.server";

    public static String getCrashKey() {
        return CRASH_KEY;
    }

    public static String getPostCrashLogUrl() {
        return DUMP_URL_HEADER + "postcrashlog.php";
    }

    public static String getPostMiniDumpUrl() {
        return DUMP_URL_HEADER + "postminidump.php";
    }

    public static String getPostANRDumpUrl() {
        return DUMP_URL_HEADER + "postanrdump.php";
    }

    /**
     * The address to send a request for url to. Unless the system property replacement.server is
     * set, that is url itself; otherwise scheme://host[:port]/path?query goes to
     * ${replacement.server}/host/path?query. A url already on that server is kept.
     */
    public static String getServiceUrl(String url) {
        String server = System.getProperty(REPLACEMENT_SERVER);
        // A missing or empty property, or a null url, returns url unchanged.
        if (server == null || server.length() == 0 || url == null)
            return url;
        // One trailing slash is removed, so the joined address has a single '/' after the server.
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        int start = url.indexOf("://");
        // A url without "://", or one that already points at the server, is returned as it is, so
        // rewriting twice changes nothing.
        if (start < 0 || url.startsWith(server + "/"))
            return url;
        start += 3;
        int end = start;
        // The authority runs from just after "://" up to the first '/' or '?'.
        while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?')
            end++;
        String host = url.substring(start, end);
        if (host.indexOf('@') >= 0)
            host = host.substring(host.lastIndexOf('@') + 1);
        if (host.indexOf(':') >= 0)
            host = host.substring(0, host.indexOf(':'));
        String rest = url.substring(end);
        if (!rest.startsWith("/"))
            rest = "/" + rest;
        return server + "/" + host + rest;
    }
}
