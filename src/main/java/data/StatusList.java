package data;

import com.fasterxml.jackson.annotation.JsonCreator;

import model.AlarmInfo;
import model.ResponseStatus;

/**
 * The response settings: the statuses the user can answer an alarm with, sent as a JSON array.
 */
public class StatusList implements AlarmInfo {

    private final ResponseStatus[] statuses;

    /**
     * Delegating mode binds the whole JSON array to this constructor, with no wrapping object.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public StatusList(ResponseStatus[] statuses) {
        this.statuses = statuses;
    }

    public ResponseStatus[] getStatuses() {
        return statuses;
    }
}
