package de.privemex.mobile;

/**
 * Figures of the current connection session, kept by TelegramClient and shown by the statistics
 * screen: characters received and sent, the time of connecting and of the last traffic, the host
 * and port, and the error lines of the latest connection attempts. Counts and times start at 0 and
 * the error lines and detail at an empty string, while host may be null.
 */
public class RecordBase {
    protected long rxBytes = 0;
    protected String connectErrors = "";
    protected String host;
    protected long txBytes = 0;
    protected int port;
    protected long connectedAt = 0;
    protected long lastActivity = 0;
    protected String detail = "";

    public String getConnectErrors() {
        return this.connectErrors;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public long getRxBytes() {
        return this.rxBytes;
    }

    public long getTxBytes() {
        return this.txBytes;
    }

}
