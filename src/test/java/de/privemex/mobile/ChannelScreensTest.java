/*
 * Drives the channel, global-settings, statistics and about screens under Robolectric through the
 * MainScreenHost rule. It checks what each screen writes into AppSettings or the service, with
 * local servers started inside each test. Tests open activities with host.open, reach each
 * screen's PreferenceFragmentCompat through screen(), and wait for asynchronous work with waitFor,
 * which keeps calling host.run(100) until a condition holds. The registration tests share
 * register, which fills in the channel picker dialog and returns the result AlertDialog that
 * follows it. register also keeps the channel screen in channelScreen so that a later LoginTask
 * can reuse its fragment. Every server a test starts is stopped in that test's finally block.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.privemex.mobile.activity.PriveMexAbout;
import de.privemex.mobile.activity.PriveMexChannelSettings;
import de.privemex.mobile.activity.PriveMexGlobalSettings;
import de.privemex.mobile.activity.PriveMexStats;
import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import de.privemex.mobile.fragments.MessageAdapter;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexFirebaseMessagingService;
import de.privemex.mobile.service.PriveMexService;
import device.registration.LoginTask;

import crashreport.Log2;
import stubs.LicenseServerStub;
import stubs.PushServerStub;
import stubs.TelegramServerStub;
import support.ChannelPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh
     * MainScreenHost and its own application, host.app.
     */
    @Rule
    public final MainScreenHost host = new MainScreenHost();

    /**
     * The preference screen is taken to be the fragment in android.R.id.content, so the cast fails
     * with ClassCastException if anything else sits there. After navigating to a sub-screen, as
     * server_advanced does, the same call returns the new fragment.
     */
    private static PreferenceFragmentCompat screen(FragmentActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Polls at most 100 times, running the host with 100 between checks, and stops early once the
     * condition holds. The final assertTrue turns a timeout into a test failure instead of letting
     * the test go on with stale state.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            host.run(100);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads an AlertDialog's body through the platform android.R.id.message view. A dialog without
     * that view makes findViewById return null, and the call then throws NullPointerException.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The channel to edit is named by the UUID of the first channel in AppSettings, so every test
     * acts on whichever channel is listed first.
     */
    private Intent channelIntent() {
        return new Intent(host.app, PriveMexChannelSettings.class)
                .putExtra("channel", AppSettings.getInstance(host.app).getFirstChannel().getUuid());
    }

    @Test
    public void channelServerDataSavedOnItsScreenIsWhatTheClientConnectsWith() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed again at once, so the
        // stub can bind the same number.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TelegramServerStub server = new TelegramServerStub(port, "leitstelle", "geheim");
        server.start();
        try {
            AppSettings settings = AppSettings.getInstance(host.app);
            settings.setEulaAccepted(true);
            // a registered device with a fresh licence contact
            settings.setSerial("0123456789");
            settings.setDeviceToken("geraet");
            // Whole days since the epoch, so this stores today's day; a clock of 1700000000000 ms
            // gives 1700000000000 / 86400000 = 19675.
            settings.setLicenseContact((int) (System.currentTimeMillis() / (1000L * 60 * 60 * 24)));
            ActivityController<PriveMexChannelSettings> channel = host.open(PriveMexChannelSettings.class, channelIntent());
            // Clicking opens the advanced sub-screen. Idling and drawing let its fragment replace
            // the first one in android.R.id.content before screen() looks again.
            screen(channel.get()).findPreference("server_advanced").performClick();
            host.idle();
            MainScreenHost.draw(channel.get());
            PreferenceFragmentCompat advanced = screen(channel.get());
            // callChangeListener runs the preference's change listener with the value, as a user
            // edit would; the server URL points at the stub's port.
            advanced.findPreference("conn_serverdata").callChangeListener("ws://127.0.0.1:" + port);
            // Clicking switches authentication on, so that the username and password that follow
            // take effect; they match the credentials the stub was built with.
            advanced.findPreference("conn_useauthentication").performClick();
            EditTextPreference user = advanced.findPreference("conn_username");
            user.callChangeListener("leitstelle");
            advanced.findPreference("conn_password").callChangeListener("geheim");
            // The screen is paused, stopped and destroyed before the main screen launches, so
            // whatever it does on those lifecycle steps has run before the client starts.
            channel.pause().stop().destroy();

            host.launch();
            // Connecting is asynchronous, so the test waits for the stub's first request and then
            // checks only its path.
            waitFor(() -> server.requests.size() > 0);
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/mobile/index.js"));
        } finally {
            server.stop();
        }
    }

    /**
     * Set by register, so that the later-server test can build a LoginTask on the same channel
     * screen's fragment.
     */
    private ActivityController<PriveMexChannelSettings> channelScreen;

    /** Registers the channel through the picker; the push stand-in takes the hash of "richtig". */
    private Dialog register(String token, String key, String servers) throws Exception {
        // a device whose serial the licence server handed out earlier
        AppSettings settings = AppSettings.getInstance(host.app);
        // Serial and device token are persisted with saveSettings before the channel screen opens;
        // the first login test later expects the stored channel to use AuthType.SERIAL.
        settings.setSerial("0123456789");
        settings.setDeviceToken("geraet");
        settings.saveSettings();
        ActivityController<PriveMexChannelSettings> channel = channelScreen = host.open(PriveMexChannelSettings.class, channelIntent());
        // The click waits for the PriveMexService singleton to exist; the LoginTask test later
        // takes the same instance from getInstance.
        waitFor(() -> PriveMexService.getInstance() != null);
        screen(channel.get()).findPreference("server_register").performClick();
        host.idle();

        // The picker is the DialogFragment tagged "dialog". Its AlertDialog holds the server,
        // token and key fields, and the server field may hold several space-separated URLs, as the
        // later-server test passes.
        DialogFragment picker = (DialogFragment) channel.get().getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
        ((EditText) pickerDialog.findViewById(R.id.register_server)).setText(servers);
        ((EditText) pickerDialog.findViewById(R.id.register_token)).setText(token);
        ((EditText) pickerDialog.findViewById(R.id.register_key)).setText(key);
        // The positive button starts the login, and its outcome shows up later as a new
        // AlertDialog.
        pickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The picker is an AlertDialog too, so the check also demands a different instance;
        // without that it would pass at once and return the picker.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != pickerDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginAgainstThePushStandInStoresTheReturnedPassword() throws Exception {
        // The stub is given the hash of the token it accepts and the password it returns. Port 0
        // lets it choose its own port, which getUrl reports back.
        PushServerStub push = new PushServerStub(0, ChannelPickerDialog.hashToken("richtig"), "kanal-passwort");
        push.start();
        try {
            Dialog result = register("richtig", "", push.getUrl());
            assertEquals("Anmeldung erfolgreich", message(result));
            ((AlertDialog) result).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();

            // After the success dialog is confirmed, the channel must hold the returned password
            // and use serial authentication, and exactly one request must have reached the stub.
            PriveMexChannel stored = AppSettings.getInstance(host.app).getFirstChannel();
            assertEquals("kanal-passwort", stored.getPassword());
            assertEquals(PriveMexChannel.AuthType.SERIAL, stored.getAuthType());
            assertEquals(1, push.requests.size());
        } finally {
            push.stop();
        }
    }

    @Test
    public void loginThatSucceedsOnALaterServerSucceedsAndItsCancelledResultIsReportedOnce() throws Exception {
        PushServerStub push = new PushServerStub(0, ChannelPickerDialog.hashToken("richtig"), "kanal-passwort");
        push.start();
        int closed;
        // The port was just released and nothing listens on it, so the first URL fails with a
        // refused connection and the login has to move on to the stub.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        try {
            // the first server refuses the connection, the second takes the login
            Dialog result = register("richtig", "", "http://127.0.0.1:" + closed + " " + push.getUrl());
            assertEquals("Anmeldung erfolgreich", message(result));
            ((AlertDialog) result).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            assertEquals("kanal-passwort", AppSettings.getInstance(host.app).getFirstChannel().getPassword());

            // the same login once more: cancelling its result dialog reports 3, once
            List<Integer> reported = new ArrayList<>();
            // A second LoginTask runs against the same channel, which now has a password, and its
            // listener records every result code it is given.
            LoginTask again = new LoginTask(screen(channelScreen.get()), PriveMexService.getInstance(),
                    AppSettings.getInstance(host.app).getFirstChannel());
            again.setListener(reported::add);
            again.start();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != result);
            ShadowDialog.getLatestDialog().cancel();
            host.idle();
            // Comparing the whole list fails both when the code is missing and when it is reported
            // twice.
            assertEquals(Arrays.asList(3), reported);
        } finally {
            push.stop();
        }
    }

    @Test
    public void encryptedPushIsHandledWithTheKeyTypedAtRegistrationOnly() throws Exception {
        PushServerStub push = new PushServerStub(0, ChannelPickerDialog.hashToken("richtig"), "kanal-passwort");
        push.start();
        try {
            ((AlertDialog) register("richtig", "geheim", push.getUrl())).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            // setupService creates the messaging service through Robolectric, so onMessageReceived
            // can be called directly without a real push.
            PriveMexFirebaseMessagingService fcm = Robolectric.setupService(PriveMexFirebaseMessagingService.class);

            // Both frames carry address 12345 and differ only in timestamp and key. The first uses
            // the key typed at registration and the second uses another key, so only the first
            // timestamp may end up stored.
            fcm.onMessageReceived(ServiceTest.push(ServiceTest.encrypt(ServiceTest.telegramFrame(1700000120000L, "12345"), "geheim")));
            fcm.onMessageReceived(ServiceTest.push(ServiceTest.encrypt(ServiceTest.telegramFrame(1700000180000L, "12345"), "falsch")));

            assertTrue(ServiceTest.isStored(PriveMexService.getInstance(), 1700000120000L));
            assertFalse(ServiceTest.isStored(PriveMexService.getInstance(), 1700000180000L));
            // the decrypted telegram is not written to the log
            assertFalse(Log2.read(), Log2.read().contains("1700000120000"));
        } finally {
            push.stop();
        }
    }

    @Test
    public void loginRefusedWith403ShowsTheRefusal() throws Exception {
        PushServerStub push = new PushServerStub(0, ChannelPickerDialog.hashToken("richtig"), "kanal-passwort");
        push.start();
        try {
            // The token's hash differs from the one the stub accepts, so the stub refuses. The
            // dialog must begin with the failure text and name the reason, and the channel's
            // password stays empty.
            Dialog result = register("falsch", "geheim", push.getUrl());
            assertTrue(message(result), message(result).startsWith("Anmeldung am Server fehlgeschlagen"));
            assertTrue(message(result), message(result).contains("unzul\u00e4ssig"));
            assertEquals("", AppSettings.getInstance(host.app).getFirstChannel().getPassword());
        } finally {
            push.stop();
        }
    }

    @Test
    public void globalSettingsChangeWhatTheListShows() throws Exception {
        AppSettings.getInstance(host.app).setEulaAccepted(true);
        host.launch();
        ActivityController<PriveMexTelegramsActivity> main = host.controller;
        // Twelve telegrams with timestamps 1000000 to 12000000 and addresses "1000001" to
        // "10000012" go straight into the service's store, two more than the limit set below.
        for (int i = 1; i <= 12; i++)
            PriveMexService.getInstance().getTelegramStore().add(
                    new PriveMexTelegram(i * 1000000L, "100000" + i, 3, 0, 'a', "", 0, "Einsatz"));

        ActivityController<PriveMexGlobalSettings> global = host.open(PriveMexGlobalSettings.class, null);
        // The main activity is paused and stopped while global settings is in front, so resuming
        // it afterwards is what must apply the new limit: 10 of the 12 shown.
        main.pause().stop();
        screen(global.get()).findPreference("global_num_visible").callChangeListener("10");
        global.pause().stop().destroy();
        main.start().resume();
        host.idle();

        RecyclerView list = main.get().findViewById(R.id.recycler_view);
        assertEquals(10, ((MessageAdapter) list.getAdapter()).getCurrentList().size());
        assertEquals(10, AppSettings.getInstance(host.app).getNumVisibleTelegrams());
    }

    @Test
    public void statisticsShowTheStoredCountersAndResetClearsThem() throws Exception {
        // The counter is written straight into the "stats" preferences before the screen opens, so
        // a summary of "7" shows that the screen reads the stored value.
        host.app.getSharedPreferences("stats", Context.MODE_PRIVATE).edit().putInt("numConnections", 7).commit();
        ActivityController<PriveMexStats> stats = host.open(PriveMexStats.class, null);
        waitFor(() -> PriveMexService.getInstance() != null);
        assertEquals("7", screen(stats.get()).findPreference("stats_num_connections").getSummary().toString());
        // The live counters are then set to non-zero values, so the reset click has to zero each
        // of them, stamp a reset time and refresh the RX/TX summary.
        ConnectionStats counters = PriveMexService.getInstance().getConnectionStats();
        counters.setRxBytes(4096);
        counters.setTxBytes(100);
        counters.setNumConnections(7);
        counters.setNumTimeouts(3);

        Preference reset = screen(stats.get()).findPreference("stats_reset");
        reset.performClick();

        assertEquals(0, counters.getRxBytes());
        assertEquals(0, counters.getTxBytes());
        assertEquals(0, counters.getNumConnections());
        assertEquals(0, counters.getNumTimeouts());
        assertTrue(counters.getResetTimestamp() > 0);
        assertEquals("RX: 0 Bytes, TX: 0 Bytes",
                screen(stats.get()).findPreference("stats_global_rxtx").getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersionAndTheRefusedSerialRequest() throws Exception {
        LicenseServerStub licence = new LicenseServerStub(0);
        licence.start();
        // The licence URL reaches the app through a system property. The property is cleared in
        // finally so that it does not leak into later tests in the same JVM.
        System.setProperty("privemex.licenseUrl", licence.getUrl());
        try {
            ActivityController<PriveMexAbout> about = host.open(PriveMexAbout.class, null);
            // Opening the about screen requests a serial from the licence stub, which refuses it;
            // the screen then shows an error AlertDialog, and the serial stays empty both in
            // settings and in the summary.
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

            String text = message(ShadowDialog.getLatestDialog());
            assertTrue(text, text.startsWith("Konnte Seriennummer nicht abrufen"));
            assertFalse(licence.requests.isEmpty());
            assertEquals("", AppSettings.getInstance(host.app).getSerial());
            assertEquals("", screen(about.get()).findPreference("about_serial").getSummary().toString());
            // the version that the build gives the manifest
            assertEquals("1.0", screen(about.get()).findPreference("about_version").getSummary().toString());
        } finally {
            System.clearProperty("privemex.licenseUrl");
            licence.stop();
        }
    }
}
