package dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of the device registration login: "ok" and the channel password, or an error text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResult {
    /**
     * Either field stays null when the server leaves it out; fields not declared here are ignored
     * by the annotation.
     */
    private String result;
    private String password;

    @JsonProperty("result")
    public String getResult() {
        return result;
    }

    @JsonProperty("result")
    public void setResult(String result) {
        this.result = result;
    }

    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }
}
