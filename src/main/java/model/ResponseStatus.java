package model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One answer the user can give to an alarm, as the server's response settings list it.
 */
public class ResponseStatus {

    public enum StatusType { Unknown, Available, NotAvailable, Delayed }

    private int value;
    private String description;
    private int color;
    /**
     * Stays Unknown when the JSON carries no type field.
     */
    private StatusType type = StatusType.Unknown;

    @JsonProperty("value")
    public int getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(int value) {
        this.value = value;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    /** The button colour as ARGB. */
    @JsonProperty("color")
    public int getColor() {
        return color;
    }

    @JsonProperty("color")
    public void setColor(int color) {
        this.color = color;
    }

    public StatusType getType() {
        return type;
    }

    /** The wire carries the type as its number: 1 available, 2 not available, 3 delayed. */
    @JsonProperty("type")
    public void setType(int type) {
        StatusType[] types = StatusType.values();
        // Index 0 is Unknown and is never taken from the wire. 0, negative numbers and numbers
        // past the last constant all give Unknown: 2 gives NotAvailable, 4 gives Unknown.
        // Reordering the enum constants changes this mapping.
        this.type = (type > 0 && type < types.length) ? types[type] : StatusType.Unknown;
    }
}
