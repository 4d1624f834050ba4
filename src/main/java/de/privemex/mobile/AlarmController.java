package de.privemex.mobile;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import model.AlarmProfile;

import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * Routes incoming telegrams to the configured alarms and schedules daily times at which alarms are
 * switched on or off.
 */
public class AlarmController implements AlarmCallback {

    private AlarmSettings[] alarmSettings;
    private final AppSettings settings;
    private final PriveMexService context;
    private final AlarmSettings defaultAlarm;
    private final LinkedList pendingTelegrams = new LinkedList();
    private final boolean locked = false;
    private boolean suspended = false;
    private int firstAlarmId = -1;
    private int secondAlarmId = -1;


    /**
     * Public no-arg constructor exists only to refuse use; create() must be used.
     */
    public AlarmController () throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    public static AlarmController create (PriveMexService context2) {
        AppSettings settings2 = AppSettings.getInstance(context2);
        AlarmController controller = new AlarmController(context2, settings2);
        controller.start();

        return controller;
    }

    protected AlarmController(PriveMexService context2, AppSettings settings2) {
        if (context2 == null || settings2 == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }
        this.context = context2;
        this.settings = settings2;
        defaultAlarm = new AlarmSettings(settings2);
    }

    /**
     * Returns today's occurrence of the given minute of the day, or tomorrow's if it has passed;
     * for example 450 gives 07:30. Fields 11 and 12 are HOUR_OF_DAY and MINUTE; seconds keep the
     * current value.
     */
    private static long nextTriggerTime(long now, Calendar calendar, int timeInMinutesOfDay) {
        int hours = timeInMinutesOfDay / 60;
        int minutes = timeInMinutesOfDay % 60;
        calendar.setTimeInMillis(now);
        calendar.set(11, hours);
        calendar.set(12, minutes);

        long trigger = calendar.getTimeInMillis();
        if (trigger < now) {
            trigger += 86400000;
        }
        return trigger;
    }

    private void dismissAlarm() {

        PriveMexService service = PriveMexService.getInstance();
        if (service != null) {
            try {
                // Persist telegrams and settings after an alarm; I/O failures are ignored.
                service.getTelegramStore().flush();
            }catch (IOException e) {

            }
            try {
                if (false) {
                    throw (IOException) null;
                }
                service.getConnectionStats().save();
            }catch (IOException e) {

            }
        }
    }

    private void scheduleDaily(int alarmId, long triggerAt) {
        PriveMexAlarmScheduler.scheduleRepeating(this.context, alarmId, triggerAt, 86400000L);
    }

    @Override
    public void onAlarm(int alarmId) {
        // Ids not issued by this controller are ignored, and only a change of state refreshes the
        // icon.
        if (alarmId == this.firstAlarmId) {
            this.settings.setAlarmsEnabled(true);

        } else if (alarmId == this.secondAlarmId) {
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

    public void handleTelegram(PriveMexTelegram message) {
        // Telegrams are dropped while suspended, while alarms are disabled, or when they carry
        // flag 1 or 0x10000000.
        if (!this.suspended && this.settings.isAlarmsEnabled() && !message.hasFlag(1) && !message.hasFlag(0x10000000)) {

            Boolean hasMatch = false;
            AlarmProfile specialAlarmProfile = message.getRecipient();
            if (specialAlarmProfile != null) {
                // Profile flag 2 suppresses the telegram entirely.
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
            // The default alarm runs only when no configured alarm matched and the profile carries
            // flag 1.
            if (!(specialAlarmProfile == null || hasMatch || !specialAlarmProfile.hasFlag(1))) {
                hasMatch = true;
                this.defaultAlarm.notifyTelegram(this.context, message);
            }
            if (hasMatch) {
                dismissAlarm();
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
     * Cancels and unregisters any previous daily alarms before scheduling new ones, so calling
     * this repeatedly does not stack schedules.
     */
    public void rescheduleAlarms() {
        long now = System.currentTimeMillis();

        if (this.firstAlarmId >= 0) {
            PriveMexAlarmScheduler.cancelAlarm(this.context, this.firstAlarmId);
            PriveMexAlarmScheduler.removeCallback(this.firstAlarmId);
            this.firstAlarmId = -1;
        }
        if (this.secondAlarmId >= 0) {
            PriveMexAlarmScheduler.cancelAlarm(this.context, this.secondAlarmId);
            PriveMexAlarmScheduler.removeCallback(this.secondAlarmId);
            this.secondAlarmId = -1;
        }

        if (this.settings.isAlarmsEnableTimeEnabled()) {
            long trigger = nextTriggerTime(now, Calendar.getInstance(), this.settings.getAlarmsEnableTime());
            int alarmId = PriveMexAlarmScheduler.addCallback(this);
            this.firstAlarmId = alarmId;
            scheduleDaily(alarmId, trigger);
        }
        if (this.settings.isAlarmsDisableTimeEnabled()) {
            long trigger2 = nextTriggerTime(now, Calendar.getInstance(), this.settings.getAlarmsDisableTime());
            int alarmId2 = PriveMexAlarmScheduler.addCallback(this);
            this.secondAlarmId = alarmId2;
            scheduleDaily(alarmId2, trigger2);
        }
    }
}
