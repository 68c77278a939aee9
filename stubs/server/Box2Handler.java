/*
 * Stands in for the Box API v2 as BoxHelper2, AuthBoxActivity2 and BoxWrapper2 call it: the OAuth 2 sign-in
 * page and token endpoint (api.box.com/oauth2), users/me, files and folders (api.box.com/2.0) and uploads
 * (upload.box.com/api/2.0). Each account's files are the folder <data folder>/<account>; ids are inode
 * numbers, the root folder is "0". Tokens name their account and access tokens their expiry, so an
 * expired one gets 401. The static helpers at the end are shared with GDriveHandler.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Box2Handler implements HttpHandler {
    /** The account the sign-in page signs in when the request names none (box_login). */
    public static final String DEFAULT_ACCOUNT = "user";
    /** Seconds an access token lasts. */
    static final long TOKEN_LIFETIME = 3600;
    private static final String ROOT = "0";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dataDir;
    private final File uploadDir;

    public Box2Handler(File dataDir) {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, ".uploads");
        uploadDir.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] segments = segments(exchange); // host, then the path
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (segments.length == 3 && "oauth2".equals(segments[1])) {
                if ("authorize".equals(segments[2]) && "GET".equals(method)) {
                    authorize(exchange, query);
                    return;
                } else if ("token".equals(segments[2]) && "POST".equals(method)) {
                    token(exchange);
                    return;
                }
            }
            String account = tokenAccount(dataDir, "box_access", bearer(exchange));
            if (account == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate",
                        "Bearer realm=\"Service\", error=\"invalid_token\", error_description=\"The access token provided is invalid.\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            File home = new File(dataDir, account).toPath().toAbsolutePath().normalize().toFile();
            if ("api.box.com".equals(segments[0]) && segments.length > 2 && "2.0".equals(segments[1])) {
                api(exchange, home, account, method, Arrays.copyOfRange(segments, 2, segments.length), query);
            } else if ("upload.box.com".equals(segments[0]) && segments.length > 3 && "api".equals(segments[1])
                    && "2.0".equals(segments[2]) && "files".equals(segments[3]) && "POST".equals(method)) {
                upload(exchange, home, Arrays.copyOfRange(segments, 4, segments.length));
            } else {
                error(exchange, 404, "not_found", "No such call: " + exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException | IOException e) {
            try {
                error(exchange, 500, "internal_server_error", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had begun already
            }
        } finally {
            exchange.close();
        }
    }

    // The sign-in page: signs the account in at once and sends the browser on to the redirect uri with a code.
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String account = query.getOrDefault("box_login", DEFAULT_ACCOUNT);
        String redirect = query.get("redirect_uri");
        if (redirect == null || !validName(account) || account.startsWith(".")) {
            error(exchange, 400, "invalid_request", "Unknown account or no redirect_uri");
            return;
        }
        new File(dataDir, account).mkdirs();
        exchange.getResponseHeaders().set("Location",
                redirect + (redirect.contains("?") ? "&" : "?") + "code=" + token("box_code", account, 0));
        exchange.sendResponseHeaders(302, -1);
    }

    // A code or a refresh token buys an access token and a new refresh token.
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        String account = "authorization_code".equals(grant) ? tokenAccount(dataDir, "box_code", form.get("code"))
                : "refresh_token".equals(grant) ? tokenAccount(dataDir, "box_refresh", form.get("refresh_token")) : null;
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("error", "invalid_grant");
            json.addProperty("error_description", "Invalid grant");
            send(exchange, 400, json);
            return;
        }
        json.addProperty("access_token", token("box_access", account, TOKEN_LIFETIME));
        json.addProperty("expires_in", TOKEN_LIFETIME);
        json.add("restricted_to", new JsonArray());
        json.addProperty("refresh_token", token("box_refresh", account, 0));
        json.addProperty("token_type", "bearer");
        send(exchange, 200, json);
    }

    private void api(HttpExchange exchange, File home, String account, String method, String[] path,
            Map<String, String> query) throws IOException {
        if (path.length == 2 && "users".equals(path[0]) && "me".equals(path[1]) && "GET".equals(method)) {
            JsonObject user = new JsonObject();
            user.addProperty("type", "user");
            user.addProperty("id", Long.toString(account.hashCode() & 0xffffffffL));
            user.addProperty("name", account);
            user.addProperty("login", account);
            send(exchange, 200, user);
            return;
        }
        boolean folders = "folders".equals(path[0]);
        if (!folders && !"files".equals(path[0])) {
            error(exchange, 404, "not_found", "No such call");
            return;
        }
        if (path.length == 1 && folders && "POST".equals(method)) {
            JsonObject body = readJson(exchange);
            File parent = item(home, parentId(body), true);
            File folder = parent == null ? null : new File(parent, stringOf(body, "name"));
            if (checkNew(exchange, parent, folder)) {
                Files.createDirectory(folder.toPath());
                send(exchange, 201, json(home, folder));
            }
            return;
        }
        File item = path.length > 1 ? item(home, path[1], folders) : null;
        String part = path.length > 2 ? path[2] : null;
        if (item == null || path.length > 3) {
            error(exchange, 404, "not_found", "Not found");
        } else if (part == null && "GET".equals(method)) {
            send(exchange, 200, json(home, item));
        } else if (part == null && "PUT".equals(method) && !item.equals(home)) {
            // {"name"} renames, {"parent":{"id"}} moves
            JsonObject body = readJson(exchange);
            File parent = body.has("parent") ? item(home, parentId(body), true) : item.getParentFile();
            File target = parent == null ? null
                    : new File(parent, body.has("name") ? stringOf(body, "name") : item.getName());
            if (target != null && target.equals(item)) {
                send(exchange, 200, json(home, item));
            } else if (target != null && target.toPath().startsWith(item.toPath())) {
                error(exchange, 400, "bad_request", "A folder can't go into itself");
            } else if (checkNew(exchange, parent, target)) {
                Files.move(item.toPath(), target.toPath());
                send(exchange, 200, json(home, target));
            }
        } else if (part == null && "DELETE".equals(method) && !item.equals(home)) {
            String[] children = item.list();
            if (folders && children != null && children.length > 0 && !"true".equals(query.get("recursive"))) {
                error(exchange, 400, "folder_not_empty", "The folder is not empty");
                return;
            }
            deleteTree(item.toPath());
            exchange.sendResponseHeaders(204, -1);
        } else if (!folders && "content".equals(part) && "GET".equals(method)) {
            content(exchange, item);
        } else if (!folders && "thumbnail.png".equals(part) && "GET".equals(method)) {
            if (isImage(item.getName()))
                content(exchange, item);
            else
                error(exchange, 404, "not_found", "No thumbnail for this file");
        } else if (!folders && "copy".equals(part) && "POST".equals(method)) {
            JsonObject body = readJson(exchange);
            File parent = item(home, parentId(body), true);
            File target = parent == null ? null
                    : new File(parent, body.has("name") ? stringOf(body, "name") : item.getName());
            if (checkNew(exchange, parent, target)) {
                Files.copy(item.toPath(), target.toPath());
                send(exchange, 201, json(home, target));
            }
        } else if (folders && "items".equals(part) && "GET".equals(method)) {
            List<File> children = children(item);
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
            JsonArray entries = new JsonArray();
            for (int i = offset; i < children.size() && i < offset + limit; i++)
                entries.add(json(home, children.get(i)));
            JsonObject json = new JsonObject();
            json.addProperty("total_count", children.size());
            json.add("entries", entries);
            json.addProperty("offset", offset);
            json.addProperty("limit", limit);
            send(exchange, 200, json);
        } else {
            error(exchange, 405, "method_not_allowed", method + " is not allowed here");
        }
    }

    // files/content: a new file, named and placed by the "metadata" part; files/<id>/content: a new version.
    private void upload(HttpExchange exchange, File home, String[] path) throws IOException {
        Map<String, File> parts = multipart(exchange, uploadDir);
        try {
            File content = parts.get("file");
            File target;
            if (path.length == 1 && "content".equals(path[0])) {
                JsonObject metadata = parts.containsKey("metadata") ? JsonParser.parseString(
                        Files.readString(parts.get("metadata").toPath())).getAsJsonObject() : new JsonObject();
                File parent = item(home, parentId(metadata), true);
                target = parent == null ? null : new File(parent, stringOf(metadata, "name"));
                if (content == null)
                    error(exchange, 400, "bad_request", "No file part");
                if (content == null || !checkNew(exchange, parent, target))
                    target = null;
                else
                    Files.move(content.toPath(), target.toPath());
            } else {
                target = path.length == 2 && "content".equals(path[1]) ? item(home, path[0], false) : null;
                if (target == null || content == null) {
                    error(exchange, 404, "not_found", "No such file, or no file part");
                    target = null;
                } else {
                    writeInPlace(content, target);
                }
            }
            if (target != null) {
                JsonArray entries = new JsonArray();
                entries.add(json(home, target));
                JsonObject json = new JsonObject();
                json.addProperty("total_count", 1);
                json.add("entries", entries);
                send(exchange, 201, json);
            }
        } finally {
            for (File part : parts.values())
                part.delete();
        }
    }

    private JsonObject json(File home, File file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("type", file.isDirectory() ? "folder" : "file");
        json.addProperty("id", id(home, file));
        json.addProperty("name", file.equals(home) ? "All Files" : file.getName());
        json.addProperty("size", size(file.toPath()));
        json.addProperty("modified_at", date(file.lastModified(), "yyyy-MM-dd'T'HH:mm:ssXXX", "America/Los_Angeles"));
        if (file.equals(home)) {
            json.add("parent", JsonNull.INSTANCE);
        } else {
            JsonObject parent = new JsonObject();
            parent.addProperty("type", "folder");
            parent.addProperty("id", id(home, file.getParentFile()));
            json.add("parent", parent);
        }
        return json;
    }

    private static String id(File home, File file) throws IOException {
        return file.equals(home) ? ROOT : inode(file.toPath());
    }

    // The folder (or file) with this id, or null.
    private static File item(File home, String id, boolean folder) throws IOException {
        File item = ROOT.equals(id) ? home : find(home, id);
        return item != null && item.isDirectory() == folder ? item : null;
    }

    private static String parentId(JsonObject json) {
        JsonElement parent = json.get("parent");
        return parent != null && parent.isJsonObject() ? stringOf(parent.getAsJsonObject(), "id") : "";
    }

    // Answers an error unless file, in folder parent, has a valid name that is free.
    private static boolean checkNew(HttpExchange exchange, File parent, File file) throws IOException {
        if (parent == null) {
            error(exchange, 404, "not_found", "No such parent folder");
            return false;
        } else if (!validName(file.getName())) {
            error(exchange, 400, "bad_request", "The name is not valid");
            return false;
        } else if (file.exists()) {
            error(exchange, 409, "item_name_in_use", "Item with the same name already exists");
            return false;
        }
        return true;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("type", "error");
        json.addProperty("status", status);
        json.addProperty("code", code);
        json.addProperty("message", message);
        send(exchange, status, json);
    }

    // Shared with GDriveHandler.

    /** The path's segments, each percent-decoded; the first is the host. */
    static String[] segments(HttpExchange exchange) throws IOException {
        String[] raw = exchange.getRequestURI().getRawPath().substring(1).split("/");
        String[] segments = new String[raw.length];
        for (int i = 0; i < raw.length; i++)
            segments[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        return segments;
    }

    /** Tokens name their kind, account and expiry (ms, 0 for none): kind.hex(account).expiry.random */
    static String token(String kind, String account, long lifetimeSeconds) {
        StringBuilder hex = new StringBuilder();
        for (byte b : account.getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02x", b));
        long expiry = lifetimeSeconds == 0 ? 0 : System.currentTimeMillis() + lifetimeSeconds * 1000;
        return kind + "." + hex + "." + expiry + "." + UUID.randomUUID().toString().replace("-", "");
    }

    /** The account a token of kind was handed to, unless it has expired or the account has no folder. */
    static String tokenAccount(File dataDir, String kind, String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 4 || !parts[0].equals(kind) || !parts[1].matches("([0-9a-f]{2})+") || !parts[2].matches("\\d+"))
            return null;
        long expiry = Long.parseLong(parts[2]);
        if (expiry != 0 && expiry < System.currentTimeMillis())
            return null;
        byte[] bytes = new byte[parts[1].length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(parts[1].substring(2 * i, 2 * i + 2), 16);
        String account = new String(bytes, StandardCharsets.UTF_8);
        return validName(account) && !account.startsWith(".") && new File(dataDir, account).isDirectory() ? account : null;
    }

    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : null;
    }

    /** Reads a multipart body into temporary files in tempDir, by part name (the caller deletes them). */
    static Map<String, File> multipart(HttpExchange exchange, File tempDir) throws IOException {
        Map<String, File> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return parts;
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // a CRLF in front lets the first boundary match the delimiter too
        InputStream in = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] { '\r', '\n' }), exchange.getRequestBody()));
        boolean more = copyUntil(in, delimiter, OutputStream.nullOutputStream());
        while (more && !readLine(in).startsWith("--")) {
            String name = null;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                Matcher m = NAME.matcher(line);
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:") && m.find())
                    name = m.group(1);
            }
            File part = File.createTempFile("part", null, tempDir);
            parts.put(name == null ? "part" + parts.size() : name, part);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(part))) {
                more = copyUntil(in, delimiter, out);
            }
        }
        return parts;
    }

    // Copies in to out up to the delimiter (true) or the end (false), matching as Knuth-Morris-Pratt does.
    private static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        int[] fail = new int[delimiter.length];
        for (int i = 1, k = 0; i < delimiter.length; i++) {
            while (k > 0 && delimiter[i] != delimiter[k])
                k = fail[k - 1];
            if (delimiter[i] == delimiter[k])
                k++;
            fail[i] = k;
        }
        int j = 0;
        for (int c; (c = in.read()) >= 0; ) {
            while (j > 0 && c != (delimiter[j] & 0xff)) {
                out.write(delimiter, 0, j - fail[j - 1]);
                j = fail[j - 1];
            }
            if (c == (delimiter[j] & 0xff)) {
                if (++j == delimiter.length)
                    return true;
            } else {
                out.write(c);
            }
        }
        out.write(delimiter, 0, j);
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; )
            line.append((char) c);
        return line.toString().replace("\r", "");
    }

    /** Writes the body to a temporary file in tempDir (the caller deletes it). */
    static File receive(HttpExchange exchange, File tempDir) throws IOException {
        File temp = File.createTempFile("upload", null, tempDir);
        Files.copy(exchange.getRequestBody(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return temp;
    }

    /** New content for target, written in place so that the file keeps its inode (its id). */
    static void writeInPlace(File content, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            Files.copy(content.toPath(), out);
        }
    }

    /** Serves a file, or the part a "Range: bytes=a-[b]" header asks for. */
    static void content(HttpExchange exchange, File file) throws IOException {
        long size = file.length();
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", isImage(file.getName()) ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(partial ? 206 : 200, size == 0 ? -1 : end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[64 * 1024];
            for (long left = end - start + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0)
                    break;
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    static String inode(Path path) throws IOException {
        return Files.getAttribute(path, "unix:ino").toString();
    }

    /** All paths in home (not home itself) that are the file or folder with this inode id: hard links share one. */
    static List<File> locations(File home, String id) throws IOException {
        try (Stream<Path> paths = Files.walk(home.toPath())) {
            return paths.filter(p -> !p.equals(home.toPath())).filter(p -> {
                try {
                    return inode(p).equals(id);
                } catch (IOException e) {
                    return false;
                }
            }).map(Path::toFile).collect(Collectors.toList());
        }
    }

    static File find(File home, String id) throws IOException {
        List<File> found = id.matches("\\d+") ? locations(home, id) : List.of();
        return found.isEmpty() ? null : found.get(0);
    }

    static List<File> children(File folder) {
        File[] files = folder.listFiles();
        return files == null ? List.of()
                : Arrays.stream(files).sorted(Comparator.comparing(File::getName)).collect(Collectors.toList());
    }

    static long size(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            return paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    static void deleteTree(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                Files.delete(p);
        }
    }

    static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif")
                || lower.endsWith(".bmp") || lower.endsWith(".webp");
    }

    static boolean validName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/")
                && !name.contains("\\");
    }

    static String date(long time, String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(time));
    }

    static JsonObject readJson(HttpExchange exchange) {
        try {
            JsonElement json = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The string value of the member name, "" when there is none. */
    static String stringOf(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null)
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return values;
    }

    static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        sendText(exchange, status, "application/json; charset=UTF-8", json.toString());
    }

    static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
