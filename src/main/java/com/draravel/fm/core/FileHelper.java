/*
 * Static file utilities shared across the app. getTaskInfo totals file sizes and counts over a
 * tree, and delete removes a tree child-first while collecting local paths for media-store
 * cleanup. Other helpers send media scan or mount broadcasts, derive a wildcard MIME type for
 * sharing, detect symlinks and resolve a path to an existing file, retrying SMB connections once.
 * The secondary SD card mount point is parsed from the system storage_list resource and cached in
 * EXTERNAL_SD_PATH for the rest of the process.
 */
package com.draravel.fm.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draravel.fm.dialog.AbstractProgressDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IFolderDeletion;
import com.draravel.fm.model.SmbFileWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import jcifs.smb.SmbConstantsExt;
import jcifs.smb.SmbFile;

public class FileHelper {

    /**
     * Holds three states: null means not parsed yet, "" means parsed and no card found, and
     * anything else is the chosen mount point.
     */
    private static String EXTERNAL_SD_PATH = null;

    /**
     * Accumulates across calls, so one instance can total several selections. size counts files
     * only, never folders.
     */
    public static class TaskInfo {
        public long length = 0;
        public int size = 0;
    }

    /**
     * Adds to info rather than resetting it, and stops early when the dialog reports an abort,
     * checked before starting and before each folder. Folders are walked with an explicit stack
     * (addFirst/removeFirst), not recursion. For example, a folder holding files of 10 and 20
     * bytes adds 30 to length and 2 to size.
     */
    public static void getTaskInfo(IFileWrapper file, TaskInfo info, AbstractProgressDialog dialog) {

        if (dialog != null && dialog.isAbort()) {
            return;
        }

        if (file == null) {
            return;
        }

        if (file.isDirectory()) {

            LinkedList<IFileWrapper> dirs = new LinkedList<IFileWrapper>();

            dirs.addFirst(file);

            while (dirs.peek() != null) {

                if (dialog != null && dialog.isAbort()) {
                    return;
                }

                IFileWrapper folder = dirs.removeFirst();

                IFileWrapper[] contents = folder.listFiles();

                // A folder whose listing returns null is skipped silently.
                if (contents != null) {
                    for (IFileWrapper content : contents) {
                        if (content.isDirectory()) {
                            dirs.addFirst(content);
                        } else {
                            long fileLength = content.length();
                            // Unknown length is sticky. With length at 100, a file of unknown
                            // length sets length to UNKNOWN_LENGTH, skips the addition and still
                            // counts in size, and no later file changes the total.
                            if (fileLength == Constants.UNKNOWN_LENGTH) {
                                info.length = Constants.UNKNOWN_LENGTH;
                            }

                            if (info.length != Constants.UNKNOWN_LENGTH) {
                                info.length += fileLength;
                            }

                            info.size++;
                        }
                    }
                }

            }

        } else {
            long fileLength = file.length();
            if (fileLength == Constants.UNKNOWN_LENGTH) {
                info.length = Constants.UNKNOWN_LENGTH;
            }

            if (info.length != Constants.UNKNOWN_LENGTH) {
                info.length += fileLength;
            }
            info.size++;
        }
    }

