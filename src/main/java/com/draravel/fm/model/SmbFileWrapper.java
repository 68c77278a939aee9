/*
 * Wraps a jcifs SmbFile so that an SMB network file or folder can be handled through the
 * IFileWrapper operations. Most SMB failures are caught and turned into false, zero or empty
 * results instead of exceptions. Name, directory flag, path, parent, size and modification time
 * are read once and then cached in fields, so later calls do not go back to the server. Files
 * built while listing a folder prefetch their size and time when they are constructed.
 */
package com.draravel.fm.model;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * Each instance stays bound to one SmbFile, and no method changes which file it points to.
 */
public class SmbFileWrapper extends NetworkFileWrapper implements IFolderDeletion {

    private SmbFile file;

    private IFileWrapper parentFile;

    private String path;

    private String name;

    /**
     * Stays null until the first isDirectory() call, so a cached false can be told apart from "not
     * yet asked".
     */
    private Boolean isDirectory = null;

    /**
     * A value of -1 means not yet fetched. A failed fetch stores 0, which stops any later retry.
     */
    private long lastModified = -1;

    private long length = -1;

    /**
     * When init is true, the size and timestamp are fetched right away, so the values come back
     * with the object.
     */
    private SmbFileWrapper(SmbFile file, boolean init) {
        this.file = file;
        if (init) {
            lastModified();
            length();
        }
    }

    public SmbFileWrapper(SmbFile file) {
        this(file, false);
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean createNewFile() {
        try {
            file.createNewFile();
            return true;
        } catch (jcifs.smb.SmbException e) {
            Log.e("com.draravel.fm", "Error when create new smb file " + file.getPath(), e);
            return false;
        }
    }

    @Override
    public boolean delete() {
        try {
            file.delete();
            return true;
        } catch (jcifs.smb.SmbException e) {
            return false;
        }
    }

    @Override
    public boolean deleteDir() {
        return delete();
    }

    @Override
    public boolean exists() {
        try {
            return file.exists();
        } catch (Throwable e) {
            Log.e("com.draravel.fm", "Error when execute exist method on file: " + file, e);
            return false;
        }
    }

    @Override
    public String getName() {
        // jcifs reports folder names with a trailing slash, so "docs/" becomes "docs". Since the
        // name ends with '/', lastIndexOf finds that final character, and only it is removed.
        if (name == null) {
            try {
                String fName = file.getName();
                if (fName.endsWith("/")) {
                    fName = fName.substring(0, fName.lastIndexOf('/'));
                }

                name = fName;
            } catch (Throwable e) {
                throw new IllegalArgumentException("Error when geting smb file name: " + file.getPath(), e);
            }
        }

        return name;
    }

    @Override
    public boolean isDirectory() {
        if (isDirectory == null) {
            try {
                // If the server query fails, the code falls back on the trailing slash in the
                // path, which jcifs adds for folders.
                isDirectory = file.isDirectory();
            } catch (Throwable e) {
                try {
                    isDirectory = file.getPath().endsWith("/");
                } catch (Throwable e1) {
                    throw new IllegalArgumentException("Error when calling smb file isDirectory: " + file.getPath(), e1);
                }
            }
        }

        return isDirectory;
    }

    @Override
    public boolean isHidden() {
        try {
            return file.isHidden();
        } catch (jcifs.smb.SmbException e) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        if (lastModified == -1) {
            try {
                lastModified = file.lastModified();
            } catch (jcifs.smb.SmbException e) {
                lastModified = 0;
            }
        }

        return lastModified;
    }

    @Override
    public void setLastModified(long lastModified) {
        // The cache is set before the remote call, so lastModified() returns this value even if
        // the server update throws and is silently ignored.
        this.lastModified = lastModified;
        try {
            file.setLastModified(lastModified);
        } catch (Throwable e) {
            // ignore
        }
    }
    @Override
    public long length() {
        if (length == -1) {
            try {
                length = file.length();
            } catch (jcifs.smb.SmbException e) {
                length = 0;
            }
        }

        return length;
    }

    @Override
    protected IFileWrapper[] doListFiles() {
        try {
            SmbFile[] files = file.listFiles();
            List<IFileWrapper> result = new ArrayList<>();
            if (files != null) {
                for (SmbFile file : files) {
                    // Passing true fetches each child's length and timestamp while the listing is
                    // built.
                    result.add(new SmbFileWrapper(file, true));
                }
            }

            // An empty array, not null, is returned when jcifs lists nothing or the listing fails.
            return result.toArray(new IFileWrapper[result.size()]);
        } catch (Throwable e) {
            Log.e("com.draravel.fm", "Error when retrieving file list: ", e);
            return new IFileWrapper[0];
        }
    }

    @Override
    public boolean mkdir() {
        try {
            file.mkdir();
            return true;
        } catch (jcifs.smb.SmbException e) {
            return false;
        }
    }

    @Override
    public boolean mkdirs() {
        try {
            file.mkdirs();
            return true;
        } catch (jcifs.smb.SmbException e) {
            return false;
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new SmbFileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return new SmbFileOutputStream(file);
    }

    @Override
    public String getPath() {
        if (path == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("smb://");

            if (file.getPrincipal() instanceof NtlmPasswordAuthentication) {
                NtlmPasswordAuthentication auth = (NtlmPasswordAuthentication) file.getPrincipal();
                // Guest or anonymous sessions add no credential part, and a "?" domain is left out
                // as well.
                if (auth.getUsername() != null && !"GUEST".equals(auth.getUsername())) {
                    if (auth.getDomain() != null && !"?".equals(auth.getDomain())) {
                        builder.append(auth.getDomain()).append(';');
                    }
                    builder.append(auth.getUsername()).append("%3A");

                    if (auth.getPassword() != null) {
                        builder.append(auth.getPassword());
                    }

                    builder.append("%40");
                }
            }

            builder.append(file.getPath().replaceFirst("smb://", ""));
            path = builder.toString();
        }

        return path;
    }


    @Override
    public SmbFile getContent() {
        return file;
    }

    @Override
    public IFileWrapper getParentFile() {
        if (parentFile == null) {
            try {
                String parent = file.getParent();
                if ("smb://".equals(parent)) {
                    parentFile = null;
                } else {
                    // The parent is given the same NTLM credentials as this file, so it can be
                    // opened with the same login.
                    if (file.getPrincipal() instanceof NtlmPasswordAuthentication) {
                        //noinspection ConstantConditions
                        parentFile = new SmbFileWrapper(new SmbFile(parent, (NtlmPasswordAuthentication) file.getPrincipal()));
                    } else {
                        parentFile = new SmbFileWrapper(new SmbFile(parent));
                    }
                }
            } catch (MalformedURLException e) {
                parentFile = null;
            }
        }

        return parentFile;
    }

    @Override
    public boolean renameTo(IFileWrapper target) {
        // A rename only works when the target also wraps an SmbFile. Any other target returns
        // false without contacting the server.
        if (target.getContent() instanceof SmbFile) {
            SmbFile to = (SmbFile) target.getContent();
            try {
                file.renameTo(to);
                return true;
            } catch (jcifs.smb.SmbException e) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean hasParent() {
        return getParentFile() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof SmbFileWrapper) {
            // Two wrappers are equal when their underlying SmbFile objects are equal, whatever
            // their cached fields hold.
            return file.equals(((SmbFileWrapper) o).getContent());
        }

        return false;
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public boolean supportCompress() {
        return true;
    }

    @Override
    public boolean validateIntegrity() {
        return true;
    }
}
