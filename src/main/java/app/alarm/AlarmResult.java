/*
 * Result of dismissing an alarm: the freed notification id and, when a pending payload moved into
 * that id, the payload to post under it; hasPayload is true exactly when payload is non-null.
 */
package app.alarm;

public class AlarmResult {
    public final int id;
    public final AlarmPayload payload;
    public final boolean hasPayload;

    public AlarmResult(int id, AlarmPayload payload) {
        this.id = id;
        this.payload = payload;
        this.hasPayload = payload != null;
    }

    public static AlarmResult withoutPayload(int id) {
        return new AlarmResult(id, null);
    }

    public static AlarmResult withPayload(int id, AlarmPayload payload) {
        return new AlarmResult(id, payload);
    }
}
