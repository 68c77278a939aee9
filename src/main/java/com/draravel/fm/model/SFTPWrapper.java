/*
 * Presents one remote path on an SFTP server as an IFileWrapper, running every remote operation as
 * an Executable callback on a JSch ChannelSftp. Short calls (stat, delete, mkdir, rename, exists,
 * setMtime) go through syncExec on the session kept in sshSession, one call at a time. Streaming
 * and listing calls go through asyncExec on a freshly opened session, falling back to the shared
 * one. The stat result is cached lazily in file, and doListFiles fills children, which later
 * answers getFile(name), checkExist and getChildrenSize without asking the server. Child and
 * parent wrappers are built with this wrapper's sshSession reference, so related wrappers share
 * one connection once it exists.
 */
package com.draravel.fm.model;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.draravel.fm.core.Constants;
import com.draravel.fm.core.ProgressListener;
import com.draravel.fm.network.FTPClientManager;
import com.draravel.fm.network.SFTPInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SFTPWrapper extends NetworkFileWrapper implements InputStreamSkipper {
    /**
     * Connection settings; its toString is compared in renameTo to decide whether two wrappers
     * share a server, and appears in error messages.
     */
    private SFTPInfo info;
    /**
     * Remote path, with or without a trailing slash; "/" and "" both count as the root in
     * hasParent.
     */
    private String path;
    /**
     * Shared session, possibly null or disconnected; getSession replaces it on demand.
     */
    private Session sshSession;

    /**
     * Stat result, or the entry from a parent's listing. It stays null after a failed stat, so
     * each later accessor stats again.
     */
    private LsEntry file;

    /**
     * Null until doListFiles runs; after that it is treated as the complete contents of this
     * folder.
     */
    private List<IFileWrapper> children;

    /**
     * sync is true when the channel belongs to the shared session and false for a dedicated
     * session; InputStreamWrapper uses it to decide what to disconnect.
     */
    private interface Executable<T> {
        T execute(ChannelSftp channel, boolean sync) throws SftpException;
    }

    /**
     * Starts with no session, so the first remote call connects through FTPClientManager.
     */
    public SFTPWrapper(SFTPInfo info, String path) {
        this.info = info;
        this.path = path;
    }

    /**
     * Lets parent and child wrappers reuse an existing session instead of connecting again.
     */
    private SFTPWrapper(Session sshSession, SFTPInfo info, String path) {
        this.sshSession = sshSession;
        this.info = info;
        this.path = path;
    }

    /**
     * Also seeds the stat cache with a listing entry, so getName, length and isDirectory need no
     * server call.
     */
    private SFTPWrapper(Session sshSession, LsEntry file, SFTPInfo info, String path) {
        this.sshSession = sshSession;
        this.info = info;
        this.path = path;
        this.file = file;
    }

    /**
     * Connects again when the session is missing or dropped; a null return makes syncExec return
     * null.
     */
    private Session getSession() {
        if (sshSession == null || !sshSession.isConnected()) {
            sshSession = FTPClientManager.INSTANCE.connect(info);
        }
        return sshSession;
    }

    /**
     * Closes the channel after each call.
     */
    private <T> T syncExec(Executable<T> executable) throws SftpException {
        return syncExec(executable, true);
    }

    /**
     * Holding the session's monitor lets only one channel operation run on the shared session at a
     * time. Returns null when no session or channel could be obtained, and callers read null as a
     * failure to connect. With closeConnection false the channel is left open, unless the call
     * throws or returns null.
     */
    private <T> T syncExec(Executable<T> executable, boolean closeConnection) throws SftpException {
        Session session = getSession();
        if (session != null) {
            synchronized (session) {
                ChannelSftp channel = FTPClientManager.INSTANCE.newSFTPChannel(session, info);
                if (channel != null) {
                    // Starts as null so the finally block can tell a thrown or null result apart
                    // from a value worth keeping open.
                    T result = null;
                    try {
                        return result = executable.execute(channel, true);
                    } finally {
                        if (closeConnection || result == null)
                            channel.disconnect();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Closes the dedicated session after the call.
     */
    private <T> T asyncExec(Executable<T> executable) throws SftpException {
        return asyncExec(executable, true);
    }

    /**
     * Opens a dedicated session for this call. With closeConnection false, that session stays open
     * and the returned object must disconnect it; a call that throws or returns null has no such
     * object, so its session is disconnected here. If no session can be opened, the call falls back
     * to the shared session, and the executable then receives sync true.
     */
    @SuppressWarnings("unchecked")
    private <T> T asyncExec(Executable<T> executable, boolean closeConnection) throws SftpException {
        // open a new connection

        Session threadSafeSession = FTPClientManager.INSTANCE.newSSHSession(info);
        if (threadSafeSession != null) {
            // Stays null if execute throws, which makes the finally block disconnect the session.
            T result = null;
            try {
                ChannelSftp channel = FTPClientManager.INSTANCE.newSFTPChannel(threadSafeSession, info);
                if (channel != null)
                    return result = executable.execute(channel, false);
            } finally {
                if (closeConnection || result == null)
                    threadSafeSession.disconnect();
            }

            // Reached only when no channel could be opened; the finally block has already
            // disconnected the session.
            return null;
        } else { // synchronous
            // The executable is passed on unchanged, so its channel now lives on the shared
            // session.
            return syncExec(executable, closeConnection);
        }
    }

    /**
     * Returns the cached entry or stats the path; failures are logged and give null.
     */
    private LsEntry getFile() {
        // the stat call runs on the shared, synchronized session
        if (file == null) {
            try {
                file = syncExec(new Executable<LsEntry>() {

                    @Override
                    public LsEntry execute(ChannelSftp channel, boolean sync) throws SftpException {
                        // A missing path surfaces as an SftpException, which is logged below and
                        // leaves file null.
                        SftpATTRS stat = channel.stat(path);
                        LsEntry result = null;
                        if (stat != null) {
                            // The same name is used as both the short and the long name of the
                            // entry.
                            String name = getFileNameFromPath();
                            // JSch's LsEntry constructor is package-private, so it is reached by reflection.
                            try {
                                java.lang.reflect.Constructor<LsEntry> c = LsEntry.class.getDeclaredConstructor(ChannelSftp.class, String.class, String.class, SftpATTRS.class);
                                c.setAccessible(true);
                                result = c.newInstance(channel, name, name, stat);
                            } catch (ReflectiveOperationException e) {
                                throw new SftpException(ChannelSftp.SSH_FX_FAILURE, e.toString());
                            }
                        }
                        return result;
                    }
                });

            } catch (SftpException e) {
                Log.e("com.draravel.fm", "Error when stat sftp file: " + path, e);
            }
        }

        return file;
    }

    /**
     * Prefers an already listed child, which carries its entry. Otherwise it joins the path with
     * one slash, so "/home" or "/home/" plus "a" both give "/home/a", and the new wrapper has not
     * been stat'ed yet.
     */
    @Override
    public IFileWrapper getFile(Context context, String name) {
        if (name == null) {
            return null;
        }

        if (children != null) {
            // if already exist return that
            for (IFileWrapper file : children) {
                if (name.equals(file.getName())) {
                    return file;
                }
            }
        }

        return new SFTPWrapper(sshSession, info, path + (path.endsWith("/") ? "" : "/") + name);
    }

    @Override
    public boolean checkExist(Context context, String name) {
        if (children != null) {
            // look up among the cached children
            for (IFileWrapper file : children) {
                if (name.equals(file.getName())) {
                    return true;
                }
            }
        }

        // before this folder is listed, the server is asked
        return children == null && getFile(context, name).exists();
    }

    @Override
    public int getChildrenSize() {
        if (children != null)
            return children.size();

        return super.getChildrenSize();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // Writing goes through saveFile instead.
        throw new IOException("OutputStream is no need to retrieve on SFTP file.");
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // When the stat fails, the length is unknown and the stream is opened, so a failure
        // shows as an IOException.
        if (getFile() != null && length() == 0) {
            // nothing to read, return an empty stream
            return new ByteArrayInputStream(new byte[0]);
        }

        // Reads from the start of the file on a dedicated connection.
        return openInputStream(0L);
    }

    @Override
    public InputStream openInputStream(final long startFrom) throws IOException {
        try {
            InputStream in = asyncExec(new Executable<InputStream>() {

                @Override
                public InputStream execute(ChannelSftp channel, boolean sync) throws SftpException {
                    InputStream in = channel.get(path, null, startFrom);
                    return in != null ? new InputStreamWrapper(in, channel, sync) : null;
                }
            }, false);

            // Null means no session or channel could be opened, or get returned no stream.
            if (in == null) {
                throw new IOException("SFTP Client can not connected: " + info.toString());
            }

            return in;
        } catch (SftpException e) {
            // The SftpException is kept as the cause.
            throw (IOException) new IOException("Error when open input stream on " + path).initCause(e);
        }
    }

    @Override
    public boolean canRead() {
        // Both permission checks return true without asking the server.
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public boolean createNewFile() {
        // JSch's put(String) opens in overwrite mode, so closing the stream at once creates an
        // empty file or truncates an existing one.
        try {
            Boolean result = asyncExec(new Executable<Boolean>() {

                @Override
                public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {
                    OutputStream os = channel.put(path);
                    try {
                        os.close();
                    } catch (IOException e) {
                        // ignore
                    }

                    return true;
                }

            });
            // Null means no connection, which is reported as false.
            if (result != null)
                return result;
        } catch (SftpException e) {
            Log.e("com.draravel.fm", "Error when create sftp file " + path, e);
        }
        return false;
    }

    @Override
    public boolean delete() {
        try {
            // isDirectory may stat from inside this callback; Java monitors are reentrant, so the
            // nested syncExec on the same session does not block this thread. If the stat fails,
            // isDirectory is false and rm is tried.
            Boolean result = syncExec(new Executable<Boolean>() {

                @Override
                public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {

                    if (isDirectory()) {
                        channel.rmdir(path);
                    } else {
                        channel.rm(path);
                    }

                    return true;
                }

            });
            if (result != null)
                return result;
        } catch (SftpException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean exists() {
        try {

            // For the root, opening a channel is the only test: a non-null result means the
            // connection works.
            if (!hasParent()) {
                Object result = syncExec(new Executable<Object>() {

                    @Override
                    public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {

                        return true;
                    }

                });

                return result != null;
            } else {
                Boolean result = syncExec(new Executable<Boolean>() {
                    @Override
                    public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {
                        // A missing path throws rather than returning null, so it ends at the
                        // catch and gives false.
                        return channel.stat(path) != null;
                    }
                });
                if (result != null)
                    return result;
            }

        } catch (SftpException e) {
            // ignore
        }
        return false;
    }

    /**
     * A trailing slash is trimmed first, so "/home/a/" gives "a" and "/home" gives "home". A path
     * with no slash, or the bare root, yields "/".
     */
    private String getFileNameFromPath() {
        String name = path;
        if (path.endsWith("/")) {
            name = name.substring(0, path.length() - 1);
        }

        int index = name.lastIndexOf('/');
        if (index >= 0) {
            name = name.substring(index + 1);
        } else {
            name = "/";
        }
        return name;
    }

    @Override
    public String getName() {
        // For listed children, the entry's filename is the name the server reported.
        return getFile() != null ? getFile().getFilename() : getFileNameFromPath();
    }

    @Override
    public boolean isDirectory() {
        // False when the stat failed, which also sends delete to rm.
        return getFile() != null && getFile().getAttrs().isDir();
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public long lastModified() {
        // The server gives seconds, scaled to milliseconds in long arithmetic; an mtime of 1200
        // becomes 1,200,000. A failed stat gives 0.
        return getFile() != null ? getFile().getAttrs().getMTime() * 1000L : 0L;
    }

    @Override
    public long length() {
        // Also 0 when the stat failed; openInputStream skips its empty-stream shortcut only in
        // that case.
        return getFile() != null ? getFile().getAttrs().getSize() : 0L;
    }

    @Override
    public boolean mkdir() {
        try {
            Boolean result = syncExec(new Executable<Boolean>() {
                @Override
                public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {
                    channel.mkdir(path);
                    return true;
                }
            });
            if (result != null)
                return result;
        } catch (SftpException e) {
            // ignore
        }
        return false;
    }

    @Override
    public boolean mkdirs() {
        // No intermediate folders are created, so this behaves exactly like mkdir.
        return mkdir();
    }

    @Override
    public String getPath() {
        return getPath(info, path);
    }

    /**
     * The path of a file of an SFTP, FTP or FTPS connection (FTPInfo extends SFTPInfo).
     */
    static String getPath(SFTPInfo info, String path) {
        // With username "u", password "p", server "h", port 22 and path "dir", this gives the
        // prefix followed by "u%3Ap%40h:22/dir", where %3A and %40 are the URL encodings of ':'
        // and '@'.
        StringBuilder builder = new StringBuilder();
        builder.append(info.getPrefix());

        // A blank username drops the credentials entirely, and a password is only added after a
        // username.
        if (info.username != null && info.username.trim().length() > 0) {
            builder.append(info.username);
            if (info.password != null && info.password.length() > 0) {
                builder.append("%3A").append(info.password);
            }
            builder.append("%40");
        }

        builder.append(info.server).append(":").append(info.port);

        // Keeps exactly one slash between the port and a relative path; an empty path adds
        // nothing.
        if (!"".equals(path) && !path.startsWith("/")) {
            builder.append("/");
        }
        builder.append(path);

        return builder.toString();
    }

    @Override
    public Object getContent() {
        return this;
    }

    @Override
    public IFileWrapper getParentFile() {
        if (!hasParent())
            return null;

        String name = path;
        if (path.endsWith("/")) {
            name = name.substring(0, path.length() - 1);
        }

        int index = name.lastIndexOf('/');
        if (index > 0) {
            name = name.substring(0, index);
        } else {
            name = "/";
        }
        return new SFTPWrapper(sshSession, info, name);
    }

    @Override
    public boolean hasParent() {
        // Both "/" and "" are the root.
        return !"/".equals(path) && !"".equals(path);
    }

    @Override
    public boolean renameTo(IFileWrapper file) {
        if (file instanceof SFTPWrapper) {
            final SFTPWrapper to = (SFTPWrapper) file;
            // both wrapper should under same connection
            if (info.toString().equals(to.info.toString())) {

                try {
                    Boolean result = syncExec(new Executable<Boolean>() {

                        @Override
                        public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {
                            channel.rename(path, to.path);
                            return true;
                        }

                    });
                    if (result != null)
                        return result;
                } catch (SftpException e) {
                    Log.e("com.draravel.fm", "Error when rename sftp file: " + path, e);
                }
            }
        }

        return false;
    }

    @Override
    protected IFileWrapper[] doListFiles() {
        IFileWrapper[] result;

        this.children = new ArrayList<IFileWrapper>();
        try {
            // The return value is ignored; when no connection is made nothing throws and an empty
            // array results.
            asyncExec(new Executable<Void>() {

                @SuppressWarnings("unchecked")
                @Override
                public Void execute(ChannelSftp channel, boolean sync) throws SftpException {

                    Vector<LsEntry> list = channel.ls(path);
                    String dir = path;

                    // Ensures exactly one slash when joining, so "/home" and "/home/" both give
                    // "/home/x".
                    if (!dir.endsWith("/")) {
                        dir += "/";
                    }

                    for (LsEntry entry : list) {
                        // the server lists the folder itself and its parent too
                        if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename()))
                            continue;
                        // Each child gets its listed entry and this wrapper's session reference.
                        children.add(new SFTPWrapper(sshSession, entry, info, dir + entry.getFilename()));
                    }

                    return null;
                }

            });

            result = children.toArray(new IFileWrapper[children.size()]);

        } catch (SftpException e) {
            Log.e("com.draravel.fm", "Error when list ftp files: ", e);
            result = new IFileWrapper[0];
        }
        return result;
    }

    @Override
    public void setLastModified(final long lastModified) {
        try {
            // Milliseconds are cut to whole seconds and cast to int; any failure is silently
            // dropped.
            syncExec(new Executable<Void>() {

                @Override
                public Void execute(ChannelSftp channel, boolean sync) throws SftpException {
                    channel.setMtime(path, (int) (lastModified / 1000));
                    return null;
                }

            });

        } catch (SftpException e) {
        }
    }

    @Override
    public void saveFile(final InputStream in, long length, final int refreshInterval, final ProgressListener listener) throws IOException {

        if (in == null)
            throw new IOException("Error when save file to " + getName() + ", input stream is null!");

        try {
            Boolean result = asyncExec(new Executable<Boolean>() {

                @Override
                public Boolean execute(ChannelSftp channel, boolean sync) throws SftpException {
                    try {
                        OutputStream out = channel.put(path);

                        // Each count step is one read, not a fixed number of bytes.
                        byte[] buffer = new byte[Constants.BSIZE];
                        int len, count = 0, total = 0;
                        while ((len = in.read(buffer)) != -1) {
                            if ((listener != null) && listener.isAborted()) {
                                // Aborting stops the copy, but the bytes already written are still
                                // flushed and closed, and the call returns normally.
                                break;
                            }

                            out.write(buffer, 0, len);

                            count++;
                            total += len;

                            // Progress is reported in batches. With refreshInterval 3 and reads of
                            // 1000, 1000 and 500 bytes, onProgress gets 2500 and the batch
                            // restarts.
                            if (count == refreshInterval) {
                                count = 0;

                                if (listener != null)
                                    listener.onProgress(total);

                                total = 0;
                            }
                        }

                        // Reports the bytes of a final, partial batch.
                        if (total != 0 && listener != null) {
                            listener.onProgress(total);
                        }

                        out.flush();

                        try {
                            out.close();
                        } catch (Throwable t) {
                            // ignore
                        }

                        return true;
                    } catch (IOException e) {
                        // -17 marks an IOException being carried out through the callback, which
                        // only allows SftpException.
                        throw (SftpException) new SftpException(-17, "").initCause(e);
                    }

                }

            });

            // Null means no session or channel could be opened.
            if (result == null)
                throw new IOException("SFTP Client can not connected: " + info.toString());
        } catch (SftpException e) {
            // Rethrows the carried IOException itself; other SFTP errors are wrapped with the
            // target path.
            if (e.getCause() instanceof IOException && e.id == -17)
                throw (IOException) e.getCause();
            else
                throw (IOException) new IOException("Error when store file to " + path).initCause(e);
        }

    }

    /**
     * Delegates all reads to the JSch stream and, on close, releases the channel or session that
     * produced it.
     */
    static class InputStreamWrapper extends InputStream {
        private InputStream in;
        private ChannelSftp channel;
        private boolean sync;

        public InputStreamWrapper(InputStream in, ChannelSftp channel, boolean sync) {
            this.in = in;
            this.channel = channel;
            this.sync = sync;
        }

        @Override
        public int available() throws IOException {
            return in.available();
        }

        @Override
        public void close() throws IOException {
            // The inner stream is closed first, and the finally block still releases the
            // connection if that throws.
            try {
                in.close();
            } finally {
                // With sync true the shared session stays open and only this channel closes;
                // otherwise the whole dedicated session is disconnected. Errors from either are
                // suppressed.
                if (channel != null)
                    if (sync)
                        try {
                            channel.disconnect();
                        } catch (Throwable t) {
                            // ignore
                        }
                    else
                        try {
                            channel.getSession().disconnect();
                        } catch (Throwable t) {
                            // ignore
                        }
            }
        }

        @Override
        public void mark(int readlimit) {
            in.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return in.markSupported();
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return in.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        @Override
        public synchronized void reset() throws IOException {
            in.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return in.skip(n);
        }

    }

}
