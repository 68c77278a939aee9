/*
 * Stands in for the Box API v1 (www.box.net/api/1.0: rest?action=..., download, thumbnail, upload and
 * overwrite) as the Box library stand-in in stubs/com/box calls it; answers are JSON with the v1 status
 * strings. Each account's files are the folder <data folder>/<account>; auth tokens are kept in .tokens.
 * A file's or folder's id is its inode number, so it stays through renames and moves; the root is 0.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static server.Http.copyTree;
import static server.Http.deleteTree;
import static server.Http.inode;
import static server.Http.isImage;
import static server.Http.receive;
import static server.Http.sendFile;
import static server.Http.sendText;
import static server.Http.size;
import static server.Http.validLogin;
import static server.Http.writeInPlace;

/**
 * Handles Box v1 calls in two kinds: rest calls, which name their action and auth_token in the
 * query, and download, thumbnail, upload and overwrite calls, which carry the token and an id in
 * the path. Both kinds map the token to an account folder through the shared token table. Every
 * rest answer is a JSON object sent with HTTP 200, and its status string tells success from
 * failure. Only a thrown exception gives a 500, and unknown paths give a 404.
 */
public class BoxHandler implements HttpHandler {
    /** The account that get_auth_token signs in when the request names no login. */
    private static final String DEFAULT_ACCOUNT = "user";
    private static final String API_URL = "https://www.box.net/api/1.0/";

    private final File dataDir;
    private final File uploadDir;
    private final File tokenFile;
    /** auth token -> account */
    private final Properties tokens;

    public BoxHandler(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, ".uploads");
        this.tokenFile = new File(dataDir, ".tokens");
        uploadDir.mkdirs();
        tokens = Http.load(tokenFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> sendText(exchange, 500, e.toString()), () -> {
            String path = exchange.getRequestURI().getPath();
            path = path.substring(path.indexOf('/', 1)); // drop the host segment
            Map<String, List<String>> params = params(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/"); // "", "api", "1.0", call, token, id

            if (path.equals("/api/1.0/rest")) {
                rest(exchange, params);
            } else if (parts.length == 6 && path.startsWith("/api/1.0/")) {
                File home = home(parts[4]);
                File file = home == null ? null : find(home, Long.parseLong(parts[5]));
                switch (parts[3]) {
                case "download":
                    download(exchange, file, false);
                    break;
                case "thumbnail":
                    download(exchange, file, true);
                    break;
                case "upload":
                case "overwrite":
                    upload(exchange, home, file, parts[3].equals("upload"), parts[4], get(params, "file_name"));
                    break;
                default:
                    sendText(exchange, 404, "No such call: " + path);
                }
            } else {
                sendText(exchange, 404, "No such call: " + path);
            }
        });
    }

    private void rest(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String action = get(params, "action");
        JsonObject answer = new JsonObject();

        if ("get_auth_token".equals(action)) {
            // the sign-in stand-in: hands out a token for the login named (the Box sign-in page is not here)
            String login = params.containsKey("login") ? get(params, "login") : DEFAULT_ACCOUNT;
            if (!validLogin(login)) {
                answer.addProperty("status", "e_login");
            } else {
                answer.addProperty("status", "get_auth_token_ok");
                answer.addProperty("auth_token", newToken(login));
                answer.add("user", user(login));
            }
            send(exchange, answer);
            return;
        }

        // Only auth_token is checked in this stub, and no api_key is read, unlike Box v1, whose
        // calls each carry an application api_key.
        String token = get(params, "auth_token");
        File home = home(token);
        if (home == null) {
            answer.addProperty("status", "not_logged_in");
            send(exchange, answer);
            return;
        }

        String status;
        switch (action == null ? "" : action) {
        case "get_account_info":
            status = "get_account_info_ok";
            answer.add("user", user(home.getName()));
            break;
        case "get_account_tree": {
            File folder = find(home, number(params, "folder_id"));
            if (folder == null || !folder.isDirectory()) {
                status = "e_folder_id";
            } else {
                List<String> options = params.getOrDefault("params[]", new ArrayList<>());
                status = "listing_ok";
                answer.add("tree", folder(home, folder, options.contains("onelevel") ? 1 : Integer.MAX_VALUE, token));
            }
            break;
        }
        case "get_file_info": {
            File file = find(home, number(params, "file_id"));
            if (file == null || !file.isFile()) {
                status = "e_access_denied";
            } else {
                status = "s_get_file_info";
                answer.add("info", file(home, file, token));
            }
            break;
        }
        case "create_folder": {
            File parent = find(home, number(params, "parent_id"));
            String name = get(params, "name");
            File folder = parent == null || !parent.isDirectory() || !validName(name) ? null : new File(parent, name);
            if (folder == null) {
                status = "e_no_parent_folder";
            } else if (folder.exists() || !folder.mkdir()) {
                status = "e_folder_exists";
            } else {
                status = "create_ok";
                answer.add("folder", folder(home, folder, 0, token));
            }
            break;
        }
        case "delete": {
            File node = node(home, params);
            boolean ok = node != null && !node.equals(home);
            if (ok)
                deleteTree(node.toPath());
            status = ok ? "s_delete_node" : "e_delete_node";
            break;
        }
        case "rename": {
            File node = node(home, params);
            String name = get(params, "new_name");
            File to = node == null || node.equals(home) || !validName(name) ? null : new File(node.getParentFile(), name);
            boolean ok = to != null && !to.exists() && node.renameTo(to);
            status = ok ? "s_rename_node" : "e_rename_node";
            break;
        }
        case "move":
        case "copy": {
            File node = node(home, params);
            File dest = find(home, number(params, "destination_id"));
            File to = node == null || dest == null || !dest.isDirectory() ? null : new File(dest, node.getName());
            boolean ok = to != null && !to.exists() && !node.equals(home)
                    && !(dest.getPath() + "/").startsWith(node.getPath() + "/");
            if (ok && action.equals("move"))
                Files.move(node.toPath(), to.toPath());
            else if (ok)
                copyTree(node, to);
            status = (ok ? "s_" : "e_") + action + "_node";
            break;
        }
        default:
            status = "e_unknown_action";
        }
        answer.addProperty("status", status);
        send(exchange, answer);
    }

