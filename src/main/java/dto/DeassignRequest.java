/*
 * Request body built with chained setters, each returning this. Jackson writes the three getters
 * under all-lower-case names.
 */
package dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of the push host's de-assign call.
 */
public class DeassignRequest {
    private String deviceToken;
    private String registerToken;
    private String serial;

    /**
     * The JSON name differs from the Java name only in case; the annotation fixes the lower-case
     * spelling that is sent.
     */
    @JsonProperty("devicetoken")
    public String getDeviceToken() {
        return deviceToken;
    }

    public DeassignRequest setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
        return this;
    }

    @JsonProperty("registertoken")
    public String getRegisterToken() {
        return registerToken;
    }

    public DeassignRequest setRegisterToken(String registerToken) {
        this.registerToken = registerToken;
        return this;
    }

    @JsonProperty("serial")
    public String getSerial() {
        return serial;
    }

    public DeassignRequest setSerial(String serial) {
        this.serial = serial;
        return this;
    }
}
