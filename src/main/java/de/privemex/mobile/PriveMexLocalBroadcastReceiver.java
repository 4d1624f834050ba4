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

/**
 * Receives the app's control actions both as local broadcasts and as non-exported system
 * broadcasts, and forwards each to the running service if there is one.
 */
public class PriveMexLocalBroadcastReceiver extends BroadcastReceiver {

    private PriveMexService service;


    /**
     * Builds a receiver that is already registered against the given service, so callers must
     * later call unregister().
     */
    public static PriveMexLocalBroadcastReceiver create(PriveMexService service2) {
        PriveMexLocalBroadcastReceiver receiver = new PriveMexLocalBroadcastReceiver();
        receiver.register(service2);

        return receiver;
    }

    /**
     * Removes both registrations made in register(), so register() must have run first or the
     * service field is null.
     */
    public void unregister() {
        service.unregisterReceiver(this);
        LocalBroadcastManager.getInstance(this.service).unregisterReceiver(this);
    }

    public void register(PriveMexService service2) {
        this.service = service2;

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

        // The same filter is registered twice, once with the local broadcast manager and once with
        // the context, so an action sent either way reaches onReceive.
        LocalBroadcastManager.getInstance(this.service).registerReceiver(this, filter);
        if (Build.VERSION.SDK_INT >= 33) {
            service2.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service2.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Most branches fetch the service singleton and do nothing when it is null, since the
        // service may already be stopped when a broadcast arrives.
        String action = intent.getAction();
        if ("de.privemex.mobile.RELOAD_ALARMS".equals(action)) {
            PriveMexService service2 = PriveMexService.getInstance();
            if (service2 != null) {
                service2.reloadAlarms();
            }
        } else if ("de.privemex.mobile.UPDATE_ICON".equals(action)) {
            PriveMexService service3 = PriveMexService.getInstance();
            if (service3 != null) {
                service3.refreshNotification();
            }
        } else if ("de.privemex.mobile.UPDATE_LOCATION".equals(action)) {
            PriveMexService service22 = PriveMexService.getInstance();
            if (service22 != null) {
                service22.requestLocationUpdates();
            }
        } else if ("de.privemex.mobile.CANCEL_ALARM".equals(action)) {
            // Flags are a bit set: 2 cancels the LED, 1 stops the alarm player, 4 cancels
            // notifications; for example 7 does all three and a missing extra (0) does nothing.
            int cancelFlags = intent.getIntExtra("de.privemex.mobile.EXTRA_CANCEL_ALARM_FLAGS", 0);
            PriveMexService service4 = PriveMexService.getInstance();
            if (service4 != null) {
                if ((cancelFlags & 2) == 2) {
                    service4.getForegroundNotifier().cancelLed();
                }
                if ((cancelFlags & 1) == 1) {
                    service4.getAlarmPlayer().stopRingtone();
                }
                if ((cancelFlags & 4) == 4) {
                    service4.getAlarmNotifications().refresh();
                }
            }
        } else if ("de.privemex.mobile.SHOW_TELEGRAM".equals(action)) {
            PriveMexService service5 = PriveMexService.getInstance();
            Intent startActivityIntent = new Intent(context, PriveMexTelegramDetails.class);
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a non-activity
            // context.
            startActivityIntent.addFlags(268435456);
            // The incoming extras are copied as a whole into the details activity's intent.
            startActivityIntent.putExtras(intent.getExtras());
            context.startActivity(startActivityIntent);
        } else if ("de.privemex.mobile.CANCEL_ALARM_NOTIFICATION".equals(action)) {
            PriveMexService service6 = PriveMexService.getInstance();
            int notificationId = intent.getIntExtra("de.privemex.mobile.EXTRA_ID", -1);
        } else if ("de.privemex.mobile.ALARM_NOTIFICATON_CLICKED".equals(action)) {
            PriveMexService service7 = PriveMexService.getInstance();
            if (service7 != null) {
                // The notification id falls back to 0 when the extra is absent.
                service7.getAlarmNotifications().dismissAlarm(intent.getIntExtra("de.privemex.mobile.EXTRA_ID", 0));
            }
            Intent startActivityIntent2 = new Intent(context, PriveMexTelegramDetails.class);
            startActivityIntent2.addFlags(268435456);
            startActivityIntent2.putExtras(intent.getExtras());
            // The details activity is started through a task stack builder rather than directly,
            // after the notification is dropped from the helper's list.
            TaskStackBuilder create = TaskStackBuilder.create(context);
            create.addNextIntent(startActivityIntent2);
            create.startActivities();
        } else if ("de.privemex.mobile.ALARM_NOTIFICATON_DELETED".equals(action)) {
            PriveMexService service8 = PriveMexService.getInstance();
            if (service8 != null) {
                service8.getAlarmNotifications().dismissAlarm(intent.getIntExtra("de.privemex.mobile.EXTRA_ID", 0));
            }
        } else if ("de.privemex.mobile.UPDATE_RESPONSE".equals(action)) {
            PriveMexService service9 = PriveMexService.getInstance();
            // A missing response value arrives as -1 and is still forwarded.
            int responseValue = intent.getIntExtra("de.privemex.mobile.EXTRA_RESPONSE_VALUE", -1);
            if (service9 != null) {
                StatusTracker tracker = service9.getStatusTracker();
                if (tracker != null) {
                    // The response is stamped with the current time in whole seconds and an empty
                    // text.
                    Response response = new Response(System.currentTimeMillis() / 1000, "", responseValue);
                    tracker.updateResponse(response);
                }
            }
        }
    }
}
