/*
 * Stands in for the RAR library's file header (renamed package): hands on to junrar's FileHeader.
 */
package de.brirovio.unrar.rarfile;

import java.util.Date;

public class FileHeader {

    private final com.github.junrar.rarfile.FileHeader header;

    public FileHeader(com.github.junrar.rarfile.FileHeader header) {
        this.header = header;
    }

    public com.github.junrar.rarfile.FileHeader unwrap() {
        return header;
    }

    public boolean isDirectory() {
        return header.isDirectory();
    }

    public boolean isEncrypted() {
        return header.isEncrypted();
    }

    public boolean isSolid() {
        return header.isSolid();
    }

    public String getFileNameW() {
        return header.getFileNameW();
    }

    public String getFileNameString() {
        return header.getFileNameString();
    }

    public Date getMTime() {
        return header.getMTime();
    }

    public void setMTime(Date time) {
        header.setMTime(time);
    }

    public long getFullUnpackSize() {
        return header.getFullUnpackSize();
    }
}
