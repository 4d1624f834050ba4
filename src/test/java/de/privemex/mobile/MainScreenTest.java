/*
 * Exercises the main telegram list through the MainScreenHost rule, which launches the screen from
 * the launcher intent. Most tests save an accepted EULA first, fill the service's store and
 * restart the screen so the list rebinds. The tests check newest-first order, removal from both
 * the list and the store, and the connection title. They also check a reconnect from the drawer
 * against a stub server and that drawer entries open their screens. Two more check the EULA gate,
 * counted by host.starts, and a recreated access settings screen.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.settings.AccessSettingsFragment;
import de.privemex.mobile.activity.PriveMexAbout;
import de.privemex.mobile.activity.PriveMexAccessSettings;
import de.privemex.mobile.activity.PriveMexAlarmSettingsList;
import de.privemex.mobile.activity.PriveMexChannelSettings;
import de.privemex.mobile.activity.PriveMexGlobalSettings;
import de.privemex.mobile.activity.PriveMexStats;
import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import de.privemex.mobile.fragments.MessageAdapter;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import stubs.TelegramServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final MainScreenHost host = new MainScreenHost();

    private static PriveMexTelegram telegram(long timestamp, String address) {
        return new PriveMexTelegram(timestamp, address, 3, 0, 'a', "", 0, "Einsatz");
    }

    /** Starts the main screen after the EULA was accepted, with three telegrams in the service's store. */
    private PriveMexTelegramsActivity startWithTelegrams() throws Exception {
        // The flag is saved before launch so no EULA dialog holds back the service start.
        AppSettings settings = AppSettings.getInstance(host.app);
        settings.setEulaAccepted(true);
        settings.saveSettings();
        PriveMexTelegramsActivity activity = host.launch();
        PriveMexService service = PriveMexService.getInstance();
        // The telegrams are added out of order (2, 3, then 1 million) so the test checks sorting,
        // not insertion order.
        service.getTelegramStore().add(telegram(2000000L, "2000000"));
        service.getTelegramStore().add(telegram(3000000L, "3000000"));
        service.getTelegramStore().add(telegram(1000000L, "1000000"));
        // the list loads the store when it binds: leave the screen and come back
        host.controller.pause().stop();
        host.controller.start().resume();
        host.idle();
        MainScreenHost.draw(activity);
        return activity;
    }

    private static List<?> rows(PriveMexTelegramsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((MessageAdapter) list.getAdapter()).getCurrentList();
    }

    @Test
    public void mainScreenListsTelegramsNewestFirstAndShowsConnectionState() throws Exception {
        PriveMexTelegramsActivity activity = startWithTelegrams();

        // Exactly one start command carrying an action reached the service during launch.
        assertEquals(1, host.starts);
        List<?> rows = rows(activity);
        assertEquals(3, rows.size());
        assertEquals(3000000L, ((PriveMexTelegram) rows.get(0)).getTimestamp());
        assertEquals(2000000L, ((PriveMexTelegram) rows.get(1)).getTimestamp());
        assertEquals(1000000L, ((PriveMexTelegram) rows.get(2)).getTimestamp());
        // a fresh install has no channel to connect to
        assertEquals("nicht verbunden", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void mainScreenRemovesATelegramFromListAndStore() throws Exception {
        PriveMexTelegramsActivity activity = startWithTelegrams();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // the context menu of the second row, then its entry "remove"
        MessageAdapter.MessageViewHolder row = (MessageAdapter.MessageViewHolder) list.findViewHolderForAdapterPosition(1);
        // In newest-first order, row 1 is the telegram stamped 2000000; the asserts below expect
        // exactly that one to be gone.
        row.onCreateContextMenu(null, row.itemView, null);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.remove_current));
        host.idle();

        assertEquals(2, rows(activity).size());
        // The store is read separately from the adapter, so the removal must reach both.
        List<?> stored = Arrays.asList(PriveMexService.getInstance().getTelegramStore().toArray());
        assertEquals(2, stored.size());
        for (Object entry : stored)
            assertTrue(((PriveMexTelegram) entry).getTimestamp() != 2000000L);
    }

    /** Taps the drawer entry with the given title and lets the drawer close. */
    private static void clickDrawerItem(PriveMexTelegramsActivity activity, int title) {
        ViewGroup drawer = activity.findViewById(R.id.ld_items_list);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Rows without a title view are skipped. Titles are compared as text, and every
            // matching row is clicked.
            TextView text = drawer.getChildAt(i).findViewById(R.id.title);
            if (text != null && activity.getString(title).contentEquals(text.getText()))
                drawer.getChildAt(i).performClick();
        }
        // 300 ms of looper time lets the drawer close and run the work posted for the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void reconnectFromTheDrawerConnectsOnceWithoutAFailure() throws Exception {
        TelegramServerStub server = MainScreenHost.registeredOnStub(AppSettings.getInstance(host.app));
        try {
            PriveMexTelegramsActivity activity = startWithTelegrams();
            // Waits up to 20 s for the title "verbunden". The first connection must make exactly
            // one request.
            for (int i = 0; i < 200 && !"verbunden".equals(activity.getSupportActionBar().getTitle()); i++)
                host.run(100);
            assertEquals(1, server.requests.size());

            clickDrawerItem(activity, R.string.navdrawer_item_reconnect);
            // After waiting for the second request, one more second lets a late failure toast or a
            // third request show up.
            for (int i = 0; i < 200 && server.requests.size() < 2; i++)
                host.run(100);
            host.run(1000);

            assertEquals(2, server.requests.size());
            assertEquals("verbunden", activity.getSupportActionBar().getTitle().toString());
            // String.valueOf turns a missing toast into "null", so startsWith cannot throw.
            String toast = String.valueOf(ShadowToast.getTextOfLatestToast());
            assertFalse(toast, toast.startsWith("Verbindung fehlgeschlagen"));
        } finally {
            server.stop(1000);
        }
    }

    @Test
    public void mainScreenDrawerEntriesOpenTheirScreens() throws Exception {
        PriveMexTelegramsActivity activity = startWithTelegrams();
        // Each entry pairs a drawer title resource with the activity it should start.
        Object[][] entries = {
            { R.string.navdrawer_item_statistics, PriveMexStats.class },
            { R.string.navdrawer_item_alarms, PriveMexAlarmSettingsList.class },
            { R.string.navdrawer_item_global_settings, PriveMexGlobalSettings.class },
            { R.string.navdrawer_item_channel_settings, PriveMexChannelSettings.class },
            { R.string.navdrawer_item_security, PriveMexAccessSettings.class },
            { R.string.navdrawer_item_about, PriveMexAbout.class },
        };
        for (Object[] entry : entries) {
            String title = activity.getString((Integer) entry[0]);
            clickDrawerItem(activity, (Integer) entry[0]);
            // Drawer entries start their screens for a result. The title serves as the message on
            // mismatch.
            Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(title, ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            // the screen opens and its window lays out
            host.open(((Class<?>) entry[1]).asSubclass(Activity.class), started);
        }
    }

    @Test
    public void freshInstallShowsEulaFirst() throws Exception {
        // No EULA flag is saved here, as on a fresh install.
        PriveMexTelegramsActivity activity = host.launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.eula), message.getText().toString());
        // While the EULA is unaccepted, the service gets no start command.
        assertEquals(0, host.starts);

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        assertFalse(dialog.isShowing());
        assertTrue(AppSettings.getInstance(host.app).isEulaAccepted());
        // Accepting leads to exactly one start command.
        assertEquals(1, host.starts);
    }

    @Test
    public void rotatedAccessSettingsKeepOneFragmentWhoseChangeIsReported() {
        ActivityController<PriveMexAccessSettings> screen = host.open(PriveMexAccessSettings.class, new Intent());
        // recreate rebuilds the screen as a rotation would.
        screen.recreate();
        host.idle();
        PriveMexAccessSettings access = screen.get();

        List<Fragment> fragments = access.getSupportFragmentManager().getFragments();
        // A single fragment shows the rebuild did not add a duplicate.
        assertEquals(1, fragments.size());
        EditTextPreference password = ((AccessSettingsFragment) fragments.get(0)).findPreference("access_password");
        // Fires the preference's change listener with a new value, as a user edit would.
        password.callChangeListener("geheim");
        access.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back after a reported change must end the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
    }
}
