/*
 * Listener for alarm events, given by type, and for scheduled times, given as timestamps.
 */
package de.privemex.mobile;

import model.AlarmInfo;

public interface AlarmListener {
    void onAlarmEvent(int type, AlarmInfo alarm);

    void onScheduled(int type, long timestamp);
}
