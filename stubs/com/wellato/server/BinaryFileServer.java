// Stand-in for the sync server and the file service (neither is available here): it serves the
// files of one folder over HTTP on 127.0.0.1, whole or by byte range.
package com.wellato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * A request for {@code .../<table>/binary?type=bytes&<pk>=<v>} gets the file {@code <table>/<v>}
 * of the folder (several key values are joined by '_'; type, clientid and konysyncsessionid are
 * no key); any other request gets the file named by the last segment of its path.
 * {@code Range: bytes=a-b} answers 206 with {@code Content-Range: bytes a-b/total}; no Range
 * answers 200 with the whole file; a missing file 404.
 */
public class BinaryFileServer implements HttpHandler {

    private final File folder;

    public BinaryFileServer(File folder) {
        this.folder = folder;
    }

    /** Serves with the given handler on a free port of 127.0.0.1. */
    public static HttpServer start(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            File file = fileFor(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long total = file.length();
            long start = 0;
            long end = total - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                start = Long.parseLong(bounds[0].trim());
                if (bounds[1].trim().length() > 0) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", String.format("bytes %d-%d/%d", start, end, total));
            }
            byte[] body = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(body);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private File fileFor(String path, String query) {
        String[] segments = path.split("/");
        String name = segments.length == 0 ? "" : segments[segments.length - 1];
        if (name.equals("binary") && segments.length > 1 && query != null) {
            StringBuilder key = new StringBuilder();
            for (String parameter : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair.length == 2 && !pair[0].matches("type|clientid|konysyncsessionid")) {
                    key.append(key.length() == 0 ? "" : "_").append(pair[1]);
                }
            }
            return new File(new File(folder, segments[segments.length - 2]), key.toString());
        }
        return new File(folder, name);
    }
}
