/*
 * A foreground service that owns the connection, the telegram store, alarms and notifications, and
 * exposes them through a static instance and getters. onCreate builds these parts in dependency
 * order, loads a CA key store and then registers the instance. onStartCommand starts the transport
 * and connects on the "startForeground" action, or stops on "stop". Events from the transport,
 * connection manager and push handler all arrive in onEvent, which stores telegrams, updates the
 * notification and widgets, and forwards events to the registered TelegramListeners.
 */
package de.privemex.mobile.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import de.privemex.mobile.AlarmController;
import de.privemex.mobile.AlarmEvent;
import de.privemex.mobile.AppInfo;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PriveMexBroadcastReceiver;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.PriveMexLocalBroadcastReceiver;
import de.privemex.mobile.Connectable;
import de.privemex.mobile.ClientListener;
import de.privemex.mobile.ConnectionManager;
import de.privemex.mobile.ConnectionStats;
import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.LocationTracker;
import de.privemex.mobile.PushMessageHandler;
import de.privemex.mobile.R;
import de.privemex.mobile.StateObservable;
import de.privemex.mobile.StatusTracker;
import de.privemex.mobile.TelegramCache;
import de.privemex.mobile.TelegramClient;
import de.privemex.mobile.TelegramEvent;
import de.privemex.mobile.TelegramListener;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.widget.PriveMexAppWidgetProvider;

import app.alarm.AlarmNotifications;
import app.alarm.ForegroundNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import crashreport.Log2;
import logging.LogSetup;

import model.AlarmProfile;
import model.Displayable;

import app.support2.ArrayUtils;
import app.support2.StringUtils;

/**
 * Main service of the PriveMex application, handling
 * connections, events and notifications
 */
public class PriveMexService extends Service implements ClientListener {

    /**
     * Returned from onBind, so callers in the same process get this service object directly
     * through getService.
     */
    private final IBinder binder = new LocalBinder();
    public static final String TAG = "PriveMexService";
    /**
     * Set at the end of onCreate and cleared in onDestroy. A null value means no service is
     * running, which PriveMexFirebaseMessagingService polls for.
     */
    private static PriveMexService instance;

    public class LocalBinder extends Binder {
        /**
         * Getter for the service itself
         *
         * @return corresponding service
         */
        public PriveMexService getService() {
            return PriveMexService.this;
        }
    }

