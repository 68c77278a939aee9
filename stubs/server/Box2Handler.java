/*
 * Stands in for the Box API v2 as BoxHelper2, AuthBoxActivity2 and BoxWrapper2 call it: the OAuth 2 sign-in
 * page and token endpoint (api.box.com/oauth2), users/me, files and folders (api.box.com/2.0) and uploads
 * (upload.box.com/api/2.0). Each account's files are the folder <data folder>/<account>; ids are inode
 * numbers, the root folder is "0". Tokens name their account and access tokens their expiry (see Http.token), so
 * an expired one gets 401.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static server.Http.bearer;
import static server.Http.children;
import static server.Http.date;
import static server.Http.deleteTree;
import static server.Http.find;
import static server.Http.home;
import static server.Http.inode;
import static server.Http.isImage;
import static server.Http.multipart;
import static server.Http.parseForm;
import static server.Http.plainName;
import static server.Http.readJson;
import static server.Http.segments;
import static server.Http.send;
import static server.Http.sendContent;
import static server.Http.size;
import static server.Http.stringOf;
import static server.Http.tokenAccount;
import static server.Http.validName;
import static server.Http.writeInPlace;

public class Box2Handler implements HttpHandler {
    /** The account the sign-in page signs in when the request names none (box_login). */
    public static final String DEFAULT_ACCOUNT = "user";
    private static final String ROOT = "0";

    private final File dataDir;
    private final File uploadDir;

    public Box2Handler(File dataDir) {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, ".uploads");
        uploadDir.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> error(exchange, 500, "internal_server_error", String.valueOf(e)), () -> {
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
            File home = home(dataDir, account);
            if ("api.box.com".equals(segments[0]) && segments.length > 2 && "2.0".equals(segments[1])) {
                api(exchange, home, account, method, Arrays.copyOfRange(segments, 2, segments.length), query);
            } else if ("upload.box.com".equals(segments[0]) && segments.length > 3 && "api".equals(segments[1])
                    && "2.0".equals(segments[2]) && "files".equals(segments[3]) && "POST".equals(method)) {
                upload(exchange, home, Arrays.copyOfRange(segments, 4, segments.length));
            } else {
                error(exchange, 404, "not_found", "No such call: " + exchange.getRequestURI().getPath());
            }
        });
    }

    // The sign-in page: signs the account in at once and sends the browser on to the redirect uri with a code.
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String account = query.getOrDefault("box_login", DEFAULT_ACCOUNT);
        String redirect = query.get("redirect_uri");
        if (redirect == null || !plainName(account)) {
            error(exchange, 400, "invalid_request", "Unknown account or no redirect_uri");
            return;
        }
        new File(dataDir, account).mkdirs();
        // Box first shows a sign-in and consent page and checks client_id and response_type; here
        // none of these is checked, and the state parameter is not sent back with the code as
        // OAuth 2 requires.
        exchange.getResponseHeaders().set("Location",
                redirect + (redirect.contains("?") ? "&" : "?") + "code=" + Http.token("box_code", account, 0));
        exchange.sendResponseHeaders(302, -1);
    }

    // A code or a refresh token buys an access token and a new refresh token.
    private void token(HttpExchange exchange) throws IOException {
        String account = Http.grantAccount(dataDir, parseForm(Http.readText(exchange)), "box_code", "box_refresh");
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("error", "invalid_grant");
            json.addProperty("error_description", "Invalid grant");
            send(exchange, 400, json);
            return;
        }
        json.addProperty("access_token", Http.token("box_access", account, Http.TOKEN_LIFETIME));
        json.addProperty("expires_in", Http.TOKEN_LIFETIME);
        json.add("restricted_to", new JsonArray());
        json.addProperty("refresh_token", Http.token("box_refresh", account, 0));
        json.addProperty("token_type", "bearer");
        send(exchange, 200, json);
    }

    private void api(HttpExchange exchange, File home, String account, String method, String[] path,
            Map<String, String> query) throws IOException {
        if (path.length == 2 && "users".equals(path[0]) && "me".equals(path[1]) && "GET".equals(method)) {
            // Box's user object also carries fields such as space_amount, space_used and
            // created_at; here there are only type, id, name and login, with the id taken from the
            // account name's hash as an unsigned number.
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
            // The fields query parameter, with which Box picks the returned fields, is ignored:
            // every item gets the same few fields from json.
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
            sendContent(exchange, item);
        } else if (!folders && "thumbnail.png".equals(part) && "GET".equals(method)) {
            // Box sends a smaller PNG made from the file; here an image file's own bytes come back
            // unchanged, in whatever format it has.
            if (isImage(item.getName()))
                sendContent(exchange, item);
            else
                error(exchange, 404, "not_found", "No thumbnail for this file");
        } else if (!folders && "copy".equals(part) && "POST".equals(method)) {
            // Box also copies folders, through folders/<id>/copy; here only files can be copied,
            // and that call gets 405.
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
            // Box refuses a limit above 1000; here any limit is taken as given.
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
        // Box errors also carry request_id, help_url and context_info; these have only type,
        // status, code and message.
        JsonObject json = new JsonObject();
        json.addProperty("type", "error");
        json.addProperty("status", status);
        json.addProperty("code", code);
        json.addProperty("message", message);
        send(exchange, status, json);
    }
}
