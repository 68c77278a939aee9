/*
 * Stands in for Google Drive as GDriveHelper, AuthGDriveActivity, GDriveWrapper2 (Drive API v2) and
 * GDriveWrapper (the older Documents List API v3 of old gdrive:// rows) call it: the sign-in page and token
 * endpoint (accounts.google.com/o/oauth2), www.googleapis.com/drive/v2 and /upload/drive/v2, and
 * docs.google.com/feeds. Each account's Drive is the folder <data folder>/<account>, the same through both
 * APIs; ids are inode numbers, the root is "root", and a file in several folders has a hard link in each.
 * Tokens name their account and access tokens their expiry (see Http.token), so an expired one gets 401.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Http.bearer;
import static server.Http.children;
import static server.Http.date;
import static server.Http.deleteTree;
import static server.Http.home;
import static server.Http.inode;
import static server.Http.locations;
import static server.Http.multipart;
import static server.Http.parseForm;
import static server.Http.plainName;
import static server.Http.readJson;
import static server.Http.receive;
import static server.Http.segments;
import static server.Http.send;
import static server.Http.sendContent;
import static server.Http.sendText;
import static server.Http.stringOf;
import static server.Http.tokenAccount;
import static server.Http.validName;
import static server.Http.writeInPlace;

public class GDriveHandler implements HttpHandler {
    /** The account the sign-in page signs in when the request names none (login_hint). */
    public static final String DEFAULT_ACCOUNT = "user";
    private static final String ROOT = "root";
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String DRIVE_FILES = "https://www.googleapis.com/drive/v2/files/";
    private static final String FEED = "https://docs.google.com/feeds/default/private/full/";
    private static final String UPLOAD_FEED = "https://docs.google.com/feeds/upload/create-session/default/private/full";
    private static final String DOCS = "http://schemas.google.com/docs/2007";
    private static final Pattern QUERY = Pattern.compile("'([^']*)' in parents(?: and trashed ?= ?false)?");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("<id>(.*?)</id>", Pattern.DOTALL);

    private final File dataDir;
    private final File uploadDir;
    /** upload_id -> { account, folder id (new file) or file id (new content), title } of a Documents List upload */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    public GDriveHandler(File dataDir) {
        this.dataDir = dataDir;
        this.uploadDir = new File(dataDir, ".uploads");
        uploadDir.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> error(exchange, 500, "backendError", String.valueOf(e)), () -> {
            String[] segments = segments(exchange); // host, then the path
            String method = exchange.getRequestMethod();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if ("accounts.google.com".equals(segments[0])) {
                if (Arrays.asList(segments).equals(List.of("accounts.google.com", "o", "oauth2", "auth")))
                    authorize(exchange, query);
                else if (Arrays.asList(segments).equals(List.of("accounts.google.com", "o", "oauth2", "token")) && "POST".equals(method))
                    token(exchange);
                else
                    error(exchange, 404, "notFound", "No such call");
                return;
            }
            if ("docs.google.com".equals(segments[0]) && query.containsKey("upload_id") && "PUT".equals(method)) {
                finishUpload(exchange, query.get("upload_id")); // the session id is the authorization
                return;
            }
            String account = tokenAccount(dataDir, "google_access", bearer(exchange));
            if (account == null) {
                error(exchange, 401, "authError", "Invalid Credentials");
                return;
            }
            File home = home(dataDir, account);
            List<String> path = Arrays.asList(segments).subList(1, segments.length);
            if ("www.googleapis.com".equals(segments[0]) && path.size() > 2 && path.subList(0, 2).equals(List.of("drive", "v2"))) {
                drive(exchange, home, account, method, path.subList(2, path.size()), query);
            } else if ("www.googleapis.com".equals(segments[0]) && path.size() > 3
                    && path.subList(0, 4).equals(List.of("upload", "drive", "v2", "files"))) {
                driveUpload(exchange, home, method, path.subList(4, path.size()), query);
            } else if ("docs.google.com".equals(segments[0]) && path.size() > 1 && "feeds".equals(path.get(0))) {
                feeds(exchange, home, account, method, path.subList(1, path.size()), query);
            } else {
                error(exchange, 404, "notFound", "No such call");
            }
        });
    }

    // The sign-in page for the out-of-band redirect: signs the account in at once and shows the code in its title.
    private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        String account = query.getOrDefault("login_hint", DEFAULT_ACCOUNT);
        String title;
        if (plainName(account)) {
            new File(dataDir, account).mkdirs();
            title = "Success code=" + Http.token("google_code", account, 0);
        } else {
            title = "Denied error=access_denied";
        }
        sendText(exchange, 200, "text/html; charset=UTF-8", "<html><head><title>" + title + "</title></head><body>"
                + title + "</body></html>");
    }

    // A code buys an access token and a refresh token; the refresh token buys further access tokens.
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(Http.readText(exchange));
        String account = Http.grantAccount(dataDir, form, "google_code", "google_refresh");
        JsonObject json = new JsonObject();
        if (account == null) {
            json.addProperty("error", "invalid_grant");
            send(exchange, 400, json);
            return;
        }
        json.addProperty("access_token", Http.token("google_access", account, Http.TOKEN_LIFETIME));
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", Http.TOKEN_LIFETIME);
        if ("authorization_code".equals(form.get("grant_type")))
            json.addProperty("refresh_token", Http.token("google_refresh", account, 0));
        send(exchange, 200, json);
    }

    // Drive API v2: about and files

    private void drive(HttpExchange exchange, File home, String account, String method, List<String> path,
            Map<String, String> query) throws IOException {
        if (path.equals(List.of("about")) && "GET".equals(method)) {
            // The about resource here holds only name and rootFolderId, and rootFolderId is the
            // alias "root", whereas Drive v2 returns many more fields and gives the root folder's
            // real id there.
            JsonObject about = new JsonObject();
            about.addProperty("kind", "drive#about");
            about.addProperty("name", account);
            about.addProperty("rootFolderId", ROOT);
            send(exchange, 200, about);
            return;
        } else if (!"files".equals(path.get(0))) {
            error(exchange, 404, "notFound", "No such call");
            return;
        } else if (path.size() == 1 && "GET".equals(method)) {
            list(exchange, home, query);
            return;
        } else if (path.size() == 1 && "POST".equals(method)) {
            // a folder, or an empty file, from the metadata
            JsonObject body = readJson(exchange);
            File target = newItem(exchange, home, body, null);
            if (target != null) {
                if (FOLDER_MIME.equals(stringOf(body, "mimeType")))
                    Files.createDirectory(target.toPath());
                else
                    Files.createFile(target.toPath());
                send(exchange, 200, file(home, target));
            }
            return;
        }
        File item = path.size() > 1 ? find(home, path.get(1)) : null;
        String part = path.size() > 2 ? path.get(2) : null;
        if (item == null) {
            error(exchange, 404, "notFound", "File not found: " + String.join("/", path));
        } else if (path.size() == 2 && "GET".equals(method)) {
            if (!"media".equals(query.get("alt")))
                send(exchange, 200, file(home, item));
            else if (item.isFile())
                sendContent(exchange, item);
            else
                error(exchange, 400, "badRequest", "A folder has no content");
        } else if (path.size() == 2 && "PATCH".equals(method)) {
            // Only the title of the PATCH body is applied; other fields such as parents, mimeType
            // or description are ignored here, while Drive v2 applies them.
            File renamed = rename(exchange, home, item, stringOf(readJson(exchange), "title"));
            if (renamed != null)
                send(exchange, 200, file(home, renamed));
        } else if (path.size() == 2 && "DELETE".equals(method) && !item.equals(home)) {
            for (File location : locations(home, inode(item.toPath())))
                deleteTree(location.toPath());
            exchange.sendResponseHeaders(204, -1);
        } else if (path.size() == 3 && "copy".equals(part) && "POST".equals(method) && item.isFile()) {
            JsonObject body = readJson(exchange);
            File target = newItem(exchange, home, body, item.getName());
            if (target != null) {
                Files.copy(item.toPath(), target.toPath());
                send(exchange, 200, file(home, target));
            }
        } else if (path.size() == 3 && "parents".equals(part) && "POST".equals(method)) {
            String parentId = stringOf(readJson(exchange), "id");
            if (link(exchange, home, item, find(home, parentId))) {
                JsonObject reference = new JsonObject();
                reference.addProperty("kind", "drive#parentReference");
                reference.addProperty("id", parentId);
                reference.addProperty("isRoot", ROOT.equals(parentId));
                send(exchange, 200, reference);
            }
        } else if (path.size() == 4 && "parents".equals(part) && "DELETE".equals(method)) {
            unlink(exchange, home, item, find(home, path.get(3)), 204);
        } else if (path.size() == 4 && "children".equals(part) && "DELETE".equals(method)) {
            File child = find(home, path.get(3));
            if (child == null)
                error(exchange, 404, "notFound", "File not found: " + path.get(3));
            else
                unlink(exchange, home, child, item, 204);
        } else {
            error(exchange, 405, "methodNotAllowed", method + " is not allowed here");
        }
    }

    // files?q='<folder id>' in parents and trashed = false, paged by maxResults and pageToken (an offset)
    private void list(HttpExchange exchange, File home, Map<String, String> query) throws IOException {
        Matcher m = QUERY.matcher(query.getOrDefault("q", "").trim());
        File folder = m.matches() ? find(home, m.group(1)) : null;
        // Only the single folder query in QUERY is understood here, and any other q gets 400,
        // unlike Drive v2, which takes a full query language of fields, operators and joined
        // terms.
        if (!m.matches()) {
            error(exchange, 400, "invalidQuery", "Only \"'<id>' in parents [and trashed = false]\" is known here");
            return;
        }
        List<File> children = folder == null || !folder.isDirectory() ? List.of() : children(folder);
        int offset = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < children.size() && i < offset + max; i++)
            items.add(file(home, children.get(i)));
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#fileList");
        if (offset + max < children.size())
            json.addProperty("nextPageToken", Integer.toString(offset + max));
        json.add("items", items);
        send(exchange, 200, json);
    }

    // upload/drive/v2/files?uploadType=multipart (metadata part, then media part) or PUT files/<id>: new content
    private void driveUpload(HttpExchange exchange, File home, String method, List<String> path,
            Map<String, String> query) throws IOException {
        // Only uploadType=multipart makes a new file here; Drive v2 also takes uploadType=media
        // and resumable sessions, which this stub answers with 400.
        if (path.isEmpty() && "POST".equals(method) && "multipart".equals(query.get("uploadType"))) {
            List<File> parts = new ArrayList<>(multipart(exchange, uploadDir).values());
            try {
                JsonObject metadata = parts.size() == 2
                        ? JsonParser.parseString(Files.readString(parts.get(0).toPath())).getAsJsonObject() : null;
                File target = metadata == null ? null : newItem(exchange, home, metadata, null);
                if (metadata == null) {
                    error(exchange, 400, "badContent", "Expected a metadata part and a media part");
                } else if (target != null) {
                    Files.move(parts.get(1).toPath(), target.toPath());
                    send(exchange, 200, file(home, target));
                }
            } finally {
                for (File part : parts)
                    part.delete();
            }
        } else if (path.size() == 1 && "PUT".equals(method)) {
            File item = find(home, path.get(0));
            if (item == null || !item.isFile()) {
                error(exchange, 404, "notFound", "File not found: " + path.get(0));
                return;
            }
            File temp = receive(exchange, uploadDir);
            try {
                writeInPlace(temp, item);
            } finally {
                temp.delete();
            }
            send(exchange, 200, file(home, item));
        } else {
            error(exchange, 400, "badRequest", "Unknown upload");
        }
    }

    /**
     * The file resource carries only these fields, so a client reading md5Checksum, createdDate,
     * labels or other Drive v2 fields finds them absent.
     */
    private JsonObject file(File home, File file) throws IOException {
        String id = id(home, file);
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", id);
        json.addProperty("selfLink", DRIVE_FILES + id);
        json.addProperty("title", file.equals(home) ? "My Drive" : file.getName());
        json.addProperty("mimeType", mimeType(file));
        json.addProperty("modifiedDate", date(file.lastModified(), DATE, "UTC"));
        JsonArray parents = new JsonArray();
        for (File parent : parents(home, file)) {
            JsonObject reference = new JsonObject();
            reference.addProperty("kind", "drive#parentReference");
            reference.addProperty("id", id(home, parent));
            reference.addProperty("isRoot", parent.equals(home));
            parents.add(reference);
        }
        json.add("parents", parents);
        if (file.isFile()) {
            json.addProperty("fileSize", Long.toString(file.length()));
            json.addProperty("downloadUrl", DRIVE_FILES + id + "?alt=media");
        }
        return json;
    }

    // Documents List API v3 (docs.google.com/feeds)

    private void feeds(HttpExchange exchange, File home, String account, String method, List<String> path,
            Map<String, String> query) throws IOException {
        if (path.equals(List.of("metadata", "default")) && "GET".equals(method)) {
            JsonObject author = new JsonObject();
            author.add("name", text(account));
            author.add("email", text(account));
            JsonArray authors = new JsonArray();
            authors.add(author);
            JsonObject entry = new JsonObject();
            entry.add("author", authors);
            send(exchange, 200, wrap("entry", entry));
            return;
        } else if (path.size() == 3 && path.subList(0, 2).equals(List.of("download", "files")) && "GET".equals(method)) {
            File item = find(home, path.get(2));
            if (item == null || !item.isFile())
                error(exchange, 404, "notFound", "File not found");
            else
                sendContent(exchange, item);
            return;
        }
        boolean upload = path.size() > 1 && path.subList(0, 2).equals(List.of("upload", "create-session"));
        List<String> rest = path.subList(upload ? 2 : 0, path.size());
        if (rest.size() < 3 || !rest.subList(0, 3).equals(List.of("default", "private", "full"))) {
            error(exchange, 404, "notFound", "No such feed");
            return;
        }
        rest = rest.subList(3, rest.size());
        // full[/<id>] or full/folder:<id>/contents[/<id>]
        boolean contents = rest.size() > 1 && "contents".equals(rest.get(1)) && rest.get(0).startsWith("folder:");
        File folder = contents ? find(home, resourceId(rest.get(0))) : home;
        File item = contents && rest.size() == 3 ? find(home, resourceId(rest.get(2)))
                : !contents && rest.size() == 1 ? find(home, resourceId(rest.get(0))) : null;
        String context = contents ? resourceId(rest.get(0)) : null;
        String body = "GET".equals(method) || "DELETE".equals(method) ? ""
                : Http.readText(exchange);
        boolean collection = rest.size() == (contents ? 2 : 0);

        if (folder == null || !folder.isDirectory() || (!collection && item == null)) {
            error(exchange, 404, "notFound", "No such folder or resource");
        } else if (upload && collection && "POST".equals(method)) {
            // a new file: the session takes its content
            File target = new File(folder, unescape(match(TITLE, body)));
            if (checkNew(exchange, target))
                startUpload(exchange, new String[] { home.getName(), id(home, folder), target.getName() });
        } else if (upload && !collection && !contents && "PUT".equals(method) && item.isFile()) {
            startUpload(exchange, new String[] { home.getName(), id(home, item), null });
        } else if (upload) {
            error(exchange, 400, "badRequest", "Unknown upload");
        } else if (collection && "GET".equals(method)) {
            JsonArray entries = new JsonArray();
            // max-results caps the entries, but the feed gets no next link, so entries past the
            // cap can't be reached, unlike the Documents List feed, which pages with a next link.
            int max = Integer.parseInt(query.getOrDefault("max-results", "100"));
            for (File child : children(folder))
                if (entries.size() < max && (child.isFile() || "true".equals(query.get("showfolders"))))
                    entries.add(entry(home, child, id(home, folder)));
            JsonObject feed = new JsonObject();
            feed.add("entry", entries);
            send(exchange, 200, wrap("feed", feed));
        } else if (collection && "POST".equals(method)) {
            String existing = match(ID, body);
            if (existing != null) {
                // an existing resource, by id, goes into this folder too
                File source = find(home, resourceId(existing.substring(existing.lastIndexOf('/') + 1)));
                if (source == null)
                    error(exchange, 404, "notFound", "No such resource: " + existing);
                else if (link(exchange, home, source, folder))
                    send(exchange, 201, wrap("entry", entry(home, new File(folder, source.getName()), id(home, folder))));
            } else if (body.contains(DOCS + "#folder")) {
                File target = new File(folder, unescape(match(TITLE, body)));
                if (checkNew(exchange, target)) {
                    Files.createDirectory(target.toPath());
                    send(exchange, 201, wrap("entry", entry(home, target, id(home, folder))));
                }
            } else {
                error(exchange, 400, "badRequest", "Only folders are made here; files are uploaded");
            }
        } else if (!collection && "GET".equals(method)) {
            send(exchange, 200, wrap("entry", entry(home, item, context)));
        } else if (!collection && "PUT".equals(method) && !item.equals(home)) {
            File renamed = rename(exchange, home, item, unescape(match(TITLE, body)));
            if (renamed != null)
                send(exchange, 200, wrap("entry", entry(home, renamed, context)));
        } else if (!collection && "DELETE".equals(method) && contents) {
            unlink(exchange, home, item, folder, 200);
        } else if (!collection && "DELETE".equals(method) && !item.equals(home)) {
            for (File location : locations(home, inode(item.toPath())))
                deleteTree(location.toPath());
            exchange.sendResponseHeaders(200, -1);
        } else {
            error(exchange, 405, "methodNotAllowed", method + " is not allowed here");
        }
    }

    // The session's URL is the Location header; a PUT of the content there finishes the upload.
    private void startUpload(HttpExchange exchange, String[] session) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, session);
        exchange.getResponseHeaders().set("Location", UPLOAD_FEED + "?upload_id=" + id);
        exchange.sendResponseHeaders(200, -1);
    }

    private void finishUpload(HttpExchange exchange, String id) throws IOException {
        String[] session = sessions.remove(id);
        File home = session == null ? null : home(dataDir, session[0]);
        File item = home == null ? null : find(home, session[1]);
        if (item == null) {
            error(exchange, 404, "notFound", "No such upload session, or its folder or file is gone");
            return;
        }
        // The whole content must come in this one PUT; Content-Range is not read and no 308 is
        // sent for a partial chunk, unlike a Google resumable upload, which can take the content
        // in several chunks.
        File temp = receive(exchange, uploadDir);
        try {
            if (session[2] == null) {
                writeInPlace(temp, item);
                send(exchange, 200, wrap("entry", entry(home, item, null)));
            } else if (checkNew(exchange, new File(item, session[2]))) {
                File target = new File(item, session[2]);
                Files.move(temp.toPath(), target.toPath());
                send(exchange, 201, wrap("entry", entry(home, target, id(home, item))));
            }
        } finally {
            temp.delete();
        }
    }

    private JsonObject entry(File home, File file, String context) throws IOException {
        String id = id(home, file);
        String kind = file.isDirectory() ? "folder" : "file";
        String resource = kind + "%3A" + id;
        List<File> parents = parents(home, file);
        JsonObject entry = new JsonObject();
        entry.add("id", text("https://docs.google.com/feeds/id/" + resource));
        entry.add("title", text(file.equals(home) ? "My Drive" : file.getName()));
        entry.add("gd$resourceId", text(kind + ":" + id));
        entry.add("updated", text(date(file.lastModified(), DATE, "UTC")));
        entry.add("app$edited", text(date(file.lastModified(), DATE, "UTC")));
        entry.add("gd$quotaBytesUsed", text(Long.toString(file.isFile() ? file.length() : 0)));
        JsonArray links = new JsonArray();
        for (File parent : parents)
            links.add(link(DOCS + "#parent", FEED + "folder%3A" + id(home, parent)));
        if (context == null && !parents.isEmpty())
            context = id(home, parents.get(0));
        links.add(link("edit", FEED + (context == null ? "" : "folder%3A" + context + "/contents/") + resource));
        if (file.isFile()) {
            JsonObject content = new JsonObject();
            content.addProperty("type", mimeType(file));
            content.addProperty("src", "https://docs.google.com/feeds/download/files/" + id);
            entry.add("content", content);
            links.add(link("http://schemas.google.com/g/2005#resumable-edit-media", UPLOAD_FEED + "/" + resource));
        }
        entry.add("link", links);
        return entry;
    }

    private static JsonObject link(String rel, String href) {
        JsonObject link = new JsonObject();
        link.addProperty("rel", rel);
        link.addProperty("type", "application/atom+xml");
        link.addProperty("href", href);
        return link;
    }

    private static JsonObject text(String value) {
        JsonObject text = new JsonObject();
        text.addProperty("$t", value);
        return text;
    }

    private static JsonObject wrap(String name, JsonElement value) {
        JsonObject json = new JsonObject();
        json.addProperty("version", "1.0");
        json.addProperty("encoding", "UTF-8");
        json.add(name, value);
        return json;
    }

    // "file:123", "folder:123" and "123" name one resource
    private static String resourceId(String resource) {
        return resource.substring(resource.indexOf(':') + 1);
    }

    private static String match(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String unescape(String text) {
        return text == null ? "" : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    // Shared by both APIs

    private static String id(File home, File file) throws IOException {
        return file.equals(home) ? ROOT : inode(file.toPath());
    }

    private static File find(File home, String id) throws IOException {
        return ROOT.equals(id) ? home : Http.find(home, id);
    }

    // The folders the file is in: one for a folder or a file without further hard links.
    private static List<File> parents(File home, File file) throws IOException {
        List<File> parents = new ArrayList<>();
        if (file.equals(home))
            return parents;
        if (file.isDirectory() || ((Number) Files.getAttribute(file.toPath(), "unix:nlink")).intValue() == 1) {
            parents.add(file.getParentFile());
        } else {
            for (File location : locations(home, inode(file.toPath())))
                parents.add(location.getParentFile());
        }
        return parents;
    }

    private static String mimeType(File file) {
        // The type is guessed from the name on every call, so a mimeType sent in metadata is not
        // kept, whereas Drive stores the type given when the file was made.
        String type = file.isDirectory() ? FOLDER_MIME : URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    // The free place in the first of the metadata's parents (else the root) for its title (else name).
    private static File newItem(HttpExchange exchange, File home, JsonObject metadata, String name) throws IOException {
        JsonElement parents = metadata.get("parents");
        String parentId = parents != null && parents.isJsonArray() && parents.getAsJsonArray().size() > 0
                ? stringOf(parents.getAsJsonArray().get(0).getAsJsonObject(), "id") : ROOT;
        File parent = find(home, parentId);
        if (parent == null || !parent.isDirectory()) {
            error(exchange, 404, "notFound", "File not found: " + parentId);
            return null;
        }
        File target = new File(parent, metadata.has("title") ? stringOf(metadata, "title") : name);
        return checkNew(exchange, target) ? target : null;
    }

    // Renames every place of the file (its hard links); the renamed item, or null after an error answer.
    private static File rename(HttpExchange exchange, File home, File item, String title) throws IOException {
        if (item.equals(home) || title == null || title.isEmpty() || title.equals(item.getName()))
            return item;
        List<File> places = locations(home, inode(item.toPath()));
        for (File place : places)
            if (!checkNew(exchange, new File(place.getParentFile(), title)))
                return null;
        for (File place : places)
            Files.move(place.toPath(), new File(place.getParentFile(), title).toPath());
        return new File(item.getParentFile(), title);
    }

    // Puts the file into folder too, as a hard link (a folder here has one parent only).
    private static boolean link(HttpExchange exchange, File home, File item, File folder) throws IOException {
        if (folder == null || !folder.isDirectory()) {
            error(exchange, 404, "notFound", "No such folder");
            return false;
        } else if (!item.isFile()) {
            error(exchange, 403, "forbidden", "A folder can't be put into a second folder here");
            return false;
        } else if (item.getParentFile().equals(folder)) {
            return true;
        }
        File target = new File(folder, item.getName());
        if (!checkNew(exchange, target))
            return false;
        Files.createLink(target.toPath(), item.toPath());
        return true;
    }

    // Takes the file out of folder, answering status; its last place can't go.
    private static void unlink(HttpExchange exchange, File home, File item, File folder, int status) throws IOException {
        List<File> places = locations(home, inode(item.toPath()));
        File place = folder == null ? null : new File(folder, item.getName());
        if (place == null || !places.contains(place)) {
            error(exchange, 404, "notFound", "Not in that folder");
        } else if (places.size() == 1) {
            error(exchange, 403, "forbidden", "A file's last folder can't be taken away here");
        } else {
            Files.delete(place.toPath());
            exchange.sendResponseHeaders(status, -1);
        }
    }

    private static boolean checkNew(HttpExchange exchange, File file) throws IOException {
        if (!validName(file.getName())) {
            error(exchange, 400, "invalidTitle", "The title is not valid");
            return false;
        } else if (file.exists()) {
            // Drive allows two files of one title in a folder; a folder on disk does not
            error(exchange, 409, "conflict", "A file of this title is in the folder already");
            return false;
        }
        return true;
    }

    private static void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        send(exchange, status, json);
    }
}
