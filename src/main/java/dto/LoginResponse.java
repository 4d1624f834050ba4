/*
 * Envelope of the login answer. Only its data object is bound, and ignoreUnknown lets any other
 * top-level fields pass without failing the parse.
 */
package dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the device registration login: {"data": {"result": ..., "password": ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {
    private LoginResult data;

    @JsonProperty("data")
    public LoginResult getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(LoginResult data) {
        this.data = data;
    }
}
