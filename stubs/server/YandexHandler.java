/*
 * Stands in for Yandex.Disk's WebDAV host (webdav.yandex.ru) as YandexWrapper calls it: hands each request
 * on to a real WebDAV server (the base URL, e.g. the one .ci/servers starts) and copies its answer back.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YandexHandler implements HttpHandler {
    public static final String HOST = "webdav.yandex.ru";
    /** Headers the Java client sets itself, and those of one hop only. */
    private static final Set<String> OWN_HEADERS = Set.of("host", "connection", "content-length", "expect", "upgrade",
            "transfer-encoding", "keep-alive", "te", "trailer", "date");

    private final String base;
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** base: the WebDAV server's URL of the account's root folder, e.g. http://127.0.0.1:18080 */
    public YandexHandler(String base) {
        this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String query = exchange.getRequestURI().getRawQuery();
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(toBase(exchange.getRequestURI().getRawPath())
                    + (query == null ? "" : "?" + query)));
            // No credentials are checked here, unlike Yandex.Disk, which turns away requests
            // without authorization; the Authorization header is passed on unchanged, so the base
            // server alone decides whether to accept it.
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (OWN_HEADERS.contains(header.getKey().toLowerCase()))
                    continue;
                for (String value : header.getValue())
                    request.header(header.getKey(), "destination".equalsIgnoreCase(header.getKey()) ? toBase(value) : value);
            }
            String length = exchange.getRequestHeaders().getFirst("Content-Length");
            InputStream body = exchange.getRequestBody();
            HttpRequest.BodyPublisher publisher = length != null && Long.parseLong(length) > 0
                    ? HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() -> body),
                            Long.parseLong(length))
                    : "chunked".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Transfer-Encoding"))
                            ? HttpRequest.BodyPublishers.ofInputStream(() -> body) : HttpRequest.BodyPublishers.noBody();
            request.method(method, publisher);

            HttpResponse<InputStream> response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            for (Map.Entry<String, List<String>> header : response.headers().map().entrySet())
                if (!OWN_HEADERS.contains(header.getKey().toLowerCase()) && !header.getKey().startsWith(":"))
                    exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            long size = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            boolean empty = "HEAD".equals(method) || response.statusCode() == 204 || response.statusCode() == 304
                    || size == 0;
            // -1: no body, 0: a body of unknown length (chunked)
            exchange.sendResponseHeaders(response.statusCode(), empty ? -1 : size > 0 ? size : 0);
            try (InputStream in = response.body(); OutputStream out = exchange.getResponseBody()) {
                if (!empty)
                    in.transferTo(out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exchange.sendResponseHeaders(502, -1);
        } catch (IOException | RuntimeException e) {
            try {
                exchange.sendResponseHeaders(502, -1);
            } catch (IOException ignored) {
                // the answer had begun already
            }
        } finally {
            exchange.close();
        }
    }

    /** The WebDAV server's URL for a path or URL under this host: what follows "/webdav.yandex.ru" goes after base. */
    private String toBase(String url) {
        int index = url.indexOf("/" + HOST);
        return index < 0 ? url : base + url.substring(index + HOST.length() + 1);
    }
}
