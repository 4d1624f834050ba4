/*
 * Hosts the telegram list and links it to the background PriveMex service. On creation it applies
 * global settings, runs startup, and adds or recovers the list fragment. It then either runs a
 * license check or starts and binds the service. Service events drive the status text, toasts and
 * new list entries, each posted to the UI thread as a task object. The options menu opens settings
 * (request 0) and alarm settings (request 1), and their results decide whether to disconnect, wipe
 * stored telegrams or reapply settings. Pause and resume save the stores; destroy unbinds and may
 * shut the service down.
 */
package de.privemex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import de.privemex.mobile.PriveMexBroadcastReceiver;
import de.privemex.mobile.PriveMexTelegram;
import de.privemex.mobile.R;
import de.privemex.mobile.ServiceEvent;
import de.privemex.mobile.ServiceBoundListener;
import de.privemex.mobile.fragments.TelegramsFragment;
import de.privemex.mobile.fragments.TelegramsListener;
import de.privemex.mobile.service.PriveMexService;
import de.privemex.mobile.AppUtils;
import de.privemex.mobile.AppState;
import de.privemex.mobile.ServiceCallback;
import de.privemex.mobile.ServiceStateCallback;
import de.privemex.mobile.ConnectionInfo;
import de.privemex.mobile.ConnectionType;
import de.privemex.mobile.LicenseChecker;
import de.privemex.mobile.startup.StartupHelper;

import java.io.IOException;
import java.lang.reflect.Field;

