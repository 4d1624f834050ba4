/*
 * Event that carries a kind code plus either an alarm, a message, or neither. Each constructor
 * sets at most one payload and leaves the other null, so the getter for the unset payload returns
 * null.
 */
package de.privemex.mobile;

import java.util.EventObject;

import model.AlarmInfo;

public class AlarmEvent extends EventObject {
    private AlarmInfo alarm;
    private String message;
    private int kind;


    public AlarmInfo getAlarm() {
        return this.alarm;
    }

    public String getMessage() {
        return this.message;
    }

    public int getKind() {
        return kind;
    }

    public AlarmEvent(Object source, int kind) {
        super(source);
        this.kind = kind;
        this.message = null;
        this.alarm = null;
    }

    public AlarmEvent(Object source, int kind, String message) {
        super(source);
        this.kind = kind;
        this.message = message;
        this.alarm = null;

    }

    public AlarmEvent(Object source, int kind, AlarmInfo alarm) {
        super(source);
        this.kind = kind;
        this.alarm = alarm;
        this.message = null;
    }
}
