/*
 * Stands in for Ubuntu One as UbuntuHelper and UbuntuWrapper call it: the sign-on service
 * (login.ubuntu.com), the file storage API (one.ubuntu.com/api/file_storage/v1, JSON nodes) and the
 * content host (files.one.ubuntu.com). Accounts are the lines email=password of <data folder>/.passwords;
 * the volume "/~/Ubuntu One" of an account is the folder <data folder>/<email>/Ubuntu One. Requests are
 * signed OAuth 1: the signature is not checked, the token (kept in .tokens) names the account.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Http.checkPassword;
import static server.Http.date;
import static server.Http.deleteTree;
import static server.Http.newToken;
import static server.Http.parseForm;
import static server.Http.readJson;
import static server.Http.receive;
import static server.Http.send;
import static server.Http.sendFile;
import static server.Http.sendText;

public class UbuntuHandler implements HttpHandler {
    private static final String VOLUME = "Ubuntu One";
    private static final String NODES = "/api/file_storage/v1";
    private static final String CONTENT = "/content";
    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private final File dataDir;
    private final File tokenFile;
    /** token -> account */
    private final Properties tokens;

    public UbuntuHandler(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.tokenFile = new File(dataDir, ".tokens");
        dataDir.mkdirs();
        tokens = Http.load(tokenFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> sendText(exchange, 500, e.toString()), () -> {
            String path = exchange.getRequestURI().getPath();
            String host = path.substring(1, path.indexOf('/', 1));
            path = path.substring(host.length() + 1);
            String method = exchange.getRequestMethod();
            if (host.equals("login.ubuntu.com") && path.equals("/api/1.0/authentications") && method.equals("GET")
                    && String.valueOf(exchange.getRequestURI().getQuery()).contains("ws.op=authenticate")) {
                authenticate(exchange);
                return;
            }

            String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                sendText(exchange, 401, "Unknown or missing OAuth token");
                return;
            }
            File home = new File(dataDir, account).getAbsoluteFile();
            new File(home, VOLUME).mkdirs();
            if (host.equals("one.ubuntu.com") && path.equals("/oauth/sso-finished-so-go-get-tokens/")) {
                sendText(exchange, 200, "ok");
            } else if (host.equals("one.ubuntu.com") && path.startsWith(NODES + "/~/")) {
                node(exchange, home, file(home, path.substring(NODES.length())));
            } else if (host.equals("files.one.ubuntu.com") && path.startsWith(CONTENT + "/~/")) {
                content(exchange, home, file(home, path.substring(CONTENT.length())));
            } else {
                sendText(exchange, 404, "No such call: " + host + path);
            }
        });
    }

    /** The sign-on service: an email and password (Basic) buy a token and the consumer that goes with it. */
    private void authenticate(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = header == null || !header.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                        .split(":", 2);
        if (credentials.length != 2 || !checkPassword(dataDir, credentials[0], credentials[1])) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "INVALID_CREDENTIALS");
            error.addProperty("message", "Your email/password isn't correct.");
            send(exchange, 401, error);
            return;
        }
        JsonObject answer = new JsonObject();
        String token = newToken(16);
        answer.addProperty("consumer_key", newToken(16));
        answer.addProperty("consumer_secret", newToken(16));
        answer.addProperty("token", token);
        answer.addProperty("token_secret", newToken(16));
        answer.addProperty("name", parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("token_name", ""));
        synchronized (this) {
            tokens.setProperty(token, credentials[0]);
            Http.store(tokens, tokenFile, "Ubuntu One OAuth tokens: token=account");
        }
        send(exchange, 200, answer);
    }

    /** The account of the request's OAuth token, or null. */
    private synchronized String account(String authorization) {
        Matcher m = authorization == null ? null : OAUTH_TOKEN.matcher(authorization);
        return m != null && m.find() ? tokens.getProperty(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
    }

    /** The file storage API on a node: GET (with include_children), PUT (kind directory, or a new path), DELETE. */
    private void node(HttpExchange exchange, File home, File file) throws IOException {
        String method = exchange.getRequestMethod();
        JsonObject request = method.equals("PUT") ? readJson(exchange) : null;
        if (file == null || !file.exists() && (request == null || request.get("kind") == null)) {
            sendText(exchange, 404, "No such node");
        } else if (method.equals("GET")) {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            send(exchange, 200, node(home, file, query.contains("include_children=true")));
        } else if (method.equals("DELETE") && !isVolume(home, file)) {
            deleteTree(file.toPath());
            exchange.sendResponseHeaders(200, -1);
        } else if (method.equals("PUT")) {
            JsonElement kind = request.get("kind");
            JsonElement path = request.get("path");
            if (kind != null && "directory".equals(kind.getAsString())) {
                if (!file.getParentFile().isDirectory() || file.isFile()) {
                    sendText(exchange, 409, "Parent missing or a file there");
                    return;
                }
                boolean created = file.mkdir();
                send(exchange, created ? 201 : 200, node(home, file, false));
            } else if (path != null && !isVolume(home, file)) {
                File volume = new File(home, home.toPath().relativize(file.toPath()).getName(0).toString());
                File target = volume.toPath().resolve(path.getAsString().replaceFirst("^/+", "")).normalize().toFile();
                if (!target.toPath().startsWith(volume.toPath()) || target.exists()
                        || !target.getParentFile().isDirectory() || target.toPath().startsWith(file.toPath())) {
                    sendText(exchange, 409, "Can't move to " + path.getAsString());
                    return;
                }
                Files.move(file.toPath(), target.toPath());
                send(exchange, 200, node(home, target, false));
            } else {
                sendText(exchange, 400, "Expected {\"kind\":\"directory\"} or {\"path\":...}");
            }
        } else {
            sendText(exchange, 400, "Not allowed: " + method);
        }
    }

    /** The content host: GET a file (with Range), PUT a file's new content. */
    private void content(HttpExchange exchange, File home, File file) throws IOException {
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && file != null && file.isFile()) {
            if (!sendFile(exchange, file, Http.BINARY, true))
                sendText(exchange, 416, "Range not satisfiable");
        } else if (method.equals("PUT") && file != null && !isVolume(home, file) && !file.isDirectory()
                && file.getParentFile().isDirectory()) {
            boolean created = !file.exists();
            File temp = File.createTempFile(".upload", null, dataDir);
            try {
                receive(exchange.getRequestBody(), temp, false);
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                temp.delete();
            }
            send(exchange, created ? 201 : 200, node(home, file, false));
        } else {
            sendText(exchange, 404, "No such file");
        }
    }

    private static JsonObject node(File home, File file, boolean withChildren) {
        File volume = new File(home, home.toPath().relativize(file.toPath()).getName(0).toString());
        String path = "/" + volume.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        String resourcePath = "/~/" + volume.getName() + (path.equals("/") ? "" : path);
        JsonObject json = new JsonObject();
        json.addProperty("resource_path", resourcePath);
        json.addProperty("kind", file.isDirectory() ? "directory" : "file");
        json.addProperty("path", path);
        json.addProperty("parent_path", file.equals(volume) ? null
                : resourcePath.substring(0, resourcePath.lastIndexOf('/')));
        json.addProperty("volume_path", "/volumes/~/" + volume.getName());
        json.addProperty("content_path", CONTENT + resourcePath);
        json.addProperty("is_public", false);
        json.addProperty("when_changed", date(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"));
        if (file.isDirectory()) {
            String[] names = file.list();
            Arrays.sort(names);
            json.addProperty("has_children", names.length > 0);
            if (withChildren) {
                JsonArray children = new JsonArray();
                for (String name : names)
                    children.add(node(home, new File(file, name), false));
                json.add("children", children);
            }
        } else {
            json.addProperty("size", file.length());
        }
        return json;
    }

    /** The file of a path "/~/<volume>/...", or null if it leads out of the account's volumes. */
    private static File file(File home, String path) {
        Path root = home.toPath();
        Path file = root.resolve(path.substring("/~/".length())).normalize();
        if (!file.startsWith(root) || file.equals(root)
                || !root.resolve(root.relativize(file).getName(0)).toFile().isDirectory())
            return null;
        return file.toFile();
    }

    private static boolean isVolume(File home, File file) {
        return home.equals(file.getParentFile());
    }
}
