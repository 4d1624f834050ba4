/*
 * Holds a timestamp, a message and an integer value, and moves them in two ways. Jackson reads and
 * writes them as the JSON properties "timestamp", "message" and "value" under the root name
 * "response". Android passes them between components as a Parcelable, and the parcel write and
 * read steps use the same field order.
 */
package de.privemex.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import model.AlarmInfo;
import model.ResponseStatus;

@JsonRootName("response")
public class Response implements AlarmInfo, Parcelable {

    private long utcTimestamp;
    private String message;
    private int value;

    public Response(long utcTimestamp, String message, int value) {
        this.utcTimestamp = utcTimestamp;
        this.message = message;
        this.value = value;
    }

    /**
     * Stores only the numeric code from ResponseStatus.getValue(), so the status object itself is
     * not kept, and a null status throws a NullPointerException.
     */
    public Response(long utcTimestamp, String message, ResponseStatus value) {
        this.utcTimestamp = utcTimestamp;
        this.message = message;
        this.value = value.getValue();
    }

    /**
     * No-argument constructor so Jackson can create an instance and then fill it through the
     * annotated setters.
     */
    public Response() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (long, string, int).
     * Changing one order without the other misreads every later field.
     */
    private Response(Parcel in) {
        this.utcTimestamp = in.readLong();
        this.message = in.readString();
        this.value = in.readInt();
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    /**
     * The JSON key is "timestamp" while the field is utcTimestamp. The getter and the setter carry
     * the same key, so serialising and deserialising match.
     */
    @JsonProperty("timestamp")
    public long getUtcTimestamp() {
        return utcTimestamp;
    }

    @JsonProperty("value")
    public int getValue() {
        return value;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    @JsonProperty("timestamp")
    public void setUtcTimestamp(long utcTimestamp) {
        this.utcTimestamp = utcTimestamp;
    }

    @JsonProperty("value")
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.utcTimestamp);
        parcel.writeString(this.message);
        parcel.writeInt(this.value);
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };
}
