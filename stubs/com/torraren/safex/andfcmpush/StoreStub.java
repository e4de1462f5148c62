/*
 * Stand-in for the app store's details page, a server that can't be had here (see README): an
 * HTTP server on localhost that shows the version its caller gives for one package after the
 * label "Current Version", and answers 404 for any other package.
 */
package com.torraren.safex.andfcmpush;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StoreStub implements AutoCloseable {

    private final HttpServer server;

    public StoreStub(String packageName, String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/store/apps/details", exchange -> {
            boolean known = ("id=" + packageName).equals(exchange.getRequestURI().getQuery());
            byte[] page = (known ? "<div>Current Version</div><span><div><span>" + version + "</span></div></span>"
                    : "Not Found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    /** The address for the app's "market.url" setting. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/store/apps/details?id=";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
