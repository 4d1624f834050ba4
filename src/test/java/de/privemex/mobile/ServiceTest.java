package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.support2.AesCrypto;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import model.AlarmInfo;
import model.Displayable;
import stubs.TelegramServerStub;

/**
 * The background service as Robolectric starts it: telegrams from the transport and from push,
 * alarms with their notification and sound, and the daily alarms-off time.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private Application context;
    private AppSettings settings;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Robolectric's application has fresh preferences for each test.
        context = RuntimeEnvironment.getApplication();
        // a fresh process: the settings singleton starts from this test's preferences
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        settings = AppSettings.getInstance(context);
        settings.setAlarmsEnabled(true);
        settings.setWearableNotifications(true);
        // every sound source plays; collect the players the alarm creates
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Every player the alarm creates is recorded, so the test can check whether one started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Parses one server frame as the transport's parser does and returns its payload. */
    private static AlarmInfo parse(String frame) {
        // An array lets the anonymous listener hand back the payload. The result stays null when
        // the frame raises no alarm event.
        final AlarmInfo[] payload = new AlarmInfo[1];
        MessageParser parser = new MessageParser();
        parser.setListener(new AlarmListener() {
            public void onAlarmEvent(int kind, AlarmInfo info) { payload[0] = info; }
            public void onScheduled(int kind, long value) { }
        });
        parser.parse(frame);
        return payload[0];
    }

    static String telegramFrame(long timestamp, String address) {
        // The address is inserted without escaping, so it must not contain quotes or backslashes.
        return "{\"telegram\":{\"timestamp\":" + timestamp + ",\"type\":1,\"address\":\"" + address
                + "\",\"message\":\"ZVEI Probealarm\"}}";
    }

    private static void deliver(PriveMexService service, int kind, AlarmInfo info) {
        TelegramClient transport = service.getTransport();
        // With no info, the event is built with the constructor that takes only the kind.
        transport.dispatch(info == null ? new AlarmEvent(transport, kind) : new AlarmEvent(transport, kind, info));
    }

    static boolean isStored(PriveMexService service, long timestamp) {
        for (Displayable d : service.getTelegramStore().toArray())
            if (d.getTimestamp() == timestamp) return true;
        return false;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void addZveiAlarm(String address) {
        AlarmSettings alarm = settings.addAlarm();
        alarm.getFilterList().addFilter(settings, 1).setAddress(address);
        // An android.resource URI to the app's raw sound. Because of the media info provider in
        // setUp, it plays.
        alarm.setPlaySoundFileName("android.resource://de.privemex.mobile/raw/sound1");
        alarm.save(settings);
    }

    @Test
    public void matchingTelegramIsStoredAndRaisesAlarm() {
        addZveiAlarm("12345");
        PriveMexService service = Robolectric.setupService(PriveMexService.class);

        deliver(service, 2, null); // connected
        deliver(service, 103, parse("{\"responsesettings\":[{\"value\":1,\"description\":\"Komme\",\"type\":1},"
                + "{\"value\":2,\"description\":\"Komme nicht\",\"type\":2}]}"));
        deliver(service, 100, parse(telegramFrame(1700000000000L, "12345")));

        assertTrue(isStored(service, 1700000000000L));
        // The foreground notification shows the connected event delivered first.
        Notification foreground = notifications().getNotification(13);
        assertEquals("Habe mich mit Kanal verbunden", foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification alarm = notifications().getNotification(101);
        assertNotNull(alarm);
        assertEquals("12345", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // There is one action per response setting, in the order they were sent.
        assertEquals(2, alarm.actions.length);
        assertEquals("Komme", alarm.actions[0].title.toString());

        boolean playing = false;
        for (ShadowMediaPlayer player : players)
            playing |= player.getState() == ShadowMediaPlayer.State.STARTED;
        assertTrue("alarm sound plays", playing);
    }

    @Test
    public void telegramMatchingNoFilterRaisesNoAlarmUnlessItsProfileAsksForTheDefault() {
        addZveiAlarm("12345");
        PriveMexService service = Robolectric.setupService(PriveMexService.class);

        // A telegram that matches no filter is still stored.
        deliver(service, 100, parse(telegramFrame(1700000060000L, "99999")));

        assertTrue(isStored(service, 1700000060000L));
        assertNull(notifications().getNotification(101));
        assertTrue(players.isEmpty());

        // flag 1 of the profile that received it raises the default alarm
        deliver(service, 100, parse("{\"event\":{\"flags\":1,\"telegram\":{\"timestamp\":1700000120000,"
                + "\"type\":1,\"address\":\"99999\"}}}"));
        assertNotNull(notifications().getNotification(101));
    }

    @Test
    public void refusedLocationRequestDoesNotBlockTheNext() throws Exception {
        final int[] requests = {0};
        // Every call on this proxy returns null. It only satisfies LocationManager's constructor,
        // and the calls the tracker makes are overridden below.
        ILocationManager none = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> null);
        LocationManager refusing = new LocationManager(context, none) {
            @Override
            public boolean isProviderEnabled(String provider) {
                return true;
            }

            @Override
            public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
                requests[0]++;
                throw new SecurityException("Standortberechtigung fehlt");
            }
        };
        // get() without create(): the service object exists but onCreate has not run.
        LocationTracker tracker = LocationTracker.create(Robolectric.buildService(PriveMexService.class).get());
        // The field name must match LocationTracker's field, or the reflective lookup throws.
        Field manager = LocationTracker.class.getDeclaredField("locationManager");
        manager.setAccessible(true);
        manager.set(tracker, refusing);

        tracker.requestUpdates();
        tracker.requestUpdates(); // e.g. after the permission is granted: asks again
        // Each call must reach the manager. A refused request must not be remembered as still
        // pending.
        assertEquals(2, requests[0]);
    }

    @Test
    public void alarmWithLedLightsTheNotificationInItsColourUntilAllIsCleared() {
        AlarmSettings alarm = settings.addAlarm();
        alarm.getFilterList().addFilter(settings, 1).setAddress("12345");
        alarm.setDoLed(true);
        alarm.save(settings);
        PriveMexService service = Robolectric.setupService(PriveMexService.class);

        deliver(service, 100, parse(telegramFrame(1700000240000L, "12345")));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An app cannot change a channel's lights after creating it. So the notification is looked
        // up again after clearing, and it must then point at a channel without lights.
        NotificationChannel lit = manager.getNotificationChannel(notifications().getNotification(13).getChannelId());
        assertTrue(lit.shouldShowLights());
        // The colour is red, compared without an alpha byte.
        assertEquals(0xFF0000, lit.getLightColor());
        assertTrue(lit.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);

        new ClearAllReceiver().onReceive(context, new Intent(context, ClearAllReceiver.class));

        assertFalse(manager.getNotificationChannel(notifications().getNotification(13).getChannelId()).shouldShowLights());
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 100 ms, about 20 s. Each round idles the main looper so work posted
        // by background threads runs. A timeout ends in the assertion below.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void responseActionOfAnAlarmSendsAResponseFrame() throws Exception {
        TelegramServerStub server = MainScreenHost.registeredOnStub(settings);
        settings.setFcmToken("push-token"); // a push token is there, so no Firebase start is asked for
        addZveiAlarm("12345");
        ServiceController<PriveMexService> started = Robolectric.buildService(PriveMexService.class,
                new Intent("startForeground")).create().startCommand(0, 1);
        try {
            PriveMexService service = started.get();
            // A status report means the service has connected to the stub.
            waitUntil(() -> service.getStatusTracker().getStatusReport() != null);
            server.send(telegramFrame(System.currentTimeMillis(), "12345"));
            waitUntil(() -> notifications().getNotification(101) != null);

            // Action 1 is "Komme nicht" with value 2. Sending its PendingIntent must produce a
            // response frame carrying that value.
            notifications().getNotification(101).actions[1].actionIntent.send();
            waitUntil(() -> !server.received.isEmpty());
            // The frame is the failure message. Any fields may come before or after "value":2.
            assertTrue(server.received.get(0), server.received.get(0).matches("\\{\"response\":\\{.*\"value\":2.*"));
        } finally {
            // The service is destroyed first, so its connection loop ends before the stub stops.
            started.destroy();
            server.stop(1000);
        }
    }

    /** A push payload as the server encrypts it with a channel's key (encr1). */
    static String encrypt(String text, String key) throws Exception {
        // The salt is the bytes 0..15 and the IV 16..1, so every run gives the same output.
        byte[] salt = new byte[16], iv = new byte[16];
        for (int i = 0; i < 16; i++) { salt[i] = (byte) i; iv[i] = (byte) (16 - i); }
        byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(key.toCharArray(), salt, 1000, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The hex is the header {1, 0} (4 chars), the salt (32), the IV (32), then the ciphertext.
        // A 5-byte text pads to 16 bytes, giving 32 hex chars and 100 chars in all.
        return AesCrypto.bytesToHex(new byte[] {1, 0}) + AesCrypto.bytesToHex(salt) + AesCrypto.bytesToHex(iv)
                + AesCrypto.bytesToHex(encrypted);
    }

    static RemoteMessage push(String hex) {
        Bundle data = new Bundle();
        // These are the push data keys as the handler names them; "bmd" carries the hex from
        // encrypt().
        data.putString("ction", "encr1");
        data.putString("bmt", "1");
        data.putString("bmd", hex);
        return new RemoteMessage(data);
    }

    @Test
    public void dailyOffTimeSwitchesAlarmsOff() {
        settings.setAlarmsDisableTimeEnabled(true);
        // Minutes after midnight: 22 * 60 + 30 = 1350, which is 22:30.
        settings.setAlarmsDisableTime(22 * 60 + 30);
        Robolectric.setupService(PriveMexService.class);

        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager.getScheduledAlarms())
            if (a.interval == 86400000L) daily = a;
        assertNotNull(daily);
        Calendar at = Calendar.getInstance();
        // The time is read in the default time zone.
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(22, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The shadow alarm manager never fires alarms, so the saved intent is handed to the
        // receiver by hand.
        new PriveMexAlarmScheduler().onReceive(context, shadowOf(daily.operation).getSavedIntent());

        assertFalse(settings.isAlarmsEnabled());
    }
}
