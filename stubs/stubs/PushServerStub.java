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

import java.io.IOException;
import java.net.URLDecoder;

/** requests: "deassign <json>" or "login <form>" per request. */
public class PushServerStub extends HttpStub {

    public PushServerStub(int port, String registrationPassword, String channelPassword) throws IOException {
        super(port);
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

    public static void main(String[] args) throws IOException {
        PushServerStub stub = new PushServerStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("Push-Server-Stub auf " + stub.getUrl());
    }
}
