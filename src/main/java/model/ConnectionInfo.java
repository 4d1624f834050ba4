/*
 * Holder of host, port, the secure choice, the auth type and the credentials of a connection.
 * Every field is final and set once in the constructor, with getters only, so describing changed
 * settings takes a new instance.
 */
package model;

import de.privemex.mobile.PriveMexChannel;

/**
 * Address and credentials of the channel the client is connected to.
 */
public class ConnectionInfo {
    private final String host;
    private final int port;
    private final boolean secure;
    private final PriveMexChannel.AuthType authType;
    private final String username;
    private final String password;

    public ConnectionInfo(String host, int port, boolean secure, PriveMexChannel.AuthType authType, String username, String password) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.authType = authType;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public PriveMexChannel.AuthType getAuthType() {
        return authType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
