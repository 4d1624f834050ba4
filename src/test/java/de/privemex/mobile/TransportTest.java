package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import stubs.LicenseServerStub;
import stubs.TelegramServerStub;

/**
 * The telegram connection against the stand-ins in stubs/: the client and manager are joined as
 * PriveMexService.onCreate joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /** Hands the client the licence manager and key store that onCreate would hold. */
    public static class TransportService extends PriveMexService {
        LicenseManager licence;
        KeyStore keyStore;

        @Override
        public LicenseManager getLicenseManager() {
            return licence;
        }

        @Override
        public KeyStore getKeyStore() {
            return keyStore;
        }
    }

    /** The events the service receives from the client and the connection manager. */
    static class Events implements ClientListener {
        final List<AlarmEvent> list = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(AlarmEvent event) {
            list.add(event);
        }

        AlarmEvent await(int kind, int count, boolean withMessage) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                int seen = 0;
                for (AlarmEvent e : list) {
                    if (e.getKind() == kind && (!withMessage || e.getMessage() != null) && ++seen == count) {
                        return e;
                    }
                }
                Thread.sleep(50);
            }
            fail("no event " + kind + " x" + count + " in " + kinds());
            return null;
        }

        String kinds() {
            StringBuilder sb = new StringBuilder();
            for (AlarmEvent e : list) {
                sb.append(e.getKind()).append(e.getMessage() != null ? "(" + e.getMessage() + ")" : "").append(' ');
            }
            return sb.toString();
        }
    }

    private TelegramServerStub server;
    private LicenseServerStub licence;
    private TelegramClient client;
    private ConnectionManager manager;
    private AppSettings settings;
    private PriveMexChannel channel;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new TelegramServerStub(port, "leitstelle", "geheim");
        server.start();
        assertTrue(server.started.await(10, TimeUnit.SECONDS));
        licence = new LicenseServerStub(0);
        licence.start();
        System.setProperty("privemex.licenseUrl", licence.getUrl());

        TransportService service = Robolectric.buildService(TransportService.class).get();
        service.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        service.keyStore.load(null, null);
        ConnectionStats stats = new ConnectionStats(service);
        client = new TelegramClient(service, stats);
        client.addListener(events);
        service.licence = LicenseManager.start(service, PushMessageHandler.create(service, stats));
        manager = new ConnectionManager(client);
        manager.addListener(events);

        settings = AppSettings.getInstance(service);
        channel = new PriveMexChannel(settings, "transport-test");
        channel.setServerData("127.0.0.1:" + port);
        channel.setType(PriveMexChannel.ChannelType.MOBILEEVENT);
        channel.setAuthType(PriveMexChannel.AuthType.USERNAME);
        channel.setUsername("leitstelle");
        channel.setPassword("geheim");
        client.start();
    }

    @After
    public void tearDown() throws Exception {
        manager.disconnect();
        client.stop();
        server.stop(1000);
        licence.stop();
        System.clearProperty("privemex.licenseUrl");
    }

    private void register() {
        settings.setSerial("TRANSPORT1");
        settings.setDeviceToken("device-token");
        settings.setLicenseContact((int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24)));
    }

    private static void waitUntil(BooleanSupplier condition, Runnable meanwhile) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            meanwhile.run();
            Thread.sleep(100);
        }
    }

    @Test
    public void registeredClientReceivesTelegramsAndResumesAfterDrop() throws Exception {
        register();
        manager.connect(channel, -1, 0);
        events.await(4098, 1, false);

        server.send("{\"timestamp\":1000,\"type\":1,\"address\":\"12345\",\"message\":\"Probealarm\"}");
        server.send("{\"timestamp\":2000,\"type\":3,\"address\":\"1234567\",\"message\":\"Einsatz\"}");
        AlarmEvent second = events.await(100, 2, false);
        events.await(105, 1, false); // the live frame resumes the alarms
        assertEquals("1234567", ((PriveMexTelegram) second.getAlarm()).getAddress());
        assertEquals(2, client.getStatusCode());
        assertTrue(server.requests.get(0).startsWith("/mobile/index.js?"));
        assertFalse(server.requests.get(0).contains("since="));

        server.dropAll();
        waitUntil(() -> server.requests.size() == 2, () -> { });
        assertTrue(server.requests.get(1), server.requests.get(1).contains("&since=2001"));
    }

    private static long loopThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("runLoop"))).count();
    }

    @Test
    public void stopAndStartAgainKeepOneLoop() throws Exception {
        Thread.sleep(300);
        long before = loopThreads();
        client.stop();
        client.start();
        Thread.sleep(500);
        assertTrue(loopThreads() <= before);
    }

    @Test
    public void wrongPasswordGivesRefusalText() throws Exception {
        register();
        channel.setPassword("falsch");
        manager.connect(channel, -1, 0);

        AlarmEvent refused = events.await(4099, 1, true);
        assertEquals("Fehler: Benutzername/Passwort nicht korrekt", refused.getMessage());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void unregisteredDeviceIsRefusedByLicenceServerAndStaysDisconnected() throws Exception {
        settings.setSerial("");
        settings.setDeviceToken("");
        manager.connect(channel, -1, 0);

        events.await(11, 1, false);
        // The client asks three times, 15 s apart; waking it skips the pause.
        waitUntil(() -> licence.requests.size() >= 3, client::wakeUp);
        AlarmEvent refused = events.await(4099, 1, true);
        assertTrue(refused.getMessage(), refused.getMessage().contains("Forbidden"));

        Thread.sleep(500);
        assertTrue(server.requests.isEmpty());
        assertNotEquals(2, client.getStatusCode());
        for (AlarmEvent e : events.list) {
            assertNotEquals(4098, e.getKind());
        }
    }
}
