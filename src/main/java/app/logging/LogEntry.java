/*
 * Collects the fields of one log upload. Each setter returns the same entry so that calls can be
 * chained, and the @JsonProperty names fix the JSON keys whatever the fields are called.
 */
package app.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * One uploaded log, sent as JSON.
 */
public class LogEntry {
    /**
     * With no getters, these annotations on the private fields are what let Jackson find and write
     * them. Unless the mapper is configured otherwise, Jackson writes a Date as epoch
     * milliseconds.
     */
    @JsonProperty("date")
    private Date date;
    @JsonProperty("sender")
    private String sender;
    @JsonProperty("appversion")
    private String appVersion;
    @JsonProperty("devicemodel")
    private String deviceModel;
    @JsonProperty("androidversion")
    private String androidVersion;
    /**
     * No range check; it stays 0 when setLevel is never called.
     */
    @JsonProperty("level")
    private int level;
    @JsonProperty("log")
    private String log;

    public LogEntry setDate(Date date) {
        this.date = date;
        return this;
    }

    public LogEntry setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public LogEntry setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public LogEntry setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public LogEntry setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
        return this;
    }

    public LogEntry setLevel(int level) {
        this.level = level;
        return this;
    }

    public LogEntry setLog(String log) {
        this.log = log;
        return this;
    }
}
