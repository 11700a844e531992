/*
 * Stand-in for the download server, for tries and tests only. It serves the files of a folder by the last
 * segment of the request path, bound to loopback, with an ETag computed from each file's content; the
 * launchers reach it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Usage: DownloadServer FOLDER PORT
 */
package com.syrafen.booster.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;

public final class DownloadServer {

    public static void main(@Nonnull final String[] args) throws IOException {
        final HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on " + server.getAddress());
    }

    @Nonnull
    public static HttpServer start(@Nonnull final File folder, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                final byte[] body = Files.readAllBytes(file.toPath());
                final String etag = "\"" + sha256(body) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Nonnull
    private static String sha256(@Nonnull final byte[] data) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
