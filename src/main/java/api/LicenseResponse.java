package api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of the licence server: a serial once registered, else a token (or none, when the token
 * comes by push).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseResponse {
    /**
     * Fields beyond these two are ignored instead of failing the parse; either may be null.
     */
    private String serial;
    private String token;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
