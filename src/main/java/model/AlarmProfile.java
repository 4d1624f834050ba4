/*
 * Alarm event as the server sends it, bound by Jackson through the annotated accessors. The
 * telegram or weather-warning field carries the payload, and flags holds bit options that can be
 * tested one by one.
 */
package model;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.models.PriveMexWeatherWarning;

import java.io.Serializable;

/**
 * The server's alarm event: the profile that received a telegram or a weather warning, with its
 * flags and ringtone.
 */
public class AlarmProfile implements AlarmInfo, Serializable {

    private int flags;
    private String ringtone;
    private String speech;
    private PriveMexTelegram telegram;
    private PriveMexWeatherWarning weatherWarning;

    @JsonProperty("flags")
    public int getFlags() {
        return flags;
    }

    @JsonProperty("flags")
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * True only when every bit of flag is set. With flags 6 (binary 110), hasFlag(2) and
     * hasFlag(6) are true, but hasFlag(3) is false because 6 & 3 is 2.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Adds bits without clearing any others; setFlags replaces the whole value.
     */
    public void setFlag(int flag) {
        flags |= flag;
    }

    @JsonProperty("ringtone")
    public String getRingtone() {
        return ringtone;
    }

    @JsonProperty("ringtone")
    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    @JsonProperty("speech")
    public String getSpeech() {
        return speech;
    }

    @JsonProperty("speech")
    public void setSpeech(String speech) {
        this.speech = speech;
    }

    @JsonProperty("telegram")
    public PriveMexTelegram getTelegram() {
        return telegram;
    }

    @JsonProperty("telegram")
    public void setTelegram(PriveMexTelegram telegram) {
        this.telegram = telegram;
    }

    /**
     * On the wire the name is weatherwarning, all in lower case.
     */
    @JsonProperty("weatherwarning")
    public PriveMexWeatherWarning getWeatherWarning() {
        return weatherWarning;
    }

    @JsonProperty("weatherwarning")
    public void setWeatherWarning(PriveMexWeatherWarning weatherWarning) {
        this.weatherWarning = weatherWarning;
    }
}
