/*
 * Stands in for the RAR library's Archive (renamed package): hands on to junrar, which opens RAR 1.5-4.x
 * archives and extracts their entries.
 */
package de.brirovio.unrar;

import com.github.junrar.rarfile.FileHeader;
import de.brirovio.unrar.exception.RarException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Archive {

    /** null when the archive could not be opened (test mode only). */
    private com.github.junrar.Archive archive;
    /** Built once, so every call hands out the same instances. */
    private final List<FileHeader> fileHeaders = new ArrayList<FileHeader>();
    /** The headers themselves are encrypted (main header flag 0x0080). */
    private final boolean encrypted;

    /**
     * Opens the archive and reads its headers. In test mode a failure (a wrong or missing password
     * for encrypted headers, a broken or unsupported archive) does not throw: isPass() then gives
     * false.
     */
    public Archive(File file, String password, boolean testMode) throws RarException {
        try {
            archive = new com.github.junrar.Archive(file, password);
            fileHeaders.addAll(archive.getFileHeaders());
        } catch (Exception e) {
            archive = null;
            fileHeaders.clear();
            if (!testMode) {
                throw new RarException(e);
            }
        }
        encrypted = archive != null ? archive.getMainHeader().isEncrypted() : readEncryptedFlag(file);
    }

    /**
     * Reads the flag from the file when junrar could not open it: the 7-byte marker
     * "Rar!\x1a\x07\0" is followed by the main header (CRC, type 0x73, flags).
     */
    private static boolean readEncryptedFlag(File file) {
        byte[] head = new byte[12];
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            in.readFully(head);
        } catch (IOException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return head[0] == 'R' && head[1] == 'a' && head[2] == 'r' && head[3] == '!' && head[4] == 0x1a
                && head[5] == 0x07 && head[6] == 0 && head[9] == 0x73 && (head[10] & 0x80) != 0;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isPass() {
        return archive != null;
    }

    public List<FileHeader> getFileHeaders() {
        return fileHeaders;
    }

    /**
     * Checks the password by extracting the first encrypted file entry and throwing its data away:
     * a wrong password ends in a CRC or data error. An archive without encrypted entries passes.
     */
    public boolean test() {
        if (archive == null) {
            return false;
        }
        for (FileHeader header : fileHeaders) {
            if (header.isDirectory() || !(encrypted || header.isEncrypted())) {
                continue;
            }
            try {
                extractFile(header, new OutputStream() {
                    @Override
                    public void write(int b) {
                    }

                    @Override
                    public void write(byte[] b, int off, int len) {
                    }
                }, null);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the entry's data to os, which stays open. callBack, when given, receives the number
     * of bytes written since its last call. Synchronized because junrar reads the archive through
     * one channel and entries are extracted from several threads.
     */
    public synchronized void extractFile(FileHeader header, OutputStream os, final CallBack callBack)
            throws RarException {
        if (archive == null) {
            throw new RarException("Archive is not open.");
        }
        OutputStream target = os;
        if (callBack != null) {
            target = new FilterOutputStream(os) {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    callBack.callBack(1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    callBack.callBack(len);
                }
            };
        }
        try {
            archive.extractFile(header, target);
        } catch (com.github.junrar.exception.RarException e) {
            throw new RarException(e);
        }
    }
}
