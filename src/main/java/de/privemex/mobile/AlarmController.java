/*
 * Routes incoming telegrams to the user's configured alarms and turns alarms on and off at daily
 * times. create reads the AppSettings singleton and calls start, which loads the alarm list and
 * schedules the enable and disable times through PriveMexAlarmScheduler. The scheduler later calls
 * onAlarm with a registered id. handleTelegram checks the suspended flag and the global switch,
 * then notifies matching alarms or a default alarm. It flushes the stores when any alarm fired.
 * loadSettings and rescheduleAlarms can be called again after settings change.
 */
package de.privemex.mobile;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import model.AlarmProfile;

import android.text.format.DateUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

public class AlarmController implements AlarmCallback {

    /**
     * Null until loadSettings runs; while null, handleTelegram skips the configured alarms and can
     * reach only the default alarm.
     */
    private AlarmSettings[] alarmSettings;
    private final AppSettings settings;
    private final PriveMexService context;
    private final AlarmSettings defaultAlarm;
    private final LinkedList pendingTelegrams = new LinkedList();
    private final boolean locked = false;
    private boolean suspended = false;
    /**
     * Scheduler callback ids for the daily enable and disable alarms; -1 means none is registered,
     * and rescheduleAlarms checks this before cancelling.
     */
    private int enableAlarmId = -1;
    private int disableAlarmId = -1;


    /**
     * Always throws, so instances come only from create or the protected constructor.
     */
    public AlarmController () throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    /**
     * The returned controller already has its alarms loaded and its daily switch times scheduled.
     */
    public static AlarmController create (PriveMexService context) {
        AppSettings settings = AppSettings.getInstance(context);
        AlarmController controller = new AlarmController(context, settings);
        controller.start();

        return controller;
    }

    /**
     * Rejects null arguments. The default alarm built here has no uuid and no filter list, and
     * this class uses it only through notifyTelegram.
     */
    protected AlarmController(PriveMexService context, AppSettings settings) {
        if (context == null || settings == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }
        this.context = context;
        this.settings = settings;
        defaultAlarm = new AlarmSettings(settings);
    }

    /**
     * Returns today's occurrence of the given minute of the day, or tomorrow's if it has passed;
     * for example 450 gives 07:30. Seconds keep the current value.
     */
    private static long nextTriggerTime(long now, Calendar calendar, int timeInMinutesOfDay) {
        int hours = timeInMinutesOfDay / 60;
        int minutes = timeInMinutesOfDay % 60;
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        long trigger = calendar.getTimeInMillis();
        // Only a strictly earlier time moves to tomorrow, so a target equal to now stays today: at
        // 07:30:15 a target of 450 yields exactly now.
        if (trigger < now) {
            trigger += DateUtils.DAY_IN_MILLIS;
        }
        return trigger;
    }

    /**
     * Flushes the telegram store, then saves the connection stats. An IOException from the flush
     * is swallowed, so the stats save still runs. Does nothing when no service instance exists.
     */
    private void saveStores() {

        PriveMexService service = PriveMexService.getInstance();
        if (service != null) {
            try {
                service.getTelegramStore().flush();
            }catch (IOException e) {

            }
            service.getConnectionStats().save();
        }
    }

    private void scheduleDaily(int alarmId, long triggerAt) {
        PriveMexAlarmScheduler.scheduleRepeating(this.context, alarmId, triggerAt, DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Only the two registered ids change the global switch. Any other id returns before the icon
     * broadcast, so the icon refreshes only after a switch.
     */
    @Override
    public void onAlarm(int alarmId) {
        if (alarmId == this.enableAlarmId) {
            this.settings.setAlarmsEnabled(true);

        } else if (alarmId == this.disableAlarmId) {
            this.settings.setAlarmsEnabled(false);

        } else {
            return;
        }
        BroadcastIntents.sendUpdateIcon(this.context);
    }

    public void onStop() {

    }

    public void loadSettings() {
        this.alarmSettings = this.settings.getAlarms();
    }

    /**
     * Ignores the telegram when suspended, when alarms are globally off, or when it carries flag 1
     * or 0x10000000. A recipient profile with flag 2 suppresses all alarms. Every configured alarm
     * whose filter matches is notified, so one telegram can trigger several alarms.
     */
    public void handleTelegram(PriveMexTelegram message) {
        if (!this.suspended && this.settings.isAlarmsEnabled() && !message.hasFlag(1) && !message.hasFlag(0x10000000)) {

            boolean hasMatch = false;
            AlarmProfile specialAlarmProfile = message.getRecipient();
            if (specialAlarmProfile != null) {
                if (specialAlarmProfile.hasFlag(2)) {
                    return;
                }
                // Adds the flags 7168 to those the telegram brought before the alarms run.
                specialAlarmProfile.setFlag(7168);
            }
            if (this.alarmSettings != null) {
                for (AlarmSettings alarmsetting : this.alarmSettings) {
                    if (alarmsetting.matchesFilter(message)) {
                        hasMatch = true;
                        alarmsetting.notifyTelegram(this.context, message);
                    }
                }
            }
            // Means: a profile is present, no configured alarm matched, and the profile has flag
            // 1. For example, a profile with flag 1 and no matching filter reaches the default
            // alarm.
            if (!(specialAlarmProfile == null || hasMatch || !specialAlarmProfile.hasFlag(1))) {
                hasMatch = true;
                this.defaultAlarm.notifyTelegram(this.context, message);
            }
            if (hasMatch) {
                saveStores();
            }
        }
    }

    public void setSuspended(boolean isAppSuspended) {
        this.suspended = isAppSuspended;
    }

    protected void start() {
        loadSettings();
        rescheduleAlarms();
    }

    /**
     * Cancels and unregisters the existing alarms first, so repeated calls leave no stale daily
     * alarms. Each enabled time then gets a fresh callback id and a trigger computed from the same
     * now.
     */
    public void rescheduleAlarms() {
        long now = System.currentTimeMillis();

        if (this.enableAlarmId >= 0) {
            PriveMexAlarmScheduler.cancelAlarm(this.context, this.enableAlarmId);
            PriveMexAlarmScheduler.removeCallback(this.enableAlarmId);
            this.enableAlarmId = -1;
        }
        if (this.disableAlarmId >= 0) {
            PriveMexAlarmScheduler.cancelAlarm(this.context, this.disableAlarmId);
            PriveMexAlarmScheduler.removeCallback(this.disableAlarmId);
            this.disableAlarmId = -1;
        }

        if (this.settings.isAlarmsEnableTimeEnabled()) {
            long trigger = nextTriggerTime(now, Calendar.getInstance(), this.settings.getAlarmsEnableTime());
            int alarmId = PriveMexAlarmScheduler.addCallback(this);
            this.enableAlarmId = alarmId;
            scheduleDaily(alarmId, trigger);
        }
        if (this.settings.isAlarmsDisableTimeEnabled()) {
            long trigger = nextTriggerTime(now, Calendar.getInstance(), this.settings.getAlarmsDisableTime());
            int alarmId = PriveMexAlarmScheduler.addCallback(this);
            this.disableAlarmId = alarmId;
            scheduleDaily(alarmId, trigger);
        }
    }
}
