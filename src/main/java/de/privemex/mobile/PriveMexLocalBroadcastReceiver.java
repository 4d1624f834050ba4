/*
 * Dispatches the app's internal actions to the running PriveMexService: reloading alarms,
 * refreshing the notification, requesting location updates, cancelling alarm outputs, showing
 * telegram details, handling clicks on and deletion of alarm notifications, and recording a
 * response. create registers one action filter with both LocalBroadcastManager and the system, so
 * a broadcast can arrive by either route. unregister undoes both registrations and needs register
 * to have run first. Branches that need the service look up its singleton and skip their work when
 * it is not running.
 */
package de.privemex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.privemex.mobile.activity.PriveMexTelegramDetails;
import de.privemex.mobile.models.Response;
import de.privemex.mobile.service.PriveMexService;

public class PriveMexLocalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by register; unregister needs it.
     */
    private PriveMexService service;


    public static PriveMexLocalBroadcastReceiver create(PriveMexService service) {
        PriveMexLocalBroadcastReceiver receiver = new PriveMexLocalBroadcastReceiver();
        receiver.register(service);

        return receiver;
    }

    /**
     * Unregisters from both the system and the local manager, matching the two registrations made
     * in register.
     */
    public void unregister() {
        service.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this);
    }

    public void register(PriveMexService service) {
        this.service = service;

        IntentFilter filter = new IntentFilter();
        filter.addAction("de.privemex.mobile.CANCEL_ALARM");
        filter.addAction("de.privemex.mobile.RELOAD_ALARMS");
        filter.addAction("de.privemex.mobile.UPDATE_ICON");
        filter.addAction("de.privemex.mobile.UPDATE_LOCATION");
        filter.addAction("de.privemex.mobile.SHOW_TELEGRAM");
        filter.addAction("de.privemex.mobile.UPDATE_RESPONSE");
        filter.addAction("de.privemex.mobile.CANCEL_ALARM_NOTIFICATION");
        filter.addAction("de.privemex.mobile.ALARM_NOTIFICATON_CLICKED");
        filter.addAction("de.privemex.mobile.ALARM_NOTIFICATON_DELETED");

        // From API 33 the system registration is marked not exported, so only this app can deliver
        // these actions through it.
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("de.privemex.mobile.RELOAD_ALARMS".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                service.reloadAlarms();
            }
        } else if ("de.privemex.mobile.UPDATE_ICON".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                service.refreshNotification();
            }
        } else if ("de.privemex.mobile.UPDATE_LOCATION".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                service.requestLocationUpdates();
            }
        } else if ("de.privemex.mobile.CANCEL_ALARM".equals(action)) {
            // Flags are a bit set: 2 cancels the LED, 1 stops the alarm player, 4 cancels
            // notifications; for example 7 does all three and a missing extra (0) does nothing.
            int cancelFlags = intent.getIntExtra("de.privemex.mobile.EXTRA_CANCEL_ALARM_FLAGS", 0);
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                if ((cancelFlags & 2) == 2) {
                    service.getForegroundNotifier().cancelLed();
                }
                if ((cancelFlags & 1) == 1) {
                    service.getAlarmPlayer().stopRingtone();
                }
                if ((cancelFlags & 4) == 4) {
                    service.getAlarmNotifications().refresh();
                }
            }
        } else if ("de.privemex.mobile.SHOW_TELEGRAM".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            Intent startActivityIntent = new Intent(context, PriveMexTelegramDetails.class);
            // A new task is needed to start an activity from a non-activity context.
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Forwards every extra of the broadcast to the details screen.
            startActivityIntent.putExtras(intent.getExtras());
            context.startActivity(startActivityIntent);
        } else if ("de.privemex.mobile.CANCEL_ALARM_NOTIFICATION".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            int notificationId = intent.getIntExtra("de.privemex.mobile.EXTRA_ID", -1);
        } else if ("de.privemex.mobile.ALARM_NOTIFICATON_CLICKED".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                // A missing id extra dismisses id 0.
                service.getAlarmNotifications().dismissAlarm(intent.getIntExtra("de.privemex.mobile.EXTRA_ID", 0));
            }
            Intent startActivityIntent = new Intent(context, PriveMexTelegramDetails.class);
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityIntent.putExtras(intent.getExtras());
            // Starts the details activity through a TaskStackBuilder instead of a plain
            // startActivity call.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(startActivityIntent);
            stackBuilder.startActivities();
        } else if ("de.privemex.mobile.ALARM_NOTIFICATON_DELETED".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                service.getAlarmNotifications().dismissAlarm(intent.getIntExtra("de.privemex.mobile.EXTRA_ID", 0));
            }
        } else if ("de.privemex.mobile.UPDATE_RESPONSE".equals(action)) {
            PriveMexService service = PriveMexService.getInstance();
            // A missing value extra gives -1. The response time is stored in seconds, so 12345 ms
            // becomes 12. Nothing is recorded when the service or its tracker is absent.
            int responseValue = intent.getIntExtra("de.privemex.mobile.EXTRA_RESPONSE_VALUE", -1);
            if (service != null) {
                StatusTracker tracker = service.getStatusTracker();
                if (tracker != null) {
                    Response response = new Response(System.currentTimeMillis() / 1000, "", responseValue);
                    tracker.updateResponse(response);
                }
            }
        }
    }
}
