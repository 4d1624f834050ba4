/*
 * Result of AlarmQueue.enqueue: the notification id to post under, the payload to show, and
 * whether that id was taken from an active alarm whose notification must be cancelled first.
 */
package app.alarm;

public class AlarmSpec {

    public final int notificationId;
    public final AlarmPayload payload;
    public final boolean replacing;

    public AlarmSpec(int notificationId, AlarmPayload payload, boolean replacing) {
        this.notificationId = notificationId;
        this.payload = payload;
        this.replacing = replacing;
    }

    public static AlarmSpec createNew(int notificationId, AlarmPayload payload) {
        return new AlarmSpec(notificationId, payload, false);
    }

    public static AlarmSpec createReplacing(int notificationId, AlarmPayload payload) {
        return new AlarmSpec(notificationId, payload, true);
    }
}