    /**
     * Returns the result for the top item only, and true for null. Plain files and symlinked
     * folders are deleted directly, so a link is never followed into its target.
     */
    public static boolean delete(IFileWrapper file, List<String> mediaStoreDeletes) {
        if (file == null) {
            return true;
        }

        boolean success;

        if (!file.isDirectory() || isLinkedFile(file)) {
            success = doDeleteFile(file, mediaStoreDeletes);
        } else {

            // the result is that of deleting the top folder itself
            success = false;

            Set<String> visited = new HashSet<String>();

            LinkedList<IFileWrapper> dirs = new LinkedList<IFileWrapper>();

            dirs.addFirst(file);

            // A non-empty folder is pushed back below its children, so children are handled before
            // it is popped again. Trace for top folder A holding file f and empty folder B: pop A,
            // push A then B, delete f; pop B and delete it; pop A, now empty, delete it, and its
            // result becomes success.
            while (dirs.peek() != null) {

                IFileWrapper folder = dirs.removeFirst();

                // A folder that can delete itself does so in one call, and its children are never
                // listed.
                if (folder instanceof IFolderDeletion) {
                    boolean result = ((IFolderDeletion) folder).deleteDir();
                    if (folder == file) {
                        success = result;
                    }
                } else {

                    IFileWrapper[] contents = folder.listFiles();

                    if (contents == null || contents.length == 0) {
                        boolean result = doDeleteFile(folder, mediaStoreDeletes);
                        if (folder == file) {
                            success = result;
                        }
                    } else {

                        String path = folder.getPath();
                        // A folder is expanded at most once. If a child survives, the folder is
                        // non-empty and already visited when popped again, so it is dropped, the
                        // loop ends, and a top folder left behind keeps success false.
                        if (!visited.contains(path)) {
                            visited.add(path);

                            dirs.addFirst(folder);

                            for (IFileWrapper content : contents) {
                                if (content.isDirectory() && !isLinkedFile(content)) {
                                    dirs.addFirst(content);
                                } else {
                                    doDeleteFile(content, mediaStoreDeletes);
                                }
                            }

                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * A failed delete still counts as success when the file no longer exists. Paths of removed
     * local Files are appended to mediaStoreDeletes for the caller to clean up, so the caller must
     * supply the list.
     */
    private static boolean doDeleteFile(IFileWrapper file, List<String> mediaStoreDeletes) {
        if (file == null) {
            return true;
        }
        boolean success = file.delete();

        if (!success) {
            if (!file.exists()) {
                success = true;
            } else {
                success = false;
            }
        }

        if (success && file.getContent() instanceof File) {
            mediaStoreDeletes.add(file.getPath());
        }

        return success;
    }

    public static IFileWrapper toFile(Context ctx, String path) {
        return FileParser.toFile(ctx, path);
    }

    /**
     * These three folders are only located under external storage, never created here.
     */
    public static File getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), ".draravel/fm/cache/");
    }

    public static File getThumbnailsFolder() {
        return new File(Environment.getExternalStorageDirectory(), ".draravel/fm/thumbnails/");
    }

    public static File getExtFolder() {
        return new File(Environment.getExternalStorageDirectory(), ".draravel/fm/");
    }

    /**
     * Scans only files, not directories, and only when neither the file nor any ancestor is
     * hidden.
     */
    public static void sendMediaScanBroadcast(File file, Context context) {
        if (file != null && !file.isDirectory() && needMediaScanBroadcast(file)) {
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));
        }
    }

    /**
     * A path under the secondary card announces that card's root; every other path announces the
     * primary external storage root. Any failure is logged and not rethrown.
     */
    public static void sendMediaMountBroadcast(File file, Context context) {
        try {
            String externalPath = getExternalPath();
            if (externalPath != null && file.getPath().startsWith(externalPath)) {
                // the file lies on the external card, so announce that card as mounted
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + externalPath)));
            } else {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        } catch (Throwable e) {
            Log.e("com.draravel.fm", "Error when send media mount broadcast: " + e.getMessage());
        }
    }

    /**
     * Hidden is tested on the file and on each ancestor up to the root. For example,
     * /sdcard/.cache/a.jpg gives false because .cache starts with a dot.
     */
    private static boolean needMediaScanBroadcast(File file) {
        if (file == null || file.isHidden()) {
            return false;
        }

        File parent = file.getParentFile();
        while (parent != null) {
            if (parent.isHidden()) {
                return false;
            }

            parent = parent.getParentFile();
        }

        return true;
    }

    public static String getSharedMIMEType(IFileWrapper selectedFile) {
        String ext = PropertiesHelper.getFileExtension(selectedFile);
        String mime = PropertiesHelper.getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = "application/*";
        } else {
            mime = mime.substring(0, mime.lastIndexOf("/", mime.length() - 1)) + "/*";
        }

        return mime;
    }

    /**
     * Reads the "home" preference and falls back to the external storage path.
     */
    public static String getHomeDirectory(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("home", Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Only the parent is canonicalized before the file's own name is re-attached, so a symlinked
     * ancestor does not count. Only a final component that is itself a link makes the canonical
     * and absolute paths differ. Non-File content and any exception give false.
     */
    public static boolean isLinkedFile(IFileWrapper target) {
        boolean linked = false;
        Object content = target.getContent();
        if (content instanceof File) {
            File file = (File) content;
            try {
                File canonical;
                if (file.getParent() == null) {
                    canonical = file;
                } else {
                    File canonicalDir = file.getParentFile().getCanonicalFile();
                    canonical = new File(canonicalDir, file.getName());
                }
                if (!canonical.getCanonicalFile().equals(canonical.getAbsoluteFile())) {
                    linked = true;
                }
            } catch (Exception e) {
                // treat as not linked
            }
        }
        return linked;
    }

    /**
     * Turns the cache's "" marker into null, so callers test only for null.
     */
    public static String getExternalPath() {
        String externalPath = parseExternalPath();
        if (externalPath == null || externalPath.length() <= 0) {
            externalPath = null;
        }
        return externalPath;
    }

    /**
     * A prefix test against the card path; a null card path or null path gives false.
     */
    public static boolean externalFile(String path) {
        String extPath = getExternalPath();

        return extPath != null && path != null && path.startsWith(extPath);
    }

    /**
     * Parses at most once. On HONEYCOMB_MR2 or later it walks each storage tag and skips those
     * with no mountPoint, the primary external storage path, non-removable, primary and USB
     * entries. The first remaining mount point that exists as a directory is chosen. Older API
     * levels, a missing resource and parse errors all leave "" cached, so parsing is never
     * retried.
     */
    private static String parseExternalPath() {

        if (EXTERNAL_SD_PATH == null) {

            if (Constants.API_LEVEL >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int resourceID = Resources.getSystem().getIdentifier("storage_list", "xml", "android");

                if (resourceID == 0) {
                    Log.i("com.draravel.fm", "storage_list.xml resource can not be found.");
                } else {
                    XmlResourceParser xrp = null;
                    try {

                        xrp = Resources.getSystem().getXml(resourceID);

                        // The canonical path is used because mountPoint is compared to it by exact
                        // string equality.
                        String sdcard = Environment.getExternalStorageDirectory().getCanonicalPath();

                        // Matches any path containing "usb" in any letter case, for example
                        // /mnt/UsbDrive.
                        Pattern usbPathPattern = Pattern.compile("^.*(?i)usb.*");

                        while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                            if (xrp.getEventType() == XmlResourceParser.START_TAG) {
                                if ("storage".equals(xrp.getName())) {
                                    String path = null;
                                    String removable = null;
                                    String primary = null;
                                    for (int i = 0; i < xrp.getAttributeCount(); i++) {
                                        String name = xrp.getAttributeName(i);
                                        if ("mountPoint".equals(name)) {
                                            path = xrp.getAttributeValue(i);
                                        } else if ("primary".equals(name)) {
                                            primary = xrp.getAttributeValue(i);
                                        } else if ("removable".equals(name)) {
                                            removable = xrp.getAttributeValue(i);
                                        }
                                    }

                                    // The empty branches act as filters: a matching entry is
                                    // simply skipped.
                                    if (path == null) {

                                    } else if (path.equals(sdcard)) {
                                        // $original
                                    } else if ("false".equals(removable)) {
                                        // $internal
                                    } else if ("true".equals(primary)) {
                                        // $primarySdcard
                                    } else if (usbPathPattern.matcher(path).matches()) {
                                        // usb
                                    } else {
                                    	
                                    	File file = new File(path);
                                    	if (file.exists() && file.isDirectory()) {
                                    		EXTERNAL_SD_PATH = path;
                                    		// The break leaves the event loop, and finally still
                                    		// closes the parser.
                                    		break;
                                    	}
                                    }
                                }
                            }

                            // Advances to the next parser event; without it the loop would never
                            // end.
                            xrp.next();
                        }

                    } catch (Resources.NotFoundException e) {
                        Log.i("com.draravel.fm", "storage_list.xml resource can not be found.");
                    } catch (Exception e) {
                        Log.e("com.draravel.fm", "Error when parsing storage_list.xml:", e);
                    } finally {
                        if (xrp != null) {
                            xrp.close();
                        }
                    }
                }
            }

            // to avoid parse the resource again, just set it as not null string
            if (EXTERNAL_SD_PATH == null) {
                EXTERNAL_SD_PATH = "";
            }

        }

        return EXTERNAL_SD_PATH;
    }

    /**
     * A null path gives null. An SMB wrapper counts as present when it can connect, with one
     * retry; any other wrapper must report exists().
     */
    public static IFileWrapper getFileExist(Context ctx, String path) {

        if (path == null) {
            return null;
        }

        IFileWrapper file = toFile(ctx, path);

        if (file instanceof SmbFileWrapper) {
            try {
                final Object content = file.getContent();
                if (content instanceof SmbFile) {

                    try {
                        ((SmbFile) content).connect();
                    } catch (IOException e) {
                        // retry once with the other security setting for this host
                        final String hostName = ((SmbFile) content).getServer();
                        // The security setting for this host is switched and a fresh wrapper is
                        // built from the path before the single retry.
                        SmbConstantsExt.changeExtSecurity(hostName);
                        try {
                            file = toFile(ctx, path);
                            ((SmbFile) file.getContent()).connect();
                        } catch (IOException inner) {
                            // If the retry fails, the setting is switched back and the error is
                            // rethrown to the outer catch, which logs it and returns null.
                            SmbConstantsExt.changeExtSecurity(hostName);
                            throw inner;
                        }
                    }

                } else {
                    // An SMB wrapper whose content is not an SmbFile is treated as not found.
                    file = null;
                }
            } catch (Throwable e) {
                Log.e("com.draravel.fm", "Error when connect to LAN connection: ", e);
                file = null;
            }
        } else if (file == null || !file.exists()) {
            file = null;
        }
        return file;
    }
}
