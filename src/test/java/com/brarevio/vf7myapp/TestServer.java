package com.brarevio.vf7myapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * An HTTP server on 127.0.0.1 for the download tests: audio/mpeg for any path, text/html for a
 * path ending in .html, 404 for one ending in missing.mp3, and half the body for one ending in
 * cut.mp3.
 */
final class TestServer {
    /**
     * The cast keeps the low eight bits, so bytes cycle 0 to 255; index 300 holds 44.
     */
    static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
    }

    private TestServer() {
    }

    static HttpServer start() throws IOException {
        // Port 0 takes any free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length stays 20000 even for cut.mp3, which writes only 10000 bytes; a
            // 404 still sends the whole body.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, AUDIO.length);
            // a cut body fails to close, and the server then drops the connection
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, path.endsWith("cut.mp3") ? AUDIO.length / 2 : AUDIO.length);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
