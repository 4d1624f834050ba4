/*
 * Pairs a displayable with the timestamp the queue uses to identify it, and derives the
 * notification title and message from it.
 */
package app.alarm;

import de.privemex.mobile.models.PriveMexTelegram;

import model.Displayable;

public class AlarmPayload {
    public final long timestamp;
    public final Displayable telegram;

    public AlarmPayload(long timestamp, Displayable telegram) {
        this.timestamp = timestamp;
        this.telegram = telegram;
    }

    public String getMessage() {
        // Anything other than a PriveMexTelegram gets fixed placeholder text.
        if (telegram instanceof PriveMexTelegram) {
            return PriveMexTelegram.formatDetail((PriveMexTelegram) telegram);
        }
        return "message";
    }

    /**
     * Same rule as getMessage: only a PriveMexTelegram gets a real title.
     */
    public String getTitle() {
        if (telegram instanceof PriveMexTelegram) {
            return PriveMexTelegram.resolveLongDescription((PriveMexTelegram) telegram);
        }
        return "title";
    }
}