    /**
     * Start service
     *
     * @param context the context to use
     */
    public static void start(Context context) {
        Intent service = new Intent(context, PriveMexService.class);
        service.setAction("startForeground");
        // From Android O on, the start goes through startForegroundService, and onCreate then
        // calls startForeground to put the service into the foreground state this requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }

    /**
     * Stop service
     *
     * @param context the context to use
     */
    public static void stop(Context context) {
        // Stopping is sent through startService with a "stop" action, so onStartCommand can stop
        // the transport and leave the foreground state before stopSelf.
        Intent service = new Intent(context, PriveMexService.class);
        service.setAction("stop");
        context.startService(service);
    }

    /**
     * Getter for the running instance of this service
     *
     * @return corresponding service object
     */
    public static PriveMexService getInstance() {
        return instance;
    }

    /**
     * Sets the running service instance
     * @param instance the running service, or null when stopped
     */
    private static void setInstance(PriveMexService instance) {
        PriveMexService.instance = instance;
    }

    private final Lock lock = new ReentrantLock();

    // common
    private TelegramListener[] listeners = new TelegramListener[0];
    private AppSettings settings = null;
    private KeyStore keyStore;

    // services
    private Connectable connectionState = null;
    private TelegramClient transport = null;
    private ConnectionManager connection = null;
    private StateObservable stateObservable;
    private AlarmController alarmController = null;
    private ForegroundNotifier foregroundNotifier = null;
    private AlarmNotifications alarmNotifications = null;
    private LocationTracker locationTracker;
    private TelegramCache telegramStore = null;
    private app.alarm.AlarmController alarmPlayer = null;
    private ConnectionStats connectionStats = null;
    private PriveMexBroadcastReceiver broadcastReceiver;
    private PriveMexLocalBroadcastReceiver localReceiver;

    // mobile and notifications
    private PushMessageHandler messageHandler;
    private StringBuilder logBuilder = new StringBuilder();
    private LicenseManager licenseManager = null;

    private boolean connected = false;
    private boolean started = false;

    private StatusTracker statusTracker;

    /**
     * Notification icon reflecting whether alarms are enabled
     * and whether the connection is established
     */
    private int getNotificationIcon() {
        boolean isConnected = getConnection() != null &&
                getConnection().getStateCode() == 4098;
        if (settings.isAlarmsEnabled()) {
            if (isConnected)
                return R.drawable.ic_stat_white;
            else
                return R.drawable.ic_stat_white_broken;
        } else {
            if (isConnected)
                return R.drawable.ic_stat_white_alarms_off;
            else
                return R.drawable.ic_stat_white_broken_alarms_off;
        }
    }

    /**
     * Refresh the app notification as well as the widgets
     */
    public void refreshNotification() {
        foregroundNotifier.updateIcon(getNotificationIcon());
        PriveMexAppWidgetProvider.updateWidgets(this);
    }

    public void requestLocationUpdates() {
        locationTracker.requestUpdates();
    }

    public void addListener(TelegramListener listener) {
        listeners = ArrayUtils.append(listeners, listener);
    }

    public void connect() {
        // A stored timestamp above 0 resumes from the next telegram, passing 0 as the third
        // argument. Example: lasttime 1000 connects from 1001. A timestamp of 0, as after
        // clearState, requests from 0 with the display limit instead.
        long lasttime = connectionStats.getTelegramTimestamp();
        if (lasttime > 0)
            connection.connect(settings.getFirstChannel(), lasttime + 1, 0);
        else
            connection.connect(settings.getFirstChannel(), 0, settings.getDisplayLimit());
    }

    public void enableReconnect() {
        // Alarms stay suspended until a kind 105 event reaches onEvent and resumes them.
        alarmController.setSuspended(true);
        connect();
    }

    public void onNetworkChanged(Boolean isConnected) {
        Log2.log(Log2.SERVICE, "Network connection changed");
        // The isConnected argument is not read; any network change makes the connection manager
        // resume.
        connection.resume();
    }

    public app.alarm.AlarmController getAlarmPlayer() {
        return alarmPlayer;
    }

    public AlarmNotifications getAlarmNotifications() {
        return alarmNotifications;
    }

    public TelegramCache getTelegramStore() {
        return telegramStore;
    }

    public ConnectionManager getConnection() {
        return connection;
    }

    public StateObservable getStateObservable() {
        return stateObservable;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    @Override
    public void onEvent(AlarmEvent event) {
        TelegramEvent telegramEvent;
        switch (event.getKind()) {
            case 100: // telegram
                PriveMexTelegram telegram = (PriveMexTelegram) event.getAlarm();
                // When the store does not accept the telegram, no alarm is handled, no profile
                // flags change and no listener is notified.
                if(telegramStore.add(telegram)) {
                    alarmController.handleTelegram(telegram);

                    if (!telegram.hasFlag(268435456)) {
                        AlarmProfile profile = telegram.getRecipient();
                        if (profile != null) {
                            profile.setFlag(2048);
                            profile.setFlag(4096);
                        }
                    }
                    telegramEvent = new TelegramEvent(this, event.getKind(), telegram);

                    notifyListeners(telegramEvent);
                }
                break;
            case 4098: // connected
                // The connected and disconnected cases only update the notification text and the
                // widgets; they reach no listener.
                foregroundNotifier.updateText(getNotificationIcon(), "PriveMex ist verbunden", "Habe mich mit Kanal verbunden");
                PriveMexAppWidgetProvider.updateWidgets(this);
                break;
            case 4099: // disconnected
                if (event.getMessage() != null) {
                    foregroundNotifier.updateText(getNotificationIcon(), "PriveMex Verbindung beendet", "Verbindung beendet: " + event.getMessage());
                } else {
                    foregroundNotifier.updateText(getNotificationIcon(), "PriveMex Verbindung beendet", "Verbindung beendet");
                }
                PriveMexAppWidgetProvider.updateWidgets(this);
                break;
            case 106: // service message
                // Service messages are stored through their Displayable view. A rejected one
                // returns at once and reaches no listener.
                if (!telegramStore.add((Displayable) event.getAlarm())) {
                    return;
                }
                telegramEvent = new TelegramEvent(this, event.getKind(), event.getMessage());
                notifyListeners(telegramEvent);
                break;
            case 105: // resume alarms
                alarmController.setSuspended(false);
                break;
            default:
                // Any other kind is forwarded to the listeners with only its message.
                telegramEvent = new TelegramEvent(this, event.getKind(), event.getMessage());
                notifyListeners(telegramEvent);
                break;
        }
    }

    public PushMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public StatusTracker getStatusTracker() {
        return statusTracker;
    }

    public ForegroundNotifier getForegroundNotifier() {
        return foregroundNotifier;
    }

    public ConnectionStats getConnectionStats() {
        return connectionStats;
    }

    public TelegramClient getTransport() {
        return transport;
    }

    public ConnectionManager getConnectionManager() {
        return connection;
    }

    public boolean hasActiveChannel() {
        PriveMexChannel channel = settings.getFirstChannel();
        // A missing or disabled first channel counts as no active channel, which keeps
        // onStartCommand from connecting.
        if (channel == null || !channel.isEnabled())
            return false;
        return true;
    }

    protected void notifyListeners(TelegramEvent event) {
        // Listeners run in registration order on whichever thread delivered the event to onEvent.
        for (TelegramListener listener : this.listeners) {
            listener.onTelegram(event);
        }
    }

    public void reloadAlarms() {
        // Settings are reloaded first, so rescheduling works from the current values.
        alarmController.loadSettings();
        alarmController.rescheduleAlarms();
    }

    public void removeListener(TelegramListener listener) {
        listeners = ArrayUtils.remove(listeners, listener);
    }

    public void clearState() {
        // Resetting the timestamp to 0 makes the next connect request a full initial
        // load.
        connectionStats.setTelegramTimestamp(0);
        telegramStore.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInfo.init(this);
        LogSetup.init(this);

        this.started = false;

        // receive and manage all status services
        this.settings = AppSettings.getInstance(this);
        this.alarmController = AlarmController.create(this);
        this.alarmPlayer = app.alarm.AlarmController.create(this);
        this.foregroundNotifier = ForegroundNotifier.create(this);
        this.alarmNotifications = AlarmNotifications.create(this);
        this.locationTracker = LocationTracker.create(this);
        this.broadcastReceiver = PriveMexBroadcastReceiver.create(this);
        this.localReceiver = PriveMexLocalBroadcastReceiver.create(this);

        // telegram store
        this.telegramStore = new TelegramCache(settings.getDisplayLimit(), this);

        // connection settings
        this.connectionStats = new ConnectionStats(this);
        // Any exception while loading the saved connection stats is swallowed, and startup
        // continues.
        try {
            this.connectionStats.load();
        } catch (Exception ex) {
        }

        // connection
        this.transport = new TelegramClient(this, connectionStats);
        // The transport, the push handler and the connection manager each register this service as
        // a listener, which is how their events reach onEvent.
        this.transport.addListener(this);
        // The push handler shares connectionStats with the transport.
        this.messageHandler = PushMessageHandler.create(this, connectionStats);
        this.messageHandler.addListener(this);
        this.licenseManager = LicenseManager.start(this, this.messageHandler);
        this.connection = new ConnectionManager(this.transport);
        this.connection.addListener(this);

        // subsystems
        this.statusTracker = StatusTracker.create(this, this.transport);
        this.stateObservable = StateObservable.create(this, this.transport);

        // stored telegrams are only kept for mobile event channels
        PriveMexChannel.ChannelType lastType = this.settings.getChannels()[0].getType();
        if (lastType == PriveMexChannel.ChannelType.MOBILEEVENT) {
            // Load failures are ignored, and the store keeps whatever it held after construction.
            try {
                this.telegramStore.load();
            } catch (IOException | ClassNotFoundException ex) {
            }
        } else {
            this.clearState();
        }

        try {
            // Loads a BKS key store from the bundled raw CA resource. If any of the caught
            // exceptions occurs, it is printed and keyStore stays null, so getKeyStore returns
            // null.
            KeyStore ks = KeyStore.getInstance("BKS");
            InputStream in = getApplicationContext().getResources().openRawResource(R.raw.privemex_ca);
            try {
                ks.load(in, "privemex".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when load throws.
                in.close();
            }

            this.keyStore = ks;

        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.printStackTrace();
        }

        // Every subsystem is built before this point, so code that polls getInstance only ever
        // sees a fully initialised service.
        setInstance(this);
        PriveMexAppWidgetProvider.updateWidgets(this);

        // Notification id 13 with the notifier's notification puts the service into the foreground
        // state that startForegroundService requires.
        this.startForeground(13, this.foregroundNotifier.getNotification());

        if (settings.getTraceEnabled())
            Log2.log(Log2.SERVICE, "PriveMex Mobile Service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (settings.getTraceEnabled())
            Log2.log(Log2.SERVICE, "PriveMex Mobile Service stopped");
        this.transport.removeListener(this);
        this.connection.removeListener(this);
        this.connection.disconnect();
        this.foregroundNotifier.cancelForeground();
        this.statusTracker.release();
        this.stateObservable.shutdown();
        this.alarmPlayer.shutdownTts();
        this.foregroundNotifier.onIdle();
        this.alarmController.onStop();
        this.broadcastReceiver.unregister();
        this.localReceiver.unregister();
        this.licenseManager.stop();
        // After this, getInstance returns null again, so the next push message starts a new
        // service.
        setInstance(null);
        PriveMexAppWidgetProvider.updateWidgets(this);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "x start service");
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("startForeground")) {
                // started makes repeated "startForeground" intents harmless: while it is true they
                // only return, without restarting the transport or reconnecting.
                if (!started) {
                    started = true;
                    this.transport.start();
                    // With no stored FCM token, the push handler subscribes to receive one.
                    if (StringUtils.isEmpty(settings.getFcmToken())) {
                        messageHandler.subscribeToTokens();
                    }

                    if (hasActiveChannel()) {
                        connect();
                    }
                }
                // If the system kills the process, it restarts the service and redelivers this
                // intent, which runs the start path again.
                return Service.START_REDELIVER_INTENT;
            } else if (intent.getAction().equals("stop")) {
                Log.d(TAG, "x stop service");
                // Resetting started lets a later "startForeground" intent start the transport
                // again.
                started = false;
                this.transport.stop();
                stopForeground(true);
                stopSelf();
                // START_NOT_STICKY keeps the system from recreating the service after this
                // deliberate stop.
                return Service.START_NOT_STICKY;
            }
        }
        // Intents with no action or an unknown action are also marked for redelivery.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