    /** upload: a new file named fileName in folder target (a file of that name there gets the new content); overwrite: new content for file target. */
    private void upload(HttpExchange exchange, File home, File target, boolean upload, String token, String fileName)
            throws IOException {
        File temp = File.createTempFile("upload", null, uploadDir);
        try {
            receive(exchange.getRequestBody(), temp, false);
            JsonObject answer = new JsonObject();
            File file = null;
            if (upload && target != null && target.isDirectory() && validName(fileName))
                file = new File(target, fileName);
            else if (!upload && target != null && target.isFile())
                file = target;
            if (file == null || file.isDirectory()) {
                answer.addProperty("status", home == null ? "not_logged_in" : "upload_some_files_failed");
            } else {
                if (file.exists()) {
                    writeInPlace(temp, file);
                } else {
                    Files.move(temp.toPath(), file.toPath());
                }
                JsonArray files = new JsonArray();
                files.add(file(home, file, token));
                answer.addProperty("status", "upload_ok");
                answer.add("files", files);
            }
            send(exchange, answer);
        } finally {
            temp.delete();
        }
    }

    /** Serves a file, from the Range header's first byte on if there is one; a thumbnail is the image itself. */
    private void download(HttpExchange exchange, File file, boolean thumbnail) throws IOException {
        if (file == null || !file.isFile() || (thumbnail && !isImage(file.getName()))) {
            sendText(exchange, 404, "Not found");
        } else if (!sendFile(exchange, file, thumbnail ? "image/jpeg" : Http.BINARY, !thumbnail)) {
            sendText(exchange, 416, "Range not satisfiable");
        }
    }

    private JsonObject folder(File home, File folder, int depth, String token) throws IOException {
        JsonObject json = new JsonObject();
        long id = id(home, folder);
        json.addProperty("id", id);
        json.addProperty("name", folder.equals(home) ? "" : folder.getName());
        String pathIds = ""; // the ids of the folders above, from the root: "/0/17"
        for (File f = folder; !f.equals(home); ) {
            f = f.getParentFile();
            pathIds = "/" + id(home, f) + pathIds;
        }
        json.addProperty("path_ids", pathIds);
        json.addProperty("parent_id", folder.equals(home) ? -1 : id(home, folder.getParentFile()));
        json.addProperty("size", size(folder.toPath()));
        json.addProperty("updated", folder.lastModified() / 1000);
        if (depth > 0) {
            JsonArray folders = new JsonArray();
            JsonArray files = new JsonArray();
            String[] names = folder.list();
            Arrays.sort(names);
            for (String name : names) {
                File child = new File(folder, name);
                if (child.isDirectory())
                    folders.add(folder(home, child, depth - 1, token));
                else
                    files.add(file(home, child, token));
            }
            json.add("folders", folders);
            json.add("files", files);
        }
        return json;
    }

    private JsonObject file(File home, File file, String token) throws IOException {
        JsonObject json = new JsonObject();
        long id = id(home, file);
        json.addProperty("id", id);
        json.addProperty("file_name", file.getName());
        json.addProperty("folder_id", id(home, file.getParentFile()));
        json.addProperty("size", file.length());
        json.addProperty("updated", file.lastModified() / 1000);
        if (isImage(file.getName())) {
            json.addProperty("large_thumbnail", API_URL + "thumbnail/" + token + "/" + id + "?size=large");
            json.addProperty("larger_thumbnail", API_URL + "thumbnail/" + token + "/" + id + "?size=larger");
        }
        return json;
    }

    private static JsonObject user(String account) {
        JsonObject json = new JsonObject();
        json.addProperty("login", account);
        // The email field repeats the login in this stub, where Box gives the account's own
        // address.
        json.addProperty("email", account);
        return json;
    }

    /** The file or folder named by the params target ("file" or "folder") and target_id. */
    private static File node(File home, Map<String, List<String>> params) throws IOException {
        File node = find(home, number(params, "target_id"));
        if (node == null || !("folder".equals(get(params, "target")) ? node.isDirectory() : node.isFile()))
            return null;
        return node;
    }

    private static long id(File home, File file) throws IOException {
        return file.equals(home) ? 0 : Long.parseLong(inode(file.toPath()));
    }

    /** The file or folder with this id in home, or null. */
    private static File find(File home, long id) throws IOException {
        return id == 0 ? home : Http.find(home, Long.toString(id));
    }

    private synchronized String newToken(String account) throws IOException {
        String token = Http.newToken(16);
        tokens.setProperty(token, account);
        Http.store(tokens, tokenFile, "Box auth tokens: token=account");
        return token;
    }

    /** The folder of the token's account, or null for an unknown token. */
    private synchronized File home(String token) {
        String account = token == null ? null : tokens.getProperty(token);
        if (account == null)
            return null;
        File home = Http.home(dataDir, account);
        home.mkdirs();
        return home;
    }

    private static boolean validName(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.equals(".") && !name.equals("..");
    }

    private static String get(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static long number(Map<String, List<String>> params, String name) {
        try {
            return Long.parseLong(get(params, name));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, List<String>> params(String query) {
        Map<String, List<String>> map = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void send(HttpExchange exchange, JsonObject json) throws IOException {
        Http.send(exchange, 200, json);
    }
}
