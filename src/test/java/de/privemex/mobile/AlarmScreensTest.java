/*
 * Robolectric tests that drive the alarm screens the way a user would. They open activities from
 * the intents the app started, change preferences through their change listeners and click menu
 * items. They then check what AppSettings stored and how the bound service reacts. Service
 * reactions are counted as entries in the alarm player's popup queue after AlarmEvents are fed in
 * by hand.
 */
package de.privemex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.filter.TelegramFilter;
import app.tls.TimePreferenceDialog;
import de.privemex.mobile.activity.PriveMexAlarmSettings;
import de.privemex.mobile.activity.PriveMexAlarmSettingsList;
import de.privemex.mobile.activity.PriveMexFilterItem;
import de.privemex.mobile.activity.PriveMexFilterList;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

/** The alarm list, alarm, filter list and filter screens, as the drawer's alarms entry opens them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    /**
     * JUnit creates the test class anew for each method, so every test gets its own host.
     */
    @Rule
    public final MainScreenHost host = new MainScreenHost();
    /**
     * Set by the connection callback; it stays null until bindService has run the main looper
     * idle.
     */
    private PriveMexService service;

    /** Keeps the service bound for the whole test, as the main screen does. */
    private PriveMexService bindService() {
        // The connection is never unbound, which keeps the service running until the test ends.
        host.app.bindService(new Intent(host.app, PriveMexService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((PriveMexService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; returning before it would give null.
        host.idle();
        return service;
    }

    /** The screen opened by the last startActivity of the app. */
    private <T extends FragmentActivity> ActivityController<T> openStarted(Class<T> type) {
        // Takes the next started intent off the queue, so calls must follow the order in which the
        // app started its screens.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return host.open(type, started);
    }

    private static PreferenceFragmentCompat screen(FragmentActivity activity) {
        // Expects the screen's preference fragment in the content view; the cast fails for any
        // other screen.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static PriveMexTelegram fms(String address) {
        // The timestamp is offset by the address hash, so two telegrams built in the same
        // millisecond still differ; type 2 is what the stored filter is checked for.
        return new PriveMexTelegram(System.currentTimeMillis() + address.hashCode(), address, 2, 0, ' ', "3", 0, "Einsatz");
    }

    private int popups() {
        return service.getAlarmPlayer().getPopupQueue().toArray(new Object[0]).length;
    }

    @Test
    public void alarmAndFilterAddedThroughTheScreensAreStoredAndRaiseTheAlarm() {
        // Binding comes first, so the service is already running while the alarm and filter are
        // added, and the checks below show it takes up the changes without a restart.
        bindService();
        ActivityController<PriveMexAlarmSettingsList> list = host.open(PriveMexAlarmSettingsList.class,
                new Intent(host.app, PriveMexAlarmSettingsList.class));
        // Add on the alarm list starts the alarm screen, with the new alarm's key in the extra
        // "alarm".
        shadowOf(list.get()).clickMenuItem(R.id.add);
        Intent alarmIntent = shadowOf(host.app).getNextStartedActivity();
        String uuid = alarmIntent.getStringExtra("alarm");
        ActivityController<PriveMexAlarmSettings> alarm = host.open(PriveMexAlarmSettings.class, alarmIntent);

        // callChangeListener runs the screen's change handler as if the user had entered the
        // value.
        screen(alarm.get()).findPreference("alarm_description").callChangeListener("Brandalarm");
        screen(alarm.get()).findPreference("alarm_filter").performClick();
        ActivityController<PriveMexFilterList> filters = openStarted(PriveMexFilterList.class);
        // Add on the filter list starts the filter screen for a newly created filter.
        shadowOf(filters.get()).clickMenuItem(R.id.add);
        Intent filterIntent = shadowOf(host.app).getNextStartedActivity();
        ActivityController<PriveMexFilterItem> filter = host.open(PriveMexFilterItem.class, filterIntent);
        screen(filter.get()).findPreference("filter_address").callChangeListener("4711");
        // The home arrow finishes the filter screen with RESULT_OK; Robolectric does not deliver
        // that result to the list, so the test passes it on by hand.
        shadowOf(filter.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(filter.get()).getResultCode());
        shadowOf(filters.get()).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter.get()).getResultIntent());
        // Both screens are paused and stopped and the looper is idled before storage is read.
        alarm.pause().stop();
        list.pause().stop();
        host.idle();

        // what the app reads on its next start
        AlarmSettings stored = new AppSettings(host.app).findAlarmByUuid(uuid);
        assertEquals("Brandalarm", stored.getDescription());
        TelegramFilter[] storedFilters = stored.getFilterList().getFilters();
        assertEquals(1, storedFilters.length);
        assertEquals(2, storedFilters[0].getType());
        assertEquals("4711", storedFilters[0].getAddress());

        // the running service picked up the new alarm and its filter
        service.onEvent(new AlarmEvent(service, 100, fms("0815")));
        // Address 0815 matches no filter, so no popup is queued.
        assertEquals(0, popups());
        // Address 4711 matches the filter entered through the screens, which adds exactly one
        // popup.
        service.onEvent(new AlarmEvent(service, 100, fms("4711")));
        assertEquals(1, popups());
    }

    @Test
    public void invalidVibrationCountIsRefusedWithTheScreensMessage() {
        AlarmSettings alarm = AppSettings.getInstance(host.app).addAlarm();
        ActivityController<PriveMexAlarmSettings> screen = host.open(PriveMexAlarmSettings.class,
                new Intent(host.app, PriveMexAlarmSettings.class).putExtra("alarm", alarm.getUuid()));
        EditTextPreference times = screen(screen.get()).findPreference("alarm_vibration_times");

        // "viele" is not a number and 51 is outside the allowed range; each refusal shows its own
        // toast.
        assertFalse(times.callChangeListener("viele"));
        assertEquals("viele " + host.app.getString(R.string.is_an_invalid_number), ShadowToast.getTextOfLatestToast());
        assertFalse(times.callChangeListener("51"));
        assertEquals("51 " + host.app.getString(R.string.is_invalid_numberrange), ShadowToast.getTextOfLatestToast());
        // Neither refused value reached the preference; 5 is the alarm's starting count.
        assertEquals("5", times.getText());
    }

    @Test
    public void soundOfAnAlarmLockedByAccessControlCannotBeChosen() {
        AppSettings settings = AppSettings.getInstance(host.app);
        AlarmSettings alarm = settings.addAlarm();
        // Access control together with the alarm restriction locks the alarm screens.
        settings.setEnableAccessControl(true);
        settings.setAccessControlRestrictAlarms(true);
        ActivityController<PriveMexAlarmSettings> screen = host.open(PriveMexAlarmSettings.class,
                new Intent(host.app, PriveMexAlarmSettings.class).putExtra("alarm", alarm.getUuid()));

        screen(screen.get()).findPreference("alarm_soundfile").performClick();
        host.idle();

        assertEquals("Einstellungen sind gesperrt", ShadowToast.getTextOfLatestToast());
        // "RingtonePicker" is the tag that Builder.show uses, so a null result proves no picker
        // was opened.
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("RingtonePicker"));
    }

    @Test
    public void testFromTheAlarmsContextMenuRaisesTheAlarm() {
        // The alarm is added before binding, so the service starts with it already stored.
        AppSettings.getInstance(host.app).addAlarm().setDescription("Probealarm");
        bindService();
        ActivityController<PriveMexAlarmSettingsList> list = host.open(PriveMexAlarmSettingsList.class,
                new Intent(host.app, PriveMexAlarmSettingsList.class));
        PreferenceFragmentCompat fragment = screen(list.get());
        PreferenceCategory alarms = fragment.findPreference("alarms_list");
        assertEquals("Probealarm", alarms.getPreference(0).getTitle().toString());

        RecyclerView rows = fragment.getListView();
        // Rows have no views until the RecyclerView is measured and laid out; 480 by 1600 pixels
        // gives the first row room to be created.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        int position = ((PreferenceGroupAdapter) rows.getAdapter()).getPreferenceAdapterPosition(alarms.getPreference(0));
        // The long press builds the row's context menu, which the test then reads back as the
        // latest AlertDialog.
        assertTrue(rows.findViewHolderForAdapterPosition(position).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(2); // edit, delete, test
        host.idle();

        // The test entry raises exactly one popup, whose telegram carries the message Testalarm.
        assertEquals(1, popups());
        PriveMexTelegram raised = ((PriveMexPopupTelegram) service.getAlarmPlayer().getPopupQueue()
                .toArray(new Object[0])[0]).getTelegram();
        assertEquals("Testalarm", raised.getMessage());
    }

    @Test
    public void timedOffAtAGivenTimeIsStored() {
        ActivityController<PriveMexAlarmSettingsList> list = host.open(PriveMexAlarmSettingsList.class,
                new Intent(host.app, PriveMexAlarmSettingsList.class));
        // The tap opens the time dialog as a fragment; idling lets that fragment transaction run.
        screen(list.get()).findPreference("alarms_disable_time").performClick();
        host.idle();

        TimePreferenceDialog dialog = null;
        // The dialog is found by its type among the screen's fragments.
        for (Fragment f : list.get().getSupportFragmentManager().getFragments())
            if (f instanceof TimePreferenceDialog) dialog = (TimePreferenceDialog) f;
        androidx.appcompat.app.AlertDialog window = (androidx.appcompat.app.AlertDialog) dialog.getDialog();
        TimePicker picker = window.findViewById(R.id.timePicker);
        // 22:30 is stored as minutes after midnight: 22 * 60 + 30 = 1350.
        picker.setHour(22);
        picker.setMinute(30);
        ((CheckBox) window.findViewById(R.id.checkBox)).setChecked(true);
        window.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();

        AppSettings stored = new AppSettings(host.app);
        assertEquals(22 * 60 + 30, stored.getAlarmsDisableTime());
        assertTrue(stored.isAlarmsDisableTimeEnabled());
        assertFalse(stored.isAlarmsEnableTimeEnabled());
    }
}
