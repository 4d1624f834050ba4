package stubs;

/*
 * Stands in for the licence server (de.privemex.mobile.LicenseManager posts JSON to
 * <base>/v1/license/bmm/android; the app takes <base> from the system property privemex.licenseUrl,
 * else from AppInfo.licenseUrl). It always refuses: every request gets 403 and no serial.
 * Listens on 127.0.0.1 only. Run: java stubs.LicenseServerStub PORT
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServerStub {
    private final HttpServer server;
    /** The request bodies received, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LicenseServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = "{\"error\":\"Geraet nicht freigeschaltet\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** The base URL to hand the app as privemex.licenseUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Lizenz-Server-Stub (lehnt immer ab) auf " + stub.getUrl());
    }
}
