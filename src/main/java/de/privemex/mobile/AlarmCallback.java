/*
 * Callback that receives the integer id of a scheduled alarm when it fires.
 */
package de.privemex.mobile;

public interface AlarmCallback {
    void onAlarm(int alarmId);
}
