package de.privemex.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Runs callbacks at times set through the AlarmManager: the daily alarms-on/off times and the
 * popup timeout. Callbacks are registered under an id; the alarm's broadcast comes back here and
 * calls the callback of that id.
 */
public class PriveMexAlarmScheduler extends BroadcastReceiver {

    public static final String ACTION_ALARM = "de.privemex.mobile.SCHEDULED_ALARM";
    public static final String EXTRA_ALARM_ID = "de.privemex.mobile.EXTRA_ALARM_ID";

    /**
     * Guarded by the class lock; the synchronized static methods and the block in onReceive all
     * hold PriveMexAlarmScheduler.class.
     */
    private static final HashMap<Integer, AlarmCallback> callbacks = new HashMap<>();
    /**
     * Ids start at 1, so the -1 default read in onReceive matches no registered callback.
     */
    private static int nextId = 1;

    public static synchronized int addCallback(AlarmCallback callback) {
        int id = nextId++;
        callbacks.put(id, callback);
        return id;
    }

    public static synchronized void removeCallback(int alarmId) {
        // Only the callback is dropped. A scheduled alarm still fires and is ignored unless
        // cancelAlarm is called as well.
        callbacks.remove(alarmId);
    }

    private static PendingIntent createIntent(Context context, int alarmId) {
        Intent intent = new Intent(context, PriveMexAlarmScheduler.class);
        intent.setAction(ACTION_ALARM);
        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        // The id is the request code, so each alarm keeps its own pending intent.
        return PendingIntent.getBroadcast(context, alarmId, intent, PendingIntentFlags.pendingFlags);
    }

    /**
     * One-shot alarm after the given delay in milliseconds.
     */
    public static void schedule(Context context, int alarmId, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time plus the delay; a delay of 60000 fires about one minute from now.
        // RTC_WAKEUP wakes the device for it.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, createIntent(context, alarmId));
    }

    /**
     * Alarm first at triggerAt (wall clock milliseconds), then every interval milliseconds.
     */
    public static void scheduleRepeating(Context context, int alarmId, long triggerAt, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, interval, createIntent(context, alarmId));
    }

    public static void cancelAlarm(Context context, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel finds the alarm by an equal pending intent, which createIntent rebuilds from the
        // same id.
        alarmManager.cancel(createIntent(context, alarmId));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1);
        AlarmCallback callback;
        synchronized (PriveMexAlarmScheduler.class) {
            callback = callbacks.get(alarmId);
        }
        // An alarm whose callback was unregistered, or that outlived its process, does nothing.
        if (callback != null) {
            // Called outside the lock, so a callback may itself add or remove callbacks.
            callback.onAlarm(alarmId);
        }
    }
}
