/*
 * Stand-in for the old Box Android library's Box: the Box v1 calls the app makes, sent to
 * https://www.box.net/api/1.0/ (or ${replacement.server}/www.box.net/api/1.0/ when that system property is
 * set). Each call returns at once; its listener is called on a thread of its own once the caller waits.
 */
package com.box.androidlib;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.User;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.GetFileInfoListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.ResponseListeners.ResponseListener;
import com.box.androidlib.Utils.Cancelable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Box {

    private static final String API_URL = "https://www.box.net/api/1.0/";

    private static final Map<String, Box> instances = new HashMap<String, Box>();

    private final String apiKey;

    private Box(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized Box getInstance(String apiKey) {
        Box box = instances.get(apiKey);
        if (box == null) {
            box = new Box(apiKey);
            instances.put(apiKey, box);
        }
        return box;
    }

    /**
     * A folder with its subfolders and files (one level of them with the param "onelevel").
     */
    public void getAccountTree(final String authToken, long folderId, String[] params,
            final GetAccountTreeListener listener) {
        final List<String> query = new ArrayList<String>();
        query.add("folder_id");
        query.add(String.valueOf(folderId));
        for (String param : params) {
            query.add("params[]");
            query.add(param);
        }
        call(listener, null, () -> {
            JsonObject answer = rest("get_account_tree", authToken, query.toArray(new String[0]));
            BoxFolder folder = answer.has("tree") ? new BoxFolder(answer.getAsJsonObject("tree")) : null;
            return () -> listener.onComplete(folder, status(answer));
        });
    }

    public void getFileInfo(final String authToken, final long fileId, final GetFileInfoListener listener) {
        call(listener, null, () -> {
            JsonObject answer = rest("get_file_info", authToken, "file_id", String.valueOf(fileId));
            BoxFile file = answer.has("info") ? new BoxFile(answer.getAsJsonObject("info")) : null;
            return () -> listener.onComplete(file, status(answer));
        });
    }

    public void createFolder(final String authToken, final long parentFolderId, final String folderName,
            final boolean share, final CreateFolderListener listener) {
        call(listener, null, () -> {
            JsonObject answer = rest("create_folder", authToken, "parent_id", String.valueOf(parentFolderId),
                    "name", folderName, "share", share ? "1" : "0");
            BoxFolder folder = answer.has("folder") ? new BoxFolder(answer.getAsJsonObject("folder")) : null;
            return () -> listener.onComplete(folder, status(answer));
        });
    }

    /**
     * type is "file" or "folder"; a folder goes with all it holds.
     */
    public void delete(final String authToken, final String type, final long targetId, final DeleteListener listener) {
        call(listener, null, () -> {
            String status = status(rest("delete", authToken, "target", type, "target_id", String.valueOf(targetId)));
            return () -> listener.onComplete(status);
        });
    }

    public void rename(final String authToken, final String type, final long targetId, final String newName,
            final RenameListener listener) {
        call(listener, null, () -> {
            String status = status(rest("rename", authToken, "target", type, "target_id", String.valueOf(targetId),
                    "new_name", newName));
            return () -> listener.onComplete(status);
        });
    }

    public void move(final String authToken, final String type, final long targetId, final long destinationId,
            final MoveListener listener) {
        call(listener, null, () -> {
            String status = status(rest("move", authToken, "target", type, "target_id", String.valueOf(targetId),
                    "destination_id", String.valueOf(destinationId)));
            return () -> listener.onComplete(status);
        });
    }

    public void copy(final String authToken, final String type, final long targetId, final long destinationId,
            final CopyListener listener) {
        call(listener, null, () -> {
            String status = status(rest("copy", authToken, "target", type, "target_id", String.valueOf(targetId),
                    "destination_id", String.valueOf(destinationId)));
            return () -> listener.onComplete(status);
        });
    }

    public void getAccountInfo(final String authToken, final GetAccountInfoListener listener) {
        call(listener, null, () -> {
            JsonObject answer = rest("get_account_info", authToken);
            User user = answer.has("user") ? new User(answer.getAsJsonObject("user")) : null;
            return () -> listener.onComplete(user, status(answer));
        });
    }

    /**
     * Sends the stream as a file: with action "upload" destinationId is the folder to put it in (a file
     * of that name there is replaced), with "overwrite" it is the file whose content it replaces.
     */
    public Cancelable upload(final String authToken, final String action, final InputStream in, final String filename,
            final long destinationId, final FileUploadListener listener) {
        final Upload upload = new Upload();
        call(listener, upload, () -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(toURL(API_URL + action + "/" + authToken + "/"
                    + destinationId + "?file_name=" + encode(filename))).openConnection();
            upload.conn = conn;
            if (upload.cancelled)
                throw new IOException("Upload cancelled");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(64 * 1024);
            OutputStream out = conn.getOutputStream();
            byte[] buf = new byte[64 * 1024];
            long sent = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                if (upload.cancelled)
                    throw new IOException("Upload cancelled");
                out.write(buf, 0, n);
                sent += n;
                listener.onProgress(sent);
            }
            out.close();
            JsonObject answer = read(conn);
            BoxFile file = answer.has("files") && answer.getAsJsonArray("files").size() > 0
                    ? new BoxFile(answer.getAsJsonArray("files").get(0).getAsJsonObject()) : null;
            return () -> listener.onComplete(file, status(answer));
        });
        return upload;
    }

    /**
     * With the system property "replacement.server" set, https://host/path becomes
     * ${replacement.server}/host/path; otherwise the address is kept.
     */
    static String toURL(String url) {
        String server = System.getProperty("replacement.server");
        if (server == null || server.length() == 0)
            return url;
        return (server.endsWith("/") ? server : server + "/") + url.substring(url.indexOf("://") + 3);
    }

    private JsonObject rest(String action, String authToken, String... params) throws IOException {
        StringBuilder url = new StringBuilder(API_URL).append("rest?action=").append(action)
                .append("&api_key=").append(encode(apiKey)).append("&auth_token=").append(encode(authToken));
        for (int i = 0; i + 1 < params.length; i += 2)
            url.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        return read((HttpURLConnection) new URL(toURL(url.toString())).openConnection());
    }

    private static JsonObject read(HttpURLConnection conn) throws IOException {
        try {
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(60 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(conn.getResponseCode() + " from " + conn.getURL().getPath());
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String status(JsonObject answer) {
        return answer.get("status").getAsString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A request made on another thread; it gives the listener call to make with its answer.
     */
    private interface Call {
        Runnable run() throws IOException;
    }

    private static class Upload implements Cancelable {
        volatile boolean cancelled;
        volatile HttpURLConnection conn;

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = conn;
            if (c != null)
                c.disconnect();
        }
    }

    /**
     * Runs call on a new thread and hands its callback (or the failure) to the listener once the
     * calling thread waits. A cancelled upload calls nothing more.
     */
    private static void call(final ResponseListener listener, final Upload upload, final Call call) {
        final Thread caller = Thread.currentThread();
        new Thread(() -> {
            Runnable callback;
            try {
                callback = call.run();
            } catch (IOException e) {
                callback = () -> fail(listener, e);
            } catch (RuntimeException e) {
                IOException io = new IOException("Bad answer from Box", e);
                callback = () -> fail(listener, io);
            }
            if (upload == null || !upload.cancelled) {
                awaitWaiting(caller);
                callback.run();
            }
        }, "Box").start();
    }

    private static void fail(ResponseListener listener, IOException e) {
        if (listener instanceof FileUploadListener && e instanceof MalformedURLException)
            ((FileUploadListener) listener).onMalformedURLException((MalformedURLException) e);
        else if (listener instanceof FileUploadListener && e instanceof FileNotFoundException)
            ((FileUploadListener) listener).onFileNotFoundException((FileNotFoundException) e);
        else
            listener.onIOException(e);
    }

    /**
     * The app starts a call, then waits on a lock of its own for the listener's notify; a notify before
     * that wait would be lost. So callbacks wait until the caller is in Object.wait or parked (a latch,
     * which loses nothing), or has ended; ten seconds at most.
     */
    private static void awaitWaiting(Thread caller) {
        long end = System.currentTimeMillis() + 10 * 1000;
        while (caller.isAlive() && !inWait(caller) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean inWait(Thread thread) {
        Thread.State state = thread.getState();
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING)
            return false;
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length && i < 3; i++) {
            if ("java.lang.Object".equals(stack[i].getClassName()) && stack[i].getMethodName().startsWith("wait"))
                return true;
            if ("java.util.concurrent.locks.LockSupport".equals(stack[i].getClassName()))
                return true;
        }
        return false;
    }
}
