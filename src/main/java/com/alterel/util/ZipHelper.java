/*
 * Packs a list of files into one flat zip archive, all or nothing.
 */
package com.alterel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * Puts the files side by side (by name, without folders) into zipFile. Returns false, and leaves
     * no zip behind, if any file cannot be read or written.
     */
    public static boolean CreateZipFiles(File[] files, File zipFile) {
        ZipOutputStream zos = null;
        boolean ok = false;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buff = new byte[8192];
            for (File f : files) {
                // Entries are named by file name only. Two files with the same name from different
                // folders therefore clash, ZipOutputStream throws, and the whole archive fails.
                zos.putNextEntry(new ZipEntry(f.getName()));
                InputStream in = new FileInputStream(f);
                try {
                    int count;
                    while ((count = in.read(buff)) > 0) {
                        zos.write(buff, 0, count);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
            // Reached only when every file was copied. Any exception skips it, including one from
            // a null array or an unreadable file.
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception e) {
                    // A failing close may leave the archive's final records unwritten, so it also
                    // counts as failure.
                    ok = false;
                }
            }
        }
        // Also runs when the output could not even be opened. The delete then removes whatever
        // partial file exists.
        if (!ok)
            zipFile.delete();
        return ok;
    }
}
