/*
 * Stands in for the Dropbox API v1 (api.dropbox.com, api-content.dropbox.com and the sign-in page on
 * www.dropbox.com) as the Dropbox SDK stand-in in stubs/com/dropbox calls it. Each account's files are the
 * folder <data folder>/<account>; access tokens are kept in .tokens, unfinished chunked uploads in .uploads.
 * Requests are signed OAuth 1 PLAINTEXT ("<app secret>&<token secret>"); no revisions are kept.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Http.copyTree;
import static server.Http.deleteTree;
import static server.Http.home;
import static server.Http.isImage;
import static server.Http.newToken;
import static server.Http.parseForm;
import static server.Http.receive;
import static server.Http.send;
import static server.Http.sendFile;
import static server.Http.validLogin;

/**
 * Handles three sign-in calls first, which need no access token. Every other call must carry an
 * access token whose secret matches the end of the Authorization signature, and that token decides
 * the account folder used for file calls. Uploads are written to a file in .uploads first and then
 * moved into the account folder. Every error goes out as JSON with an "error" message and an HTTP
 * status code.
 */
public class DropboxHandler implements HttpHandler {
    /** The account that the sign-in page approves when the request names none. */
    private static final String DEFAULT_ACCOUNT = "user";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final File dataDir;
    private final File uploadDir;
    private final File tokenFile;
    /** access token -> "<secret> <account>" */
    private final Properties tokens;
    /** request token -> { secret, approved account or null } */
    private final Map<String, String[]> requestTokens = new HashMap<>();

