/*
 * Assigns notification ids to alarm payloads. It keeps an active list of id and payload pairs and
 * a deque of pending payloads waiting for a free id. enqueue puts a new alarm at the front of the
 * active list under the lowest unused id from firstId upward. dismiss frees an id and hands it
 * straight to the oldest pending payload, if there is one. Timestamps identify payloads for
 * duplicate checks across both collections.
 */
package app.alarm;

import java.util.Deque;
import java.util.LinkedList;

import app.support2.ArrayUtils;

public class AlarmQueue {

    private final LinkedList<ActiveAlarm> activeAlarms = new LinkedList<>();
    private final Deque<AlarmPayload> pendingPayloads = new LinkedList<>();

    /**
     * Lowest id handed out; allocateId counts upward from here.
     */
    private int firstId;

    public AlarmQueue(int firstId) {
        this.firstId = firstId;
    }

    // Never full: every new alarm gets its own id instead of replacing an active one
    private boolean isFull() {
        return false;
    }

    private AlarmPayload findPendingByTimestamp(long timestamp) {
        for (AlarmPayload payload : pendingPayloads) {
            if (payload.timestamp == timestamp) {
                return payload;
            }
        }
        return null;
    }

    private ActiveAlarm findActiveById(int id) {
        for (ActiveAlarm alarm : activeAlarms) {
            if (alarm.id == id) {
                return alarm;
            }
        }
        return null;
    }

    private ActiveAlarm findActiveByTimestamp(long timestamp) {
        for (ActiveAlarm alarm : activeAlarms) {
            if (alarm.payload.timestamp == timestamp) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Removes the dismissed alarm. If a payload is pending, it takes the freed id at the end of
     * the active list: dismissing 102 with one pending payload returns 102 with that payload and
     * leaves 102 active.
     */
    private AlarmResult promoteNext(ActiveAlarm activeAlarm) {
        if (activeAlarm == null) {
            return null;
        }

        activeAlarms.remove(activeAlarm);

        if (pendingPayloads.isEmpty()) {
            return AlarmResult.withoutPayload(activeAlarm.id);
        } else {
            AlarmPayload next = pendingPayloads.removeFirst();
            ActiveAlarm newActive = new ActiveAlarm(activeAlarm.id, next);
            activeAlarms.addLast(newActive);
            return AlarmResult.withPayload(activeAlarm.id, next);
        }
    }

    public AlarmSpec enqueue(AlarmPayload payload) {
        int id;
        boolean replacing = false;
        if (isFull()) {
            // Evicts the oldest active alarm, pushes its payload to the front of the pending deque
            // and gives its id to the new payload.
            ActiveAlarm removed = activeAlarms.removeLast();
            pendingPayloads.addFirst(removed.payload);
            id = removed.id;
            replacing = true;
        } else {
            id = allocateId();
        }

        activeAlarms.addFirst(new ActiveAlarm(id, payload));

        if (replacing) {
            return AlarmSpec.createReplacing(id, payload);
        } else {
            return AlarmSpec.createNew(id, payload);
        }
    }

    public void clearActive() {
        activeAlarms.clear();
    }

    public void clearPending() {
        pendingPayloads.clear();
    }

    public boolean containsTimestamp(long timestamp) {
        if (findActiveByTimestamp(timestamp) != null) {
            return true;
        }

        if (findPendingByTimestamp(timestamp) != null) {
            return true;
        }

        return false;
    }

    public int[] getActiveIds() {
        int[] ids = new int[activeAlarms.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = activeAlarms.get(i).id;
        }
        return ids;
    }

    /**
     * Linear search for the lowest free id: with 101 and 103 active it returns 102, and with none
     * active it returns firstId, 101 in AlarmNotifications.
     */
    public int allocateId() {
        int[] used = getActiveIds();
        int id = firstId;
        while (ArrayUtils.contains(used, id)) {
            id++;
        }
        return id;
    }

    public int size() {
        return activeAlarms.size();
    }

    public AlarmResult dismiss(int id) {

        ActiveAlarm activeAlarm = findActiveById(id);

        if (activeAlarm == null) {
            return null;
        }

        return promoteNext(activeAlarm);
    }

    private class ActiveAlarm {
        public final int id;
        public final AlarmPayload payload;

        public ActiveAlarm(int id, AlarmPayload payload) {
            this.id = id;
            this.payload = payload;
        }
    }
}
