/*
 * Stands in for the crash-report server (dump.example, not reachable): logs each request line to
 * requests.log in its folder and keeps each uploaded zip under uploads/, answering "0" as the
 * app's uploader expects. A file posted to .../postcrashlog.php lands in uploads/postcrashlog.php/.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the whole body of a POST before looking for a multipart boundary. A POST without a
 * boundary in its Content-Type, or without the closing boundary, is logged as "(no file)" and
 * answered "1".
 */
public class CrashHandler implements HttpHandler {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final File dir;

    public CrashHandler(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        String answer = "0";
        if ("POST".equals(exchange.getRequestMethod())) {
            String stored = storeUpload(exchange);
            line += stored == null ? " (no file)" : " -> " + stored;
            if (stored == null)
                answer = "1";
        }
        synchronized (this) {
            try (OutputStream log = new FileOutputStream(new File(dir, "requests.log"), true)) {
                log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        Http.sendBytes(exchange, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Saves the one file part of a multipart/form-data body; returns its name, or null. */
    private String storeUpload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (at < 0)
            return null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).trim();
        int start = text.indexOf(boundary);
        int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
        int end = text.lastIndexOf("\r\n" + boundary + "--");
        if (headersEnd < 0 || end < headersEnd)
            return null;
        Matcher m = FILENAME.matcher(text.substring(start, headersEnd));
        String name = m.find() ? new File(m.group(1)).getName() : "";
        if (name.isEmpty())
            name = "upload_" + System.currentTimeMillis();
        String path = exchange.getRequestURI().getPath();
        File folder = new File(dir, "uploads/" + path.substring(path.lastIndexOf('/') + 1));
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(body, headersEnd + 4, end - headersEnd - 4);
        }
        return "uploads/" + folder.getName() + "/" + name;
    }
}