    public DropboxHandler(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, ".uploads");
        this.tokenFile = new File(dataDir, ".tokens");
        uploadDir.mkdirs();
        tokens = Http.load(tokenFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> error(exchange, 500, e.toString()), () -> {
            String path = exchange.getRequestURI().getPath();
            path = path.substring(path.indexOf('/', 1)); // drop the host segment
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> oauth = oauth(exchange);

            if (path.equals("/1/oauth/request_token")) {
                requestToken(exchange);
                return;
            } else if (path.equals("/1/oauth/authorize")) {
                authorize(exchange, params);
                return;
            } else if (path.equals("/1/oauth/access_token")) {
                accessToken(exchange, oauth);
                return;
            }

            String account = account(oauth);
            if (account == null) {
                error(exchange, 401, "Unauthorized");
                return;
            }
            File home = home(dataDir, account);
            home.mkdirs();

            if (path.equals("/1/account/info")) {
                // Only display_name is sent, unlike Dropbox, whose account info also carries uid,
                // email and quota_info.
                JsonObject info = new JsonObject();
                info.addProperty("display_name", account);
                send(exchange, 200, info);
            } else if (path.startsWith("/1/metadata/dropbox")) {
                metadata(exchange, home, path.substring("/1/metadata/dropbox".length()), params);
            } else if (path.startsWith("/1/files/dropbox")) {
                download(exchange, file(home, path.substring("/1/files/dropbox".length())), false);
            } else if (path.startsWith("/1/thumbnails/dropbox")) {
                download(exchange, file(home, path.substring("/1/thumbnails/dropbox".length())), true);
            } else if (path.startsWith("/1/files_put/dropbox")) {
                File upload = receive(exchange.getRequestBody(), File.createTempFile("put", null, uploadDir), false);
                store(exchange, home, path.substring("/1/files_put/dropbox".length()), upload, params);
            } else if (path.equals("/1/chunked_upload")) {
                chunkedUpload(exchange, params);
            } else if (path.startsWith("/1/commit_chunked_upload/dropbox")) {
                File upload = params.get("upload_id") == null ? null : new File(uploadDir, params.get("upload_id"));
                if (upload == null || !upload.getName().matches("[0-9a-f]+") || !upload.isFile())
                    error(exchange, 400, "No such upload_id");
                else
                    store(exchange, home, path.substring("/1/commit_chunked_upload/dropbox".length()), upload, params);
            } else if (path.startsWith("/1/fileops/")) {
                // Only the dropbox root is accepted in this stub, while Dropbox v1 also accepts
                // sandbox for apps kept to their own folder.
                if (!"dropbox".equals(params.get("root")))
                    error(exchange, 400, "Unknown root: " + params.get("root"));
                else
                    fileop(exchange, home, path.substring("/1/fileops/".length()), params);
            } else {
                error(exchange, 404, "No such call: " + path);
            }
        });
    }

    // sign-in: request token, approval on the sign-in page, access token

    private void requestToken(HttpExchange exchange) throws IOException {
        // Anyone gets a request token here, because the consumer key and signature are not
        // checked, unlike Dropbox, which rejects an unknown app.
        String key = newToken(8);
        String secret = newToken(8);
        synchronized (this) {
            requestTokens.put(key, new String[] { secret, null });
        }
        sendText(exchange, 200, "oauth_token_secret=" + secret + "&oauth_token=" + key);
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        // The named account is approved without any password, unlike Dropbox, whose page makes the
        // user sign in and allow the app.
        String account = params.getOrDefault("account", DEFAULT_ACCOUNT);
        String[] request;
        synchronized (this) {
            request = requestTokens.get(params.get("oauth_token"));
            if (request != null && validLogin(account))
                request[1] = account;
        }
        if (request == null || request[1] == null)
            sendText(exchange, 400, "<html><body>Unknown request token or account</body></html>");
        else
            sendText(exchange, 200, "<html><body>The app may use the Dropbox of " + account + ".</body></html>");
    }

    private void accessToken(HttpExchange exchange, Map<String, String> oauth) throws IOException {
        String key = oauth.get("oauth_token");
        String signature = oauth.getOrDefault("oauth_signature", "");
        String account = null;
        synchronized (this) {
            String[] request = requestTokens.get(key);
            if (request != null && request[1] != null && signature.endsWith("&" + request[0])) {
                requestTokens.remove(key);
                account = request[1];
            }
        }
        if (account == null) {
            error(exchange, 401, "Request token not approved");
            return;
        }
        String token = newToken(8);
        String secret = newToken(8);
        synchronized (this) {
            tokens.setProperty(token, secret + " " + account);
            Http.store(tokens, tokenFile, "Dropbox access tokens: token=secret account");
        }
        // uid here is the account name, where Dropbox sends a numeric user id.
        sendText(exchange, 200, "oauth_token_secret=" + secret + "&oauth_token=" + token + "&uid=" + account);
    }

    /** The account of a signed request, or null. */
    private synchronized String account(Map<String, String> oauth) {
        String value = oauth.get("oauth_token") == null ? null : tokens.getProperty(oauth.get("oauth_token"));
        if (value == null)
            return null;
        String[] secretAccount = value.split(" ", 2);
        // Only the token secret after the last & is compared, so the app secret in front of it is
        // never checked, unlike Dropbox, which checks both.
        return oauth.getOrDefault("oauth_signature", "").endsWith("&" + secretAccount[0]) ? secretAccount[1] : null;
    }

    // files

    private void metadata(HttpExchange exchange, File home, String path, Map<String, String> params) throws IOException {
        File file = file(home, path);
        if (file == null || !file.exists()) {
            error(exchange, 404, "Path not found: " + path);
            return;
        }
        // No hash parameter is read, so a listing always goes out in full, where Dropbox answers
        // 304 when the hash sent still matches.
        boolean list = !"false".equals(params.get("list"));
        int limit = Integer.parseInt(params.getOrDefault("file_limit", "25000"));
        String[] names = file.list();
        if (list && names != null && names.length > limit)
            error(exchange, 406, "Too many files: " + names.length);
        else
            send(exchange, 200, entry(home, file, list));
    }

    /** Serves a file, from the Range header's first byte on if there is one; a thumbnail is the image itself. */
    private void download(HttpExchange exchange, File file, boolean thumbnail) throws IOException {
        if (file == null || !file.isFile()) {
            error(exchange, 404, "File not found");
            return;
        }
        if (thumbnail && !isImage(file.getName())) {
            error(exchange, 415, "No thumbnail for this file");
            return;
        }
        // The original bytes go out labelled image/jpeg, and the size and format parameters are
        // ignored, unlike Dropbox, which scales and converts the image.
        if (!sendFile(exchange, file, thumbnail ? "image/jpeg" : Http.BINARY, !thumbnail))
            error(exchange, 416, "Range not satisfiable");
    }

    /** Appends a chunk to an upload (a new one without upload_id); a chunk sent again replaces its tail. */
    private void chunkedUpload(HttpExchange exchange, Map<String, String> params) throws IOException {
        String id = params.get("upload_id");
        File upload = new File(uploadDir, id == null ? newToken(8) : id);
        if (id != null && (!id.matches("[0-9a-f]+") || !upload.isFile())) {
            error(exchange, 404, "No such upload_id");
            return;
        }
        long offset = Long.parseLong(params.getOrDefault("offset", "0"));
        if (offset > upload.length()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "Offset " + offset + " past the " + upload.length() + " bytes received");
            answer.addProperty("upload_id", upload.getName());
            answer.addProperty("offset", upload.length());
            send(exchange, 400, answer);
            return;
        }
        try (RandomAccessFile out = new RandomAccessFile(upload, "rw")) {
            out.setLength(offset);
        }
        receive(exchange.getRequestBody(), upload, true);
        JsonObject answer = new JsonObject();
        answer.addProperty("upload_id", upload.getName());
        answer.addProperty("offset", upload.length());
        answer.addProperty("expires", date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        send(exchange, 200, answer);
    }

    /** Puts an uploaded file at path; without overwrite=true a taken path gives "name (1).ext" etc. */
    private void store(HttpExchange exchange, File home, String path, File upload, Map<String, String> params)
            throws IOException {
        File target = file(home, path);
        if (target == null || target.equals(home) || target.isDirectory()) {
            upload.delete();
            error(exchange, 403, "Can't write a file at " + path);
            return;
        }
        if (!"true".equals(params.getOrDefault("overwrite", "true"))) {
            String name = target.getName();
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            for (int i = 1; target.exists(); i++)
                target = new File(target.getParentFile(), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        }
        target.getParentFile().mkdirs();
        Files.move(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        send(exchange, 200, entry(home, target, false));
    }

    private void fileop(HttpExchange exchange, File home, String op, Map<String, String> params) throws IOException {
        if (op.equals("delete") || op.equals("create_folder")) {
            String path = params.getOrDefault("path", "");
            File file = file(home, path);
            if (file == null || file.equals(home)) {
                error(exchange, 403, "Not allowed: " + path);
            } else if (op.equals("delete")) {
                if (!file.exists()) {
                    error(exchange, 404, "Path not found: " + path);
                    return;
                }
                JsonObject entry = entry(home, file, false);
                entry.addProperty("is_deleted", true);
                deleteTree(file.toPath());
                send(exchange, 200, entry);
            } else if (file.exists()) {
                error(exchange, 403, "Already exists: " + path);
            } else if (!file.mkdirs()) {
                error(exchange, 403, "Can't create " + path);
            } else {
                send(exchange, 200, entry(home, file, false));
            }
        } else if (op.equals("move") || op.equals("copy")) {
            File from = file(home, params.getOrDefault("from_path", ""));
            File to = file(home, params.getOrDefault("to_path", ""));
            if (from == null || !from.exists()) {
                error(exchange, 404, "Path not found: " + params.get("from_path"));
            } else if (to == null || to.exists() || from.equals(home) || (to.getPath() + "/").startsWith(from.getPath() + "/")) {
                error(exchange, 403, "Can't " + op + " to " + params.get("to_path"));
            } else {
                to.getParentFile().mkdirs();
                if (op.equals("move"))
                    Files.move(from.toPath(), to.toPath());
                else
                    copyTree(from, to);
                send(exchange, 200, entry(home, to, false));
            }
        } else {
            error(exchange, 404, "No such file operation: " + op);
        }
    }

    private JsonObject entry(File home, File file, boolean list) {
        // Entries carry no rev, hash, size text, root, icon or thumb_exists, which Dropbox v1
        // metadata includes.
        JsonObject entry = new JsonObject();
        String path = home.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        entry.addProperty("path", "/" + path);
        entry.addProperty("is_dir", file.isDirectory());
        entry.addProperty("bytes", file.isDirectory() ? 0 : file.length());
        entry.addProperty("modified", date(file.lastModified()));
        entry.addProperty("is_deleted", false);
        if (list && file.isDirectory()) {
            JsonArray contents = new JsonArray();
            String[] names = file.list();
            Arrays.sort(names);
            for (String name : names)
                contents.add(entry(home, new File(file, name), false));
            entry.add("contents", contents);
        }
        return entry;
    }

    /** The file for a Dropbox path inside home, or null if the path leads out of it. */
    private static File file(File home, String path) {
        File file = home.toPath().resolve(path.replaceFirst("^/+", "")).normalize().toFile();
        return file.toPath().startsWith(home.toPath()) ? file : null;
    }

    private static String date(long time) {
        return Http.date(time, "EEE, dd MMM yyyy HH:mm:ss Z", "UTC");
    }

    private static Map<String, String> oauth(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find())
                map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        Http.sendText(exchange, code, text.startsWith("<html>") ? "text/html" : "text/plain", text);
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        send(exchange, code, json);
    }
}