public class PriveMexTelegrams extends PriveMexActionBarActivity implements ServiceBoundListener,
    TelegramsListener, ServiceCallback, ServiceStateCallback {

    public static final String TAG = PriveMexTelegrams.class.getSimpleName();

    /**
     * No method of this class assigns it, and each private helper that uses it does nothing while
     * it is null.
     */
    protected PriveMexService service = null;
    /**
     * Set true as soon as the bind is requested, not when the connection completes;
     * unbindFromService relies on it so the connection is unbound at most once.
     */
    protected boolean bound = false;

    private AppState appState = null;
    /**
     * Captures the activity itself at field initialisation; it is handed to AppUtils.init and
     * StartupHelper.run.
     */
    private Context context = PriveMexTelegrams.this;
    private ServiceConnection serviceConnection = new PriveMexServiceConnection(this);

    /**
     * True only between onResume and onPause; service-event toasts are shown only while it is
     * true.
     */
    private boolean resumed = false;
    private ConnectionInfo connectionInfo = null;
    /**
     * Overwritten with the first channel's connection type each time an options item is selected.
     */
    ConnectionType connectionType = ConnectionType.MOBILEEVENT;

    TelegramsFragment telegramsFragment = null;

    /**
     * Read each time the options menu is built to decide whether the status item is shown.
     */
    private boolean statusVisible = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Global settings are applied before super.onCreate runs, and again later whenever the
        // settings screen reports FLAG_GLOBAL.
        appState = AppState.getInstance(PriveMexTelegrams.this);
        AppUtils.applyGlobalSettings(appState.getGlobalSettings());

        super.onCreate(savedInstanceState);

        AppUtils.init(context);
        StartupHelper.run(context);

        TelegramsFragment telegramFragment = new TelegramsFragment();
        // On a fresh start, the new fragment is committed into the content view. After recreation
        // the system restores the earlier fragment, so the new instance is dropped and the
        // restored one is looked up instead, which avoids a second list.
        if (savedInstanceState == null)
            this.
                getSupportFragmentManager().
                beginTransaction().
                add(android.R.id.content, telegramFragment).
                commit();
        else
            telegramFragment = (TelegramsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);

        telegramsFragment = telegramFragment;

        disablePermanentMenuKey();
        ensureUi();

        // When a license check is required, the service is neither started nor bound here;
        // onConnectRequested does both when it is called.
        if (AppUtils.isLicenseCheckRequired(PriveMexTelegrams.this)){
            LicenseChecker.check(PriveMexTelegrams.this);
        }
        else {
            startServiceIfNeeded();
            bindToService();
        }
    }


    @Override
    public void onTelegramSelected(PriveMexTelegram t) {
        Intent intent = new Intent(getBaseContext(), PriveMexTelegramDetails.class);
        // The telegram travels as a Parcelable extra under the key "telegram", so the cast fails
        // with ClassCastException if the telegram type does not implement Parcelable.
        intent.putExtra("telegram", (Parcelable) t);

        startActivity(intent);
    }

    @Override
    public void onServiceEvent(ServiceEvent e) {
            Log.d(TAG, "--> handleEvent() Type: " + e.getType());

            // The status line is updated for every event before the type-specific handling; types
            // with no status mapping leave the status unchanged.
            showConnectionState(e.getType());

            switch (e.getType()) {
                // Type 3 also sets the "nicht verbunden" status; the failure toast needs both a
                // message and a resumed activity, so a failure in the background only changes the
                // status.
                case 3:
                    if (e.getMessage() != null) {
                        if (resumed == true) this.showMessage("Verbindung fehlgeschlagen: " + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                    break;
                case 100:

                    // New telegrams are added whether or not the activity is resumed.
                    Log.d(TAG, "--- Adding telegram");
                    this.addTelegram(e.getTelegram());
                    break;
                // Type 110 reports license-check text, with the same message and resumed gating as
                // type 3.
                case 110:
                    if (e.getMessage() != null) {
                        if (resumed == true) this.showMessage("Lizenzüberprüfung: " + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                    break;
            }

        Log.d(TAG, "<-- handleEvent()");
    }


    @Override
    public void onClose() {
        finish();
    }


    @Override
    public void onConnectRequested() {
        startServiceIfNeeded();
        bindToService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "--> onActivityResult()");

        switch(requestCode)
        {
            // Request 1 comes from the alarm settings screen; only RESULT_OK connects, reschedules
            // alarms and runs the license-accepted step.
            case 1:
                if (resultCode == RESULT_OK)
                {
                    startConnection();
                    PriveMexBroadcastReceiver.updateAlarms(PriveMexTelegrams.this);

                    onLicenseAccepted();
                }
                break;
            // For request 0 the result code is a bit mask of PriveMexSettings flags, and each flag
            // is tested on its own, so one result can trigger several branches; for example,
            // FLAG_ACCESS plus FLAG_GLOBAL disconnects, wipes the telegrams and reapplies global
            // settings.
            case 0:

                // A channel change disconnects, clears the stored telegrams and the sync
                // timestamp, empties the visible list, then warns if the service reports no valid
                // channel settings.
                if (( PriveMexSettings.FLAG_CHANNEL & resultCode) > 0)  {
                    this.disconnectService();
                    this.resetTelegrams();
                    telegramsFragment.clearTelegrams();
                    appState.getChannels()[0].getConnectionType();
                    ConnectionType resetType = ConnectionType.MOBILEEVENT;

                    showNoChannelWarning();
                }

                // An access change does the same reset without the warning.
                if (( PriveMexSettings.FLAG_ACCESS & resultCode) > 0) {
                    this.disconnectService();
                    this.resetTelegrams();
                    telegramsFragment.clearTelegrams();
                }

                if (( PriveMexSettings.FLAG_GLOBAL & resultCode) > 0) {
                    AppUtils.applyGlobalSettings(appState.getGlobalSettings());
                }

                break;
        }

        Log.d(TAG, "<-- onActivityResult()");
    }

    private void onLicenseAccepted() {

    }

    /**
     * Maps connection-state codes to German status text; any other code leaves the current status
     * as it is.
     */
    private void showConnectionState(int state) {
        switch (state){
            case 1:
                this.showStatus("verbinde");
                break;
            case 2:
                this.showStatus("verbunden");
                break;
            case 3:
                this.showStatus("nicht verbunden");
                break;
            case 10:
                this.showStatus("überprüfe Lizenz");
                break;
            case 11:
                this.showStatus("rufe Seriennummer ab");
                break;
        }
    }


    @Override
    protected void onResume() {
        // The flag is set before the save so that events arriving during resume can already show
        // toasts; the stores are saved on both resume and pause.
        resumed = true;
        updateServiceState();

        super.onResume();
    }


    @Override
    protected void onPause() {
        resumed = false;
        updateServiceState();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // When the activity is truly finishing, rather than being recreated, any running alarm is
        // stopped and notifications are cleared.
        if (isFinishing()) {
            this.refreshTelegrams();
        }
        unbindFromService();

        // The service is shut down after unbinding; this still works because the service field
        // keeps its reference.
        if (!appState.isServiceKeptRunning() )
        {
            Log.d(TAG, "--> onDestroy() Closing service");
            this.stopService();
        }
    }


    private void startServiceIfNeeded() {
        // Starts the service only when no static instance exists, so repeated calls do not restart
        // it.
        if (PriveMexService.getInstance() == null) {
            PriveMexService.start(getApplicationContext());
        }
    }


    private void bindToService() {
        Intent i = new Intent(getApplicationContext(), PriveMexService.class);

        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }


    private void unbindFromService() {
        // Android throws IllegalArgumentException when unbinding a connection that is not bound,
        // which this guard prevents.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            // After unbinding, the activity also stops listening for events and blanks the status.
            unregisterListener();
        }
    }


    private void startConnection() {
        if (service != null) service.connect();
    }


    private void showNoChannelWarning () {
        if (service != null) {
            // The toast appears only when the service is in state 3 and also reports invalid
            // channel settings.
            if (service.getConnectionState() == 3) {
                if (!service.hasValidChannelSettings() ) {
                    Toast.makeText(getApplicationContext(), "Konnte nicht mit Server verbinden. (Noch) keine gültigen Kanaleinstellungen hinterlegt.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private void disconnectService() {
        if (service != null) service.disconnect();
    }


    private void stopService() {
        if (service != null)
        {
            service.shutdown();
        }
    }


    private void updateServiceState() {
        if (service == null) return;

        // Each IOException is ignored so that a lifecycle call never fails, and the sync state is
        // still saved when the telegram store save fails.
        try {
            service.getTelegramStore().save();
        }
        catch(IOException ex)
        { }

        try {
            service.getSyncState().save();
        }
        catch (IOException ex)
        { }
    }


    private void resetTelegrams() {
        if (service != null) {
            // The store is cleared and the last sync timestamp is set to 0 together, so both are
            // reset as one unit.
            service.getTelegramStore().clear();
            service.getSyncState().setLastTimestamp(0L);
        }
    }


    /**
     * Registers for events, shows the current state, and stops the alarm and clears notifications
     * only when no alarm is active, so a ringing alarm keeps going. It then loads the stored
     * telegrams and shows any channel warning.
     */
    protected void refreshUi() {

        service.addListener((ServiceBoundListener) this);

        if (service != null) {
            showConnectionState(service.getConnectionState());
        }

        if (!service.getNotificationHandler().isAlarmActive()) {
            this.refreshTelegrams();
        }

        this.showTelegrams();


        showNoChannelWarning();
    }


    protected void unregisterListener() {
        if (service != null) service.removeListener(this);


        showStatus("");
    }

    private void showTelegrams() {
        if (service != null) {
            // The stored telegrams are shown in a single UI-thread task; a null array leaves the
            // list unchanged.
            PriveMexTelegram[] telegrams = service.getTelegramStore().getTelegrams();
            if (telegrams != null)  {
                this.runOnUiThread(new ShowTelegramsTask(this, telegrams));
            }
        }
    }

    private void refreshTelegrams() {
        if (service != null) {
            // Despite the name, this only silences the alarm and clears notifications; it does not
            // reload any telegrams.
            service.getNotificationHandler().stopAlarm();
            service.getNotificationHandler().clearNotifications();
        }
    }

    private void ensureUi() {
        Log.d(TAG, "--> ensureUi()");
    }

    final void setActionBarTitle(String title) {
        this.setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main_options_menu, menu);


        MenuItem actionItem = menu.findItem(R.id.status);
        // Visibility is set only when the menu is created, so a change to statusVisible appears
        // when the menu is next built.
        actionItem.setVisible(statusVisible);


        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu m) {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        Intent i;

        // Reads channel 0, so it throws ArrayIndexOutOfBoundsException if no channels are
        // configured.
        connectionType = appState.getChannels()[0].getConnectionType();

        switch (item.getItemId()){
            case R.id.settings:
                i = new Intent(getBaseContext(), PriveMexSettings.class);
                // Request code 0 sends the result to the settings branch of onActivityResult.
                this.startActivityForResult(i, 0);
                break;

            case R.id.reconnect:
                this.disconnectService();

                // A reconnect wipes the telegrams only for channel types other than MOBILEEVENT;
                // MOBILEEVENT channels keep their list across reconnects.
                if (appState.getChannels()[0].getConnectionType() != ConnectionType.MOBILEEVENT) {
                    this.resetTelegrams();
                    telegramsFragment.clearTelegrams();
                }

                this.startConnection();
                this.showNoChannelWarning();

                break;
            case R.id.alarms:
                i = new Intent(getBaseContext(), PriveMexAlarmSettingsList.class);
                // Request code 1 sends the result to the alarm branch of onActivityResult.
                this.startActivityForResult(i, 1);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    private void showMessage(String message, int duration) {
        // Service events may arrive off the UI thread, so UI work is posted through runOnUiThread,
        // which runs the task at once if the call is already on the UI thread.
        runOnUiThread(new ShowMessageTask(this, message, duration));
    }

    private void showStatus(String status) {
        this.runOnUiThread(new ShowStatusTask(this, status));
    }

    private void addTelegram(PriveMexTelegram t) {
        this.runOnUiThread(new AddTelegramTask(this, t));
    }

    // Forces the overflow menu button even on devices with a hardware menu key
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // sHasPermanentMenuKey is a private static field of ViewConfiguration; for a static
            // field the instance passed to setBoolean is ignored.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
            // If reflection fails, for example because the field does not exist, the stack trace
            // is printed and the menu-key behaviour stays as it was.
            ex.printStackTrace();
        }
    }

}
