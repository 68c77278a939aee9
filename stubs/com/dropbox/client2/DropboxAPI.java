/*
 * Stand-in for the old Dropbox SDK's DropboxAPI (API v1): the calls the app makes, sent as HTTP requests
 * to api.dropbox.com / api-content.dropbox.com (see RESTUtility.url for the replacement server).
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.Session;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    private static final int CHUNK_SIZE = 4 * 1024 * 1024;

    /**
     * A listing asked for with no limit lists this many entries at most.
     */
    private static final int DEFAULT_FILE_LIMIT = 25000;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * A file's or folder's metadata, with its contents when list is set. The server keeps no revisions:
     * the app passes null for every hash, rev and parentRev, and they are not sent.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        HttpURLConnection conn = request("GET", RESTUtility.API_HOST, "/1/metadata/" + root() + path,
                "file_limit", String.valueOf(fileLimit <= 0 ? DEFAULT_FILE_LIMIT : fileLimit), "list", String.valueOf(list));
        return new Entry(RESTUtility.executeJson(conn));
    }

    public Account accountInfo() throws DropboxException {
        return new Account(RESTUtility.executeJson(request("GET", RESTUtility.API_HOST, "/1/account/info")));
    }

    /**
     * The rev argument is never sent, so this always reads the newest version of the file, unlike
     * the SDK, which asks the server for that revision when rev is given.
     */
    public InputStream getFileStream(String path, String rev) throws DropboxException {
        return RESTUtility.execute(request("GET", RESTUtility.CONTENT_HOST, "/1/files/" + root() + path));
    }

    /**
     * The file from offset on: length bytes at most, or up to its end when length is 0 or less.
     */
    public InputStream getFileStream(String path, String rev, long offset, long length) throws DropboxException {
        // rev is ignored here too, as in the method above.
        HttpURLConnection conn = request("GET", RESTUtility.CONTENT_HOST, "/1/files/" + root() + path);
        conn.setRequestProperty("Range", "bytes=" + offset + "-" + (length > 0 ? String.valueOf(offset + length - 1) : ""));
        return RESTUtility.execute(conn);
    }

    /**
     * Uploads a new file; if the path is taken, the server stores it under a free name, e.g. "a (1).txt".
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        // parentRev is never sent and overwrite is always false, unlike the SDK, which sends
        // parentRev with the upload.
        HttpURLConnection conn = request("PUT", RESTUtility.CONTENT_HOST, "/1/files_put/" + root() + path,
                "overwrite", "false");
        return send(conn, is, length, listener);
    }

    /**
     * An upload that replaces the file at path; it starts with upload(), and abort() stops it.
     */
    public UploadRequest putFileOverwriteRequest(String path, final InputStream is, final long length,
            final ProgressListener listener) throws DropboxException {
        final HttpURLConnection conn = request("PUT", RESTUtility.CONTENT_HOST, "/1/files_put/" + root() + path,
                "overwrite", "true");
        return new UploadRequest() {
            private volatile boolean aborted;

            public Entry upload() throws DropboxException {
                if (aborted)
                    throw new DropboxException("Upload aborted");
                return send(conn, is, length, listener);
            }

            public void abort() {
                aborted = true;
                conn.disconnect();
            }
        };
    }

    public ChunkedUploader getChunkedUploader(InputStream is, long length) {
        return new ChunkedUploader(is, length);
    }

    public void delete(String path) throws DropboxException {
        fileop("delete", "path", path);
    }

    public Entry createFolder(String path) throws DropboxException {
        return fileop("create_folder", "path", path);
    }

    public Entry move(String fromPath, String toPath) throws DropboxException {
        return fileop("move", "from_path", fromPath, "to_path", toPath);
    }

    public Entry copy(String fromPath, String toPath) throws DropboxException {
        return fileop("copy", "from_path", fromPath, "to_path", toPath);
    }

    public InputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
        return RESTUtility.execute(request("GET", RESTUtility.CONTENT_HOST, "/1/thumbnails/" + root() + path,
                "size", size.name, "format", format.name().toLowerCase()));
    }

    private Entry fileop(String op, String... params) throws DropboxException {
        String[] all = new String[params.length + 2];
        all[0] = "root";
        all[1] = root();
        System.arraycopy(params, 0, all, 2, params.length);
        return new Entry(RESTUtility.executeJson(request("POST", RESTUtility.API_HOST, "/1/fileops/" + op, all)));
    }

    private String root() {
        return session.getAccessType().root;
    }

    private HttpURLConnection request(String method, String host, String path, String... params) throws DropboxException {
        AccessTokenPair token = session.getAccessTokenPair();
        return RESTUtility.request(method, host, RESTUtility.encodePath(path), session.getAppKeyPair(),
                token == null ? null : token.key, token == null ? null : token.secret, params);
    }

    /**
     * Sends length bytes of is as the request body, telling listener the bytes sent so far.
     */
    private static Entry send(HttpURLConnection conn, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        try {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(length);
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[64 * 1024];
            long sent = 0;
            while (sent < length) {
                int n = is.read(buf, 0, (int) Math.min(buf.length, length - sent));
                if (n < 0)
                    throw new IOException("The stream ended after " + sent + " of " + length + " bytes");
                out.write(buf, 0, n);
                sent += n;
                if (listener != null)
                    listener.onProgress(sent, length);
            }
            out.close();
        } catch (IOException e) {
            conn.disconnect();
            throw new DropboxException("Upload failed: " + conn.getURL().getPath(), e);
        }
        return new Entry(RESTUtility.executeJson(conn));
    }

    /**
     * Only a few of the SDK Entry's fields are filled here; rev, hash, mimeType, size and others
     * are absent.
     */
    public static class Entry {
        public long bytes;
        public String modified;
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        public List<Entry> contents;

        Entry(JsonObject json) {
            bytes = json.get("bytes").getAsLong();
            modified = json.has("modified") ? json.get("modified").getAsString() : null;
            path = json.get("path").getAsString();
            isDir = json.get("is_dir").getAsBoolean();
            isDeleted = json.has("is_deleted") && json.get("is_deleted").getAsBoolean();
            if (json.has("contents")) {
                contents = new ArrayList<Entry>();
                for (JsonElement e : json.getAsJsonArray("contents"))
                    contents.add(new Entry(e.getAsJsonObject()));
            }
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /**
     * Only the display name is read, of the fields the SDK's Account carries, such as uid and
     * quota.
     */
    public static class Account {
        public String displayName;

        Account(JsonObject json) {
            displayName = json.get("display_name").getAsString();
        }
    }

    public interface UploadRequest {
        Entry upload() throws DropboxException;

        void abort();
    }

    public enum ThumbSize {
        ICON_64x64("s"), ICON_128x128("m");

        final String name;

        ThumbSize(String name) {
            this.name = name;
        }
    }

    /**
     * JPEG only, where the SDK also offers PNG.
     */
    public enum ThumbFormat {
        JPEG
    }

    /**
     * Sends a large file in chunks of 4 MiB to /1/chunked_upload; finish() puts it at its path. A chunk
     * that failed is kept and sent again by the next upload().
     */
    public class ChunkedUploader {
        private final InputStream stream;
        private final long length;
        private long offset;
        private String uploadId;
        private byte[] chunk;
        private int chunkLength;
        private boolean ended;
        private volatile boolean aborted;
        private volatile HttpURLConnection conn;

        ChunkedUploader(InputStream stream, long length) {
            this.stream = stream;
            this.length = length;
        }

        public boolean isComplete() {
            return chunk == null && (ended || offset >= length);
        }

        public void abort() {
            aborted = true;
            HttpURLConnection c = conn;
            if (c != null)
                c.disconnect();
        }

        public void upload(ProgressListener listener) throws DropboxException {
            while (!isComplete()) {
                if (aborted)
                    throw new DropboxException("Upload aborted");
                if (chunk == null && !readChunk())
                    continue;

                conn = request("PUT", RESTUtility.CONTENT_HOST, "/1/chunked_upload", "upload_id", uploadId,
                        "offset", String.valueOf(offset));
                try {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(chunkLength);
                    OutputStream out = conn.getOutputStream();
                    out.write(chunk, 0, chunkLength);
                    out.close();
                } catch (IOException e) {
                    conn.disconnect();
                    throw new DropboxException("Chunk upload failed at " + offset, e);
                }
                JsonObject answer = RESTUtility.executeJson(conn);
                if (answer.get("offset").getAsLong() != offset + chunkLength)
                    throw new DropboxException("The server has " + answer.get("offset").getAsLong() + " bytes, not "
                            + (offset + chunkLength));
                uploadId = answer.get("upload_id").getAsString();
                offset += chunkLength;
                chunk = null;
                if (listener != null)
                    listener.onProgress(offset, length);
            }
        }

        /**
         * Reads the next chunk; false when the stream has ended.
         */
        private boolean readChunk() throws DropboxException {
            byte[] buf = new byte[(int) Math.min(CHUNK_SIZE, length - offset)];
            int n = 0;
            try {
                for (int r; n < buf.length && (r = stream.read(buf, n, buf.length - n)) > 0; )
                    n += r;
            } catch (IOException e) {
                throw new DropboxException("Can't read the file to upload", e);
            }
            if (n == 0) {
                ended = true;
                return false;
            }
            chunk = buf;
            chunkLength = n;
            return true;
        }

        /**
         * Puts the uploaded chunks at path, replacing a file there.
         */
        public Entry finish(String path, String parentRev) throws DropboxException {
            return new Entry(RESTUtility.executeJson(request("POST", RESTUtility.CONTENT_HOST,
                    "/1/commit_chunked_upload/" + root() + path, "upload_id", uploadId, "overwrite", "true")));
        }
    }
}
