/*
 * Static helpers that turn files and paths into display data: icon resource ids, remote-or-local
 * checks, extensions, formatted dates and sizes, and MIME types. Icons for local files come from
 * RDrawableUtils, looked up by extension. Size text comes from lengthToSize, which scales in steps
 * of 1024. Every call shares the static format fields.
 */
package com.draravel.fm.core;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.IFolderLength;
import com.draravel.fm.model.RarEntryWrapper;
import com.draravel.fm.model.ZipEntryWrapper;
import com.draravel.fm.pro.R;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class PropertiesHelper {

    /**
     * Time of day, in 24-hour hours and minutes, that getLastModified appends after the date.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Two decimal places for scaled sizes, so 1.5 becomes "1.50".
     */
    private static final NumberFormat sizeFormat = new DecimalFormat("0.00");
    /**
     * Locale default number format with grouping, used for the exact byte count; 1048576 becomes
     * "1,048,576" in an English locale.
     */
    private static final NumberFormat detailSizeFormat = new DecimalFormat();

    private static final String KB = " KB";
    private static final String MB = " MB";
    private static final String GB = " GB";

    /**
     * Folders get the folder icon. Files get an icon looked up by lowercase extension, or the
     * unknown icon when there is no extension or no matching drawable.
     */
    public static int getIconResourceId(IFileWrapper file) {
        int ret = R.drawable.x_unknown;
        if (file.isDirectory()) {
            ret = R.drawable.x_folder;
        } else {
            String ext = getFileExtension(file);
            // A name with no dot, or one ending in a dot such as "a.", yields "" from
            // getFileExtension.
            if (ext == null || ext.length() == 0) {
                ret = R.drawable.x_unknown;
            } else {
                ret = RDrawableUtils.getDrawableResourceId(ext);
            }
        }

        return ret;
    }

    /**
     * Picks an icon from a path string: the known remote URL schemes are checked in this order and
     * map to service icons before the string is treated as a local path.
     */
    public static int getIconResourceId(String file) {
        int ret = R.drawable.x_unknown;
        if (file == null) {
            ret = R.drawable.x_unknown;
        } else if (file.startsWith("smb://")) {
            ret = R.drawable.l_lan;
        } else if (file.startsWith("dropbox://")) {
            ret = R.drawable.l_dropbox;
        } else if (file.startsWith("box://") || file.startsWith("box2://")) {
            ret = R.drawable.l_box;
        } else if (file.startsWith("gdrive://") || file.startsWith("gdrive2://")) {
            ret = R.drawable.l_gdrive;
        } else if (file.startsWith("skydrive://")) {
            ret = R.drawable.l_skydrive;
        } else if (file.startsWith("sugarsync://")) {
            ret = R.drawable.l_sugarsync;
        } else if (file.startsWith("ftp://") || file.startsWith("ftps://")
                || file.startsWith("sftp://")) {
            ret = R.drawable.l_ftp;
        } else if (file.startsWith("dav://")) {
            ret = R.drawable.l_dav;
        } else if (file.startsWith("yandex://")) {
            ret = R.drawable.l_yandex;
        } else if (file.startsWith("ubuntu://")) {
            ret = R.drawable.l_ubuntuone;
        } else {
            // Local path: an existing directory gets the folder icon. A path that does not exist
            // but passes through ".zip/" or ".rar/" is taken as an archive entry and gets the
            // archive icon. Anything else falls back to the extension lookup.
            File f = new File(file);
            if (f.exists()) {
                if (f.isDirectory()) {
                    return R.drawable.x_folder;
                }
            } else {
                // The match ignores case, so "/sdcard/A.ZIP/x.txt" returns the zip icon.
                if (file.toLowerCase().contains(".zip/")) {
                    return R.drawable.ico_zip;
                } else if (file.toLowerCase().contains(".rar/")) {
                    return R.drawable.ico_rar;
                }
            }

            return getIconResourceId(new FileWrapper(f));
        }

        return ret;
    }

    /**
     * Treats the same URL schemes as getIconResourceId(String) as remote, plus paths inside zip or
     * rar archives; null and ordinary local paths count as local.
     */
    public static boolean isRemoteFile(String file) {
        boolean remote = true;

        if (file == null) {
            remote = false;
        } else if (file.startsWith("smb://")) {
            remote = true;
        } else if (file.startsWith("dropbox://")) {
            remote = true;
        } else if (file.startsWith("box://") || file.startsWith("box2://")) {
            remote = true;
        } else if (file.startsWith("gdrive://") || file.startsWith("gdrive2://")) {
            remote = true;
        } else if (file.startsWith("skydrive://")) {
            remote = true;
        } else if (file.startsWith("sugarsync://")) {
            remote = true;
        } else if (file.startsWith("dav://")) {
            remote = true;
        } else if (file.startsWith("ftp://") || file.startsWith("ftps://")
                || file.startsWith("sftp://")) {
            remote = true;
        } else if (file.startsWith("yandex://")) {
            remote = true;
        } else if (file.startsWith("ubuntu://")) {
            remote = true;
        } else if (file.toLowerCase().contains(".zip/") || file.toLowerCase().contains(".rar/")) {
            remote = true;
        } else {
            remote = false;
        }

        return remote;
    }

    /**
     * Zip entries count as remote, and rar entries count as remote only when they are not
     * encrypted; any other wrapper is local only if its content object is a java.io.File.
     */
    public static boolean isRemoteFile(IFileWrapper file) {
        boolean remote = true;
        if (file == null) {
            remote = false;
        } else if (file instanceof ZipEntryWrapper) {
            remote = true;
        } else if (file instanceof RarEntryWrapper) {
            RarEntryWrapper rarEntry = (RarEntryWrapper) file;
            remote = !rarEntry.isEncrypted();
        } else {
            Object object = file.getContent();
            if (object instanceof File) {
                remote = false;
            } else {
                remote = true;
            }
        }

        return remote;
    }

    public static String getFileExtension(IFileWrapper file) {
        String ret = "";
        if (file == null) {
            ret = "";
        } else {
            String name = file.getName();
            // Uses the last dot, so "archive.tar.gz" gives "gz"; the result is lowercased.
            int start = name.lastIndexOf('.');
            if (start >= 0) {
                ret = name.substring(start + 1).toLowerCase();
            }
        }

        return ret;
    }

    public static String getFileNameWithoutExtension(IFileWrapper file) {
        String ret = "";
        if (file == null) {
            ret = "";
        } else {
            String name = file.getName();
            // Strips only the last extension: "archive.tar.gz" gives "archive.tar", and ".hidden"
            // gives "".
            int start = name.lastIndexOf('.');
            if (start >= 0) {
                ret = name.substring(0, start);
            } else {
                ret = name;
            }
        }

        return ret;
    }

    /**
     * The date part follows the device's date format setting, read through getDateFormat.
     */
    public static String getLastModified(IFileWrapper file, Context context) {
        DateFormat dateFormat = getDateFormat(context.getContentResolver());
        return getLastModified(file, dateFormat);
    }

    public static String getLastModified(IFileWrapper file, DateFormat dateFormat) {
        String ret = null;

        long lastModified = file.lastModified();
        // -1 marks an unknown modification time and is shown as "N/A".
        if (lastModified == -1) {
            ret = "N/A";
        } else {
            Date date = new Date(lastModified);

            ret = dateFormat.format(date) + " " + timeFormat.format(date);
        }
        return ret;
    }

    public static String getSize(Context context, IFileWrapper file) {
        String text = null;

        // Folders that implement IFolderLength show their total byte size. Other folders show an
        // item count from getChildrenSize: the plural string above one item, null for -1, and the
        // singular string for 0 or 1.
        if (file.isDirectory()) {
            if (file instanceof IFolderLength) {
                IFolderLength folder = (IFolderLength) file;
                long size = folder.getFolderLength();
                text = lengthToSize(size);
            } else {
                int length = file.getChildrenSize();
                if (length > 1) {
                    text = context.getResources().getString(R.string.folderItemsCount, length);
                } else {
                    if (length == -1) {
                        text = null;
                    } else {
                        text = context.getResources().getString(R.string.folderItemCount, length);
                    }
                }
            }
        } else {
            long length = file.length();
            text = lengthToSize(length);
        }

        return text;
    }

    /**
     * Gives the scaled size followed by the exact byte count, so 2048 becomes "2.00 KB (2,048
     * Bytes)" in an English locale; the unknown length gives "N/A".
     */
    public static String getSizeDetails(long size) {

        String ret = null;

        if (size == Constants.UNKNOWN_LENGTH) {
            ret = "N/A";
        } else {
            ret = lengthToSize(size);

            ret += " (" + detailSizeFormat.format(size) + " Bytes" + ")";
        }

        return ret;
    }

    /**
     * Divides by 1024 at each step and moves to the next unit once the value reaches 1000, so
     * 1,024,000 bytes gives "0.98 MB". Bytes are never used as a unit, so 512 gives "0.50 KB".
     * Returns null for the unknown length.
     */
    public static String lengthToSize(long length) {
        String ret = null;

        if (length == Constants.UNKNOWN_LENGTH) {
            return null;
        }

        double size = length / 1024d;

        if (size >= 1000) {
            size = size / 1024d;

            if (size >= 1000) {
                size = size / 1024d;

                ret = sizeFormat.format(size) + GB;
            } else {
                ret = sizeFormat.format(size) + MB;
            }
        } else {
            ret = sizeFormat.format(size) + KB;
        }

        return ret;
    }

    public static DateFormat getDateFormat(ContentResolver cr) {
        DateFormat ret = null;

        // Reads the system date format setting; a missing, empty or unparseable pattern falls back
        // to the locale's medium date style.
        String format = Settings.System.getString(cr, Settings.System.DATE_FORMAT);
        if (format != null && format.length() > 0) {
            try {
                ret = new SimpleDateFormat(format);
            } catch (Throwable t) {
                Log.e("com.draravel.fm", "Error when generate date format with pattern: " + format);
            }
        }

        if (ret == null) {
            ret = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        return ret;
    }

    /**
     * The first few extensions are mapped before Android's MimeTypeMap is asked, so they take
     * precedence over it; the later list only fills in extensions that MimeTypeMap returns null
     * for.
     */
    public static String getMimeTypeFromExtension(String ext) {
        String type = null;

        if ("flac".equalsIgnoreCase(ext)) {
            type = "audio/flac";
        }

        if ("rm".equalsIgnoreCase(ext)) {
            type = "video/vnd.rn-realvideo";
        }

        if ("ts".equalsIgnoreCase(ext)) {
            type = "video/mp2t";
        }

        if ("ogg".equalsIgnoreCase(ext)) {
            type = "audio/x-ogg";
        }

        if (type == null) {
            final MimeTypeMap map = MimeTypeMap.getSingleton();
            type = map.getMimeTypeFromExtension(ext);
        }

        // These fallbacks apply only when MimeTypeMap had no type, so a type the platform knows
        // for one of these extensions is kept.
        if (type == null) {
            if ("rmvb".equalsIgnoreCase(ext)) {
                type = "video/vnd.rn-realvideo";
            } else if ("mkv".equalsIgnoreCase(ext)) {
                type = "video/x-matroska";
            } else if ("epub".equalsIgnoreCase(ext)) {
                type = "application/epub+zip";
            } else if ("xmind".equalsIgnoreCase(ext)) {
                type = "application/x-xmind";
            } else if ("xmmap".equalsIgnoreCase(ext)) {
                type = "application/x-xmmap";
            } else if ("mmap".equalsIgnoreCase(ext)) {
                type = "application/x-mmap";
            } else if ("mm".equalsIgnoreCase(ext)) {
                type = "application/x-mm";
            } else if ("flv".equalsIgnoreCase(ext)) {
                type = "video/x-flv";
            } else if ("dwg".equalsIgnoreCase(ext)) {
                type = "application/dwg";
            } else if ("nzb".equalsIgnoreCase(ext)) {
                type = "application/x-nzb";
            } else if ("djvu".equalsIgnoreCase(ext)) {
                type = "image/djvu";
            } else if ("ape".equalsIgnoreCase(ext)) {
                type = "audio/x-ape";
            } else if ("xlsm".equalsIgnoreCase(ext)) {
                type = "application/vnd.ms-excel";
            } else if ("7z".equalsIgnoreCase(ext)) {
                type = "application/x-7z-compressed";
            } else if ("bz2".equalsIgnoreCase(ext)) {
                type = "application/x-bzip2";
            } else if ("tar".equalsIgnoreCase(ext)) {
                type = "application/x-tar";
            } else if ("iso".equalsIgnoreCase(ext)) {
                type = "application/iso-image";
            } else if ("m2ts".equalsIgnoreCase(ext)) {
                type = "video/m2ts";
            }
        }

        return type;
    }

}
