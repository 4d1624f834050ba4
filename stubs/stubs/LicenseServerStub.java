package stubs;

/*
 * Stands in for the licence server (de.privemex.mobile.LicenseManager posts JSON to
 * <base>/v1/license/bmm/android; the app takes <base> from the system property privemex.licenseUrl,
 * else from AppInfo.licenseUrl). It always refuses: every request gets 403 and no serial.
 * Listens on 127.0.0.1 only. Run: java stubs.LicenseServerStub PORT
 */

import java.io.IOException;

/** requests: the request bodies received. */
public class LicenseServerStub extends HttpStub {

    public LicenseServerStub(int port) throws IOException {
        super(port);
        server.createContext("/", exchange -> {
            requests.add(readBody(exchange));
            reply(exchange, 403, "{\"error\":\"Geraet nicht freigeschaltet\"}");
        });
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(Integer.parseInt(args[0]));
        stub.start();
        System.out.println("Lizenz-Server-Stub (lehnt immer ab) auf " + stub.getUrl());
    }
}
