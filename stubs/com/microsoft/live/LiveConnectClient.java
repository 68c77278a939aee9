/*
 * Stand-in for the Live SDK's LiveConnectClient: calls the Live Connect REST API (apis.live.net/v5.0, or
 * the replacement server when the system property "replacement.server" is set) with the session's token.
 */
package com.microsoft.live;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK's client, only these calls exist: there is no getAsync, postAsync, putAsync,
 * deleteAsync, moveAsync, copy or downloadAsync, and no overloads that take a userState.
 */
public class LiveConnectClient {
    private static final String API_URL = "https://apis.live.net/v5.0/";
    private static final int TIMEOUT = 30 * 1000;

    private final LiveConnectSession session;
    private HttpClient httpClient;

    public LiveConnectClient(LiveConnectSession session) {
        this.session = session;
    }

    public LiveConnectSession getSession() {
        return session;
    }

    /** The socket factory of https connections; subclasses may trust other certificates. */
    protected SSLSocketFactory createSSLSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    public LiveOperation get(String path) throws LiveOperationException {
        return execute(new LiveOperation(new HttpGet(toUrl(path))));
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        return execute(new LiveOperation(new HttpDelete(toUrl(path))));
    }

    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        return execute(new LiveOperation(withBody(new HttpPost(toUrl(path)), body)));
    }

    public LiveOperation put(String path, JSONObject body) throws LiveOperationException {
        return execute(new LiveOperation(withBody(new HttpPut(toUrl(path)), body)));
    }

    /** Moves the item at path into the folder destination. */
    public LiveOperation move(String path, String destination) throws LiveOperationException {
        return execute(new LiveOperation(toFolder("MOVE", path, destination)));
    }

    /** Copies the file at path into the folder destination; the listener is called on another thread. */
    public LiveOperation copyAsync(String path, String destination, LiveOperationListener listener) {
        LiveOperation operation = new LiveOperation(toFolder("COPY", path, destination));
        executeAsync(operation, listener);
        return operation;
    }

    /** Uploads into the folder path; an existing file of that name is kept and an error answered. */
    public LiveOperation upload(String path, String filename, InputStream input) throws LiveOperationException {
        HttpPut put = new HttpPut(toUploadUrl(path, filename, "false"));
        put.setEntity(new InputStreamEntity(input, -1));
        return execute(new LiveOperation(put));
    }

    /**
     * Uploads length bytes of input into the folder path (which may carry a query) on another thread,
     * reporting progress as the bytes go out.
     */
    public LiveOperation uploadAsync(String path, String filename, InputStream input, final long length,
            OverwriteOption option, final LiveUploadOperationListener listener, Object userState) {
        // userState is ignored here, while the SDK keeps it on the operation for getUserState().
        // Progress, completion and failure reach the listener on worker threads rather than on the
        // main thread.
        HttpPut put = new HttpPut(toUploadUrl(path, filename, option.value));
        final LiveOperation operation = new LiveOperation(put);
        put.setEntity(new InputStreamEntity(input, length) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                super.writeTo(new FilterOutputStream(out) {
                    private long sent;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                        sent += len;
                        listener.onUploadProgress((int) length, (int) (length - sent), operation);
                    }
                });
            }
        });
        executeAsync(operation, new LiveOperationListener() {
            public void onComplete(LiveOperation done) {
                listener.onUploadCompleted(done);
            }

            public void onError(LiveOperationException exception, LiveOperation done) {
                listener.onUploadFailed(exception, done);
            }
        });
        return operation;
    }

    /** Opens the body of path (redirects followed); an error answer throws. */
    public LiveDownloadOperation download(String path) throws LiveOperationException {
        HttpGet get = new HttpGet(toUrl(path));
        get.addHeader("Authorization", "bearer " + session.getAccessToken());
        try {
            HttpResponse response = getHttpClient().execute(get);
            int status = response.getStatusLine().getStatusCode();
            if (status / 100 != 2) {
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
                throw new LiveOperationException("Download of " + path + " failed with " + status + ": " + body);
            }
            return new LiveDownloadOperation(response.getEntity().getContent());
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** Executes operation on another thread; the listener is called once the caller waits (see deliver). */
    private void executeAsync(final LiveOperation operation, final LiveOperationListener listener) {
        // The SDK reports asynchronous results on the main thread; here the listener runs on the
        // worker thread instead.
        final Thread caller = Thread.currentThread();
        ThreadExecutor.THREAD_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    execute(operation);
                    deliver(caller, operation, new Runnable() {
                        public void run() {
                            listener.onComplete(operation);
                        }
                    });
                } catch (final LiveOperationException e) {
                    deliver(caller, operation, new Runnable() {
                        public void run() {
                            listener.onError(e, operation);
                        }
                    });
                }
            }
        });
    }

    private LiveOperation execute(LiveOperation operation) throws LiveOperationException {
        operation.request.addHeader("Authorization", "bearer " + session.getAccessToken());
        String body;
        try {
            HttpResponse response = getHttpClient().execute(operation.request);
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
        try {
            // An error comes back as JSON too, under "error"; an empty answer (a deletion) is {}.
            operation.result = body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new LiveOperationException("The answer is not JSON: " + body, e);
        }
        return operation;
    }

    private synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", createSSLSocketFactory(), 443));
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return httpClient;
    }

    private static HttpRequestBase withBody(HttpEntityEnclosingRequestBase request, JSONObject body) {
        request.setEntity(new StringEntity(body.toString(), ContentType.create("application/json", "UTF-8")));
        return request;
    }

    private static HttpRequestBase toFolder(final String method, String path, String destination) {
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return method;
            }
        };
        request.setURI(URI.create(toUrl(path)));
        try {
            return withBody(request, new JSONObject().put("destination", destination));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** folder/files/name?[folder's query&]overwrite=value */
    private static String toUploadUrl(String folder, String filename, String overwrite) {
        int query = folder.indexOf('?');
        String url = (query < 0 ? folder : folder.substring(0, query)) + "/files/";
        try {
            url += URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        url += "?" + (query < 0 ? "" : folder.substring(query + 1) + "&") + "overwrite=" + overwrite;
        return toUrl(url);
    }

    private static String toUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return toServerUrl(path);
        }
        return toServerUrl(API_URL + (path.startsWith("/") ? path.substring(1) : path));
    }

    /**
     * With the system property "replacement.server" set, https://host/path becomes
     * ${replacement.server}/host/path; otherwise the address is kept.
     */
    static String toServerUrl(String url) {
        // The SDK always calls the live.net hosts; this redirect exists only in the stub.
        String server = System.getProperty("replacement.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        String rest = url.substring(url.indexOf("://") + 3);
        return (server.endsWith("/") ? server : server + "/") + rest;
    }

    private static void deliver(Thread caller, LiveOperation operation, Runnable callback) {
        if (!operation.isCancelled()) {
            deliver(caller, callback);
        }
    }

    /**
     * Runs callback once caller waits: callers wait on a lock right after starting an asynchronous call,
     * and a callback's notify before that wait would be lost. A caller that does not wait within ten
     * seconds gets the callback anyway.
     */
    static void deliver(Thread caller, Runnable callback) {
        long end = System.currentTimeMillis() + 10 * 1000;
        while (caller != Thread.currentThread() && caller.isAlive() && !isWaiting(caller)
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        callback.run();
    }

    private static boolean isWaiting(Thread thread) {
        Thread.State state = thread.getState();
        if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
            return false;
        }
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < Math.min(3, stack.length); i++) {
            if ("java.lang.Object".equals(stack[i].getClassName()) && stack[i].getMethodName().startsWith("wait")) {
                return true;
            }
        }
        return false;
    }
}
