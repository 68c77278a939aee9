/*
 * Stand-in for the services this app talks to that cannot be had here: the crash-report server and
 * the cloud storage services. One HTTP server on loopback; each service is one handler, reached under
 * the original host name as the first path segment (http://127.0.0.1:PORT/<host>/<path>), which is
 * where the app sends a request once the system property "replacement.server" names this server.
 * Each account's files live in a folder under the data folder.
 *
 * Start: java -cp target/classes:<dependencies> server.ReplacementServer [port] [data folder]
 */
package server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class ReplacementServer {
    public static final int DEFAULT_PORT = 8990;

    public static HttpServer start(int port, File dataDir) throws IOException {
        // Binds to the loopback address over plain HTTP, so only this machine can reach it,
        // whereas the real services answer over HTTPS under their own host names from anywhere.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        dataDir.mkdirs();
        // one line a service: the host it stands in for, and its handler
        register(server, "dump.example", new CrashHandler(new File(dataDir, "crash")));
        DropboxHandler dropbox = new DropboxHandler(new File(dataDir, "dropbox"));
        register(server, "api.dropbox.com", dropbox);
        register(server, "api-content.dropbox.com", dropbox);
        register(server, "www.dropbox.com", dropbox);
        register(server, "www.box.net", new BoxHandler(new File(dataDir, "box")));
        register(server, "api.box.com", new Box2Handler(new File(dataDir, "box2")));
        register(server, "upload.box.com", new Box2Handler(new File(dataDir, "box2")));
        register(server, "accounts.google.com", new GDriveHandler(new File(dataDir, "gdrive")));
        register(server, "www.googleapis.com", new GDriveHandler(new File(dataDir, "gdrive")));
        register(server, "docs.google.com", new GDriveHandler(new File(dataDir, "gdrive")));
        register(server, "login.live.com", new LiveHandler(new File(dataDir, "live")));
        register(server, "apis.live.net", new LiveHandler(new File(dataDir, "live")));
        register(server, "api.sugarsync.com", new SugarSyncHandler(new File(dataDir, "sugarsync")));
        UbuntuHandler ubuntu = new UbuntuHandler(new File(dataDir, "ubuntu"));
        register(server, "login.ubuntu.com", ubuntu);
        register(server, "one.ubuntu.com", ubuntu);
        register(server, "files.one.ubuntu.com", ubuntu);
        register(server, YandexHandler.HOST, new YandexHandler(System.getProperty("yandex.webdav", "http://127.0.0.1:18080")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void register(HttpServer server, String host, HttpHandler handler) {
        server.createContext("/" + host + "/", handler);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "server-data");
        HttpServer server = start(port, dataDir);
        System.out.println("replacement server on http://127.0.0.1:" + server.getAddress().getPort()
                + ", data in " + dataDir.getAbsolutePath());
    }
}
