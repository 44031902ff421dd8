/*
 * Runs a local HTTP server for tests on a free port and hands each test a URL for a registered
 * path. The port is fixed when the server is built, so every URL from url matches the running
 * server. serve registers a handler that sends the full length up front, writes the first part of
 * the body and flushes, and can then wait on the shared release latch before writing the rest. One
 * countdown of that latch frees every held body at once; close performs it before stopping the
 * server.
 */
package com.lantavel.arianagrande;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests. A body may be held after a number of bytes until
 * release is counted down; any path not served answers 404.
 */
final class LoopbackServer implements AutoCloseable {
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port. Backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, handlers run on the server's single dispatcher thread, so one held
        // body would stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String serve(final String path, final String contentType, final byte[] body, final int holdAfter) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the whole body, so a client sees the full size while the rest
            // is still held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // holdAfter must be between 0 and body.length, or negative for no hold. For
                // example, a 100-byte body with holdAfter 40 sends 40 bytes, waits, then sends 60.
                final int first = holdAfter >= 0 ? holdAfter : body.length;
                out.write(body, 0, first);
                out.flush();
                if (holdAfter >= 0) {
                    // The wait gives up after 10 seconds and its result is ignored, so a body is
                    // never held longer. Once the latch reaches zero, later holds pass at once.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException | IOException ignored) {
                // The client went away.
            }
        });
        return url(path);
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first lets held handlers finish their writes, because stop(0) does not
        // wait for open exchanges.
        release.countDown();
        server.stop(0);
    }
}
