package stubs;

/*
 * Stands in for the push registration side: the push host's de-assign call
 * (de.privemex.mobile.PushAuthManager.deassignPush posts JSON to <base>/v1/push/deassign; <base> is
 * the system property privemex.pushUrl, else AppInfo.pushUrl) and the telegram server's device login
 * (PushAuthManager.login posts a form with serial, password, phone_number and token to
 * http(s)://<server>/registerdevice/index.js). The login answers {"data":{"result":"ok","password":...}}
 * when the form's password is the registration password given, and 403 otherwise.
 * Listens on 127.0.0.1 only. Run: java stubs.PushServerStub PORT REGISTRATION-PASSWORD CHANNEL-PASSWORD
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServerStub {
    private final HttpServer server;
    /** "deassign <json>" or "login <form>" per request, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PushServerStub(int port, String registrationPassword, String channelPassword) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/push/deassign", exchange -> {
            requests.add("deassign " + readBody(exchange));
            reply(exchange, 200, "{}");
        });
        server.createContext("/registerdevice/index.js", exchange -> {
            String form = readBody(exchange);
            requests.add("login " + form);
            boolean ok = false;
            for (String pair : form.split("&")) {
                ok |= pair.startsWith("password=")
                        && URLDecoder.decode(pair.substring(9), "UTF-8").equals(registrationPassword);
            }
            if (ok) {
                reply(exchange, 200, "{\"data\":{\"result\":\"ok\",\"password\":\"" + channelPassword + "\"}}");
            } else {
                reply(exchange, 403, "{}");
            }
        });
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The base URL to hand the app as privemex.pushUrl; the login URL is this plus /registerdevice/index.js. */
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
        PushServerStub stub = new PushServerStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Push-Server-Stub auf " + stub.getUrl());
    }
}
