package de.privemex.mobile;

import model.AlarmInfo;

/**
 * Receives alarm events and the time an alarm has been scheduled for.
 */
public interface AlarmListener {
    void onAlarmEvent(int i, AlarmInfo alarmInfo);

    void onScheduled(int i, long j);
}
