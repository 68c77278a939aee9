/*
 * Stands in for the SugarSync REST API (api.sugarsync.com, XML) as SugarSyncHelper and SugarSyncWrapper
 * call it. Accounts are the lines name=password of <data folder>/.passwords; each account's files are the
 * folder <data folder>/<name>: its folders Magic Briefcase, Web Archive and Mobile Photos are the sync
 * folders of the user resource, and Devices/<device>/... its workspaces. Tokens are kept in .tokens.
 * A resource's id is its inode number, so it stays through renames and moves; unlike the real service,
 * a name is taken by one file or folder in a folder.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

import static server.Http.checkPassword;
import static server.Http.deleteTree;
import static server.Http.inode;
import static server.Http.isImage;
import static server.Http.newToken;
import static server.Http.plainName;
import static server.Http.receive;
import static server.Http.sendBytes;
import static server.Http.sendFile;
import static server.Http.sendText;
import static server.Http.writeInPlace;

public class SugarSyncHandler implements HttpHandler {
    private static final String API_URL = "https://api.sugarsync.com/";
    private static final String REFRESH_URL = API_URL + "app-authorization/";
    private static final String ACCESS_URL = API_URL + "authorization/";
    private static final long ACCESS_TOKEN_LIFE = 3600 * 1000L;
    /** The user resource's sync folders: element name and folder name. */
    private static final String[][] SYNC_FOLDERS = { { "magicBriefcase", "Magic Briefcase" },
            { "webArchive", "Web Archive" }, { "mobilePhotos", "Mobile Photos" } };
    private static final String DEVICES = "Devices";

    private final File dataDir;
    private final File tokenFile;
    /** "refresh.<token>" -> account, "access.<token>" -> "<expiry ms> <account>" */
    private final Properties tokens;

    public SugarSyncHandler(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.tokenFile = new File(dataDir, ".tokens");
        dataDir.mkdirs();
        tokens = Http.load(tokenFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Http.serve(exchange, e -> sendText(exchange, 500, e.toString()), () -> {
            String path = exchange.getRequestURI().getPath();
            path = path.substring(path.indexOf('/', 1) + 1); // drop the host segment
            String method = exchange.getRequestMethod();
            if (path.equals("app-authorization") && method.equals("POST")) {
                appAuthorization(exchange);
                return;
            } else if (path.equals("authorization") && method.equals("POST")) {
                authorization(exchange);
                return;
            }

            String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                sendText(exchange, 401, "Authorization required");
                return;
            }
            File home = home(account);
            if (path.equals("user") && method.equals("GET")) {
                sendXml(exchange, 200, user(home));
                return;
            }

            // <resource>[/contents|/data], a resource being user/<id>/workspaces, workspace/:sc:<id>,
            // folder/:sc:<id> or file/:sc:<id>
            String suffix = path.endsWith("/contents") || path.endsWith("/data")
                    ? path.substring(path.lastIndexOf('/')) : "";
            File node = find(home, API_URL + path.substring(0, path.length() - suffix.length()));
            if (node == null) {
                sendText(exchange, 404, "No such resource: " + path);
            } else if (suffix.equals("/contents") && method.equals("GET") && node.isDirectory()) {
                sendXml(exchange, 200, contents(home, node));
            } else if (suffix.equals("/data") && method.equals("GET") && node.isFile()) {
                String accept = exchange.getRequestHeaders().getFirst("Accept");
                boolean thumbnail = accept != null && accept.startsWith("image/jpeg; pxmax="); // the image itself
                if (thumbnail && !isImage(node.getName()))
                    sendText(exchange, 406, "No thumbnail for this file");
                else if (!sendFile(exchange, node, thumbnail ? "image/jpeg" : Http.BINARY, !thumbnail))
                    sendText(exchange, 416, "Range not satisfiable");
            } else if (suffix.equals("/data") && method.equals("PUT") && node.isFile()) {
                File temp = File.createTempFile(".upload", null, dataDir);
                try {
                    receive(exchange.getRequestBody(), temp, false);
                    writeInPlace(temp, node);
                } finally {
                    temp.delete();
                }
                exchange.sendResponseHeaders(204, -1);
            } else if (suffix.isEmpty() && method.equals("GET")) {
                sendXml(exchange, 200, describe(home, node));
            } else if (suffix.isEmpty() && method.equals("POST") && ref(home, node).startsWith(API_URL + "folder/")) {
                create(exchange, home, node);
            } else if (suffix.isEmpty() && (method.equals("PUT") || method.equals("DELETE")) && !fixed(home, node)) {
                if (method.equals("DELETE")) {
                    deleteTree(node.toPath());
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    update(exchange, home, node);
                }
            } else {
                sendText(exchange, 400, "Not allowed: " + method + " " + path);
            }
        });
    }

    // sign-in: name and password buy a refresh token, a refresh token buys an access token

    private void appAuthorization(HttpExchange exchange) throws IOException {
        Element request = readXml(exchange);
        // Only username and password are read from the request, so any application or access-key
        // elements are never checked, whereas the real service also checks the developer's keys
        // before it gives out a refresh token.
        String account = request == null || !request.getTagName().equals("appAuthorization") ? null
                : text(request, "username");
        if (account == null || !checkPassword(dataDir, account, text(request, "password"))) {
            sendText(exchange, 401, "Wrong user name or password");
            return;
        }
        String token = newToken(16);
        putToken("refresh." + token, account);
        exchange.getResponseHeaders().set("Location", REFRESH_URL + token);
        exchange.sendResponseHeaders(201, -1);
    }

    private void authorization(HttpExchange exchange) throws IOException {
        Element request = readXml(exchange);
        String refresh = request == null || !request.getTagName().equals("tokenAuthRequest") ? null
                : text(request, "refreshToken");
        String account;
        synchronized (this) {
            account = refresh == null || !refresh.startsWith(REFRESH_URL) ? null
                    : tokens.getProperty("refresh." + refresh.substring(REFRESH_URL.length()));
        }
        if (account == null) {
            sendText(exchange, 401, "Unknown refresh token");
            return;
        }
        String token = newToken(16);
        long expiry = System.currentTimeMillis() + ACCESS_TOKEN_LIFE;
        putToken("access." + token, expiry + " " + account);
        exchange.getResponseHeaders().set("Location", ACCESS_URL + token);
        sendXml(exchange, 201, "<authorization><expiration>" + date(expiry) + "</expiration><user>" + API_URL
                + "user/" + inode(home(account).toPath()) + "</user></authorization>");
    }

    /** The account of an unexpired access token, or null. */
    private synchronized String account(String accessToken) {
        String value = accessToken == null || !accessToken.startsWith(ACCESS_URL) ? null
                : tokens.getProperty("access." + accessToken.substring(ACCESS_URL.length()));
        if (value == null || Long.parseLong(value.substring(0, value.indexOf(' '))) < System.currentTimeMillis())
            return null;
        return value.substring(value.indexOf(' ') + 1);
    }

    /** Keeps a token, and drops the access tokens that have expired. */
    private synchronized void putToken(String key, String value) throws IOException {
        long now = System.currentTimeMillis();
        tokens.entrySet().removeIf(e -> e.getKey().toString().startsWith("access.")
                && Long.parseLong(e.getValue().toString().split(" ")[0]) < now);
        tokens.setProperty(key, value);
        Http.store(tokens, tokenFile, "SugarSync tokens: refresh.<token>=account, access.<token>=expiry account");
    }

    // resources

    /** POST to a folder: a new empty file, a new folder, or a copy of a file. */
    private void create(HttpExchange exchange, File home, File folder) throws IOException {
        Element request = readXml(exchange);
        String kind = request == null ? "" : request.getTagName();
        String name = request == null ? null : text(request, "displayName");
        File source = kind.equals("fileCopy") ? find(home, request.getAttribute("source")) : null;
        File target = plainName(name) ? new File(folder, name) : null;
        if (!kind.equals("file") && !kind.equals("folder") && (source == null || !source.isFile())) {
            sendText(exchange, 400, "Expected <file>, <folder> or <fileCopy source=\"a file\">");
            return;
        } else if (target == null || target.exists()) {
            sendText(exchange, 409, "Name not valid or taken: " + name);
            return;
        }
        if (kind.equals("folder"))
            Files.createDirectory(target.toPath());
        else if (kind.equals("file"))
            Files.createFile(target.toPath());
        else
            Files.copy(source.toPath(), target.toPath());
        exchange.getResponseHeaders().set("Location", ref(home, target));
        exchange.sendResponseHeaders(201, -1);
    }

    /** PUT to a file or folder: a new displayName, and for a file a new parent folder. */
    private void update(HttpExchange exchange, File home, File node) throws IOException {
        Element request = readXml(exchange);
        if (request == null || !request.getTagName().equals(node.isFile() ? "file" : "folder")) {
            sendText(exchange, 400, "Expected <" + (node.isFile() ? "file" : "folder") + ">");
            return;
        }
        String name = text(request, "displayName");
        String parentRef = node.isFile() ? text(request, "parent") : null;
        File parent = parentRef == null ? node.getParentFile() : find(home, parentRef);
        if (parent == null || !ref(home, parent).startsWith(API_URL + "folder/")) {
            sendText(exchange, 400, "No such folder: " + parentRef);
            return;
        }
        File target = new File(parent, name == null ? node.getName() : name);
        if (!target.equals(node)) {
            if (!plainName(target.getName()) || target.exists()) {
                sendText(exchange, 409, "Name not valid or taken: " + target.getName());
                return;
            }
            Files.move(node.toPath(), target.toPath());
        }
        exchange.sendResponseHeaders(204, -1);
    }

    /** The account's folder, with its sync folders and Devices. */
    private File home(String account) {
        File home = new File(dataDir, account).getAbsoluteFile();
        for (String[] folder : SYNC_FOLDERS)
            new File(home, folder[1]).mkdirs();
        new File(home, DEVICES).mkdirs();
        return home;
    }

    /** The resource's URL: user/<id>/workspaces for Devices, workspace/, folder/ or file/:sc:<inode>. */
    private static String ref(File home, File file) throws IOException {
        File devices = new File(home, DEVICES);
        if (file.equals(devices))
            return API_URL + "user/" + inode(home.toPath()) + "/workspaces";
        String kind = file.isFile() ? "file" : devices.equals(file.getParentFile()) ? "workspace" : "folder";
        return API_URL + kind + "/:sc:" + inode(file.toPath());
    }

    /** The file or folder of a resource URL in the account, or null. */
    private static File find(File home, String ref) throws IOException {
        if (ref == null || !ref.startsWith(API_URL))
            return null;
        try (Stream<Path> paths = Files.walk(home.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator)
                if (!path.equals(home.toPath()) && ref.equals(ref(home, path.toFile())))
                    return path.toFile();
        }
        return null;
    }

    /** The sync folders, Devices and its workspaces cannot be renamed, moved or deleted. */
    private static boolean fixed(File home, File node) {
        return home.equals(node.getParentFile()) || new File(home, DEVICES).equals(node.getParentFile());
    }

    private String user(File home) throws IOException {
        StringBuilder xml = new StringBuilder("<user><username>").append(escape(home.getName())).append("</username>");
        xml.append("<workspaces>").append(ref(home, new File(home, DEVICES))).append("/contents</workspaces>");
        for (String[] folder : SYNC_FOLDERS)
            xml.append('<').append(folder[0]).append('>').append(ref(home, new File(home, folder[1])))
                    .append("</").append(folder[0]).append('>');
        return xml.append("</user>").toString();
    }

    private static String describe(File home, File node) throws IOException {
        String kind = ref(home, node).substring(API_URL.length()).split("/")[0];
        kind = kind.equals("user") ? "folder" : kind;
        StringBuilder xml = new StringBuilder("<").append(kind).append('>');
        xml.append("<displayName>").append(escape(node.getName())).append("</displayName>");
        if (!fixed(home, node))
            xml.append("<parent>").append(ref(home, node.getParentFile())).append("</parent>");
        if (node.isFile()) {
            xml.append("<size>").append(node.length()).append("</size>");
            xml.append("<lastModified>").append(date(node.lastModified())).append("</lastModified>");
            xml.append("<presentOnServer>true</presentOnServer>");
            xml.append("<fileData>").append(ref(home, node)).append("/data</fileData>");
        } else {
            xml.append("<contents>").append(ref(home, node)).append("/contents</contents>");
        }
        return xml.append("</").append(kind).append('>').toString();
    }

    private static String contents(File home, File folder) throws IOException {
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder collections = new StringBuilder();
        StringBuilder files = new StringBuilder();
        for (String name : names) {
            File child = new File(folder, name);
            String ref = ref(home, child);
            if (child.isDirectory()) {
                String type = ref.startsWith(API_URL + "workspace/") ? "workspace"
                        : folder.getParentFile().equals(new File(home, DEVICES)) ? "syncFolder" : "folder";
                collections.append("<collection type=\"").append(type).append("\"><displayName>")
                        .append(escape(name)).append("</displayName><ref>").append(ref).append("</ref><contents>")
                        .append(ref).append("/contents</contents></collection>");
            } else {
                files.append("<file><displayName>").append(escape(name)).append("</displayName><ref>").append(ref)
                        .append("</ref><size>").append(child.length()).append("</size><lastModified>")
                        .append(date(child.lastModified())).append("</lastModified><presentOnServer>true")
                        .append("</presentOnServer><fileData>").append(ref).append("/data</fileData></file>");
            }
        }
        // Every entry of the folder goes into this one answer, with start 0 and hasMore false, and
        // any paging parameters in the query are ignored because handle reads only the path,
        // whereas the real service can split a listing over several answers.
        return "<collectionContents start=\"0\" hasMore=\"false\" end=\"" + names.length + "\">" + collections + files
                + "</collectionContents>";
    }

    /** RFC 3339 in UTC, written with the offset -00:00 as SugarSync writes its dates with an offset. */
    private static String date(long time) {
        return Http.date(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'-00:00'", "UTC");
    }

    /** The request body's root element, or null if it is not well-formed XML. */
    private static Element readXml(HttpExchange exchange) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // no printing: the answer says it
            return builder.parse(exchange.getRequestBody()).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the first element named tag below element, or null. */
    private static String text(Element element, String tag) {
        return element.getElementsByTagName(tag).getLength() == 0 ? null
                : element.getElementsByTagName(tag).item(0).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange exchange, int code, String xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        sendBytes(exchange, code, ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml)
                .getBytes(StandardCharsets.UTF_8));
    }
}
