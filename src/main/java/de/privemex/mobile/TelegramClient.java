/*
 * Keeps a websocket subscription to one telegram channel alive on a background thread and turns
 * what arrives into numbered AlarmEvents for listeners. startChannel and stopChannel only store
 * the wanted channel in pendingChannel and signal waitLock. runLoop then closes any old socket,
 * checks the channel and the license, and tries each resolved address in turn. The AlarmListener
 * callbacks record the newest timestamps, and a disconnect signals waitLock so that runLoop
 * reconnects after the newest telegram seen. Each step is stored by setStatus and dispatched as
 * kind 1, 2, 3 or 11.
 */
package de.privemex.mobile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;

import errors.FatalException;
import crashreport.Log2;
import model.AlarmInfo;
import model.ConnectionInfo;
import app.support2.ArrayUtils;
import app.support2.ErrorMessages;
import app.support2.SslSocketFactories;
import app.support2.StringUtils;
import app.support2.TaggedValue;
import app.support2.WaitSignal;
import app.tls.DualTrustManager;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.StatusLine;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

/**
 * The constructor hands this object to the parser as its listener. onAlarmEvent and onScheduled
 * are the AlarmListener methods it implements.
 */
public class TelegramClient extends RecordBase implements Connectable, AlarmListener {
    /**
     * Set to 1 before each connect attempt, 2 in onConnected, 3 on each teardown or failure, and
     * 11 before a serial fetch. It starts at 3.
     */
    private int status;

    private ClientListener[] listeners;
    private PriveMexService service;
    private boolean running;
    private Thread loop;

    /**
     * pendingChannel is written by startChannel and stopChannel on the caller's thread and read by
     * runLoop. When it is a different reference from activeChannel, runLoop treats the pass as a
     * new request rather than a reconnect.
     */
    private ChannelState pendingChannel;
    private ChannelState activeChannel;
    /**
     * Resume markers for reconnects to the same channel, with -1 meaning unknown. startedAt comes
     * from onScheduled type 1, and lastTimestamp is the newest telegram timestamp seen.
     */
    private long startedAt;
    private long lastTimestamp;

    private SocketListener socketListener;
    private MessageParser parser;

    private ConnectionStats stats;

    /**
     * The single wake-up signal for runLoop and the serial retry waits. stop, wakeUp,
     * startChannel, stopChannel and onDisconnected signal it.
     */
    private final WaitSignal waitLock;

    /**
     * Connection timeout in milliseconds, handed to the WebSocketFactory.
     */
    private final int connectTimeout = 10000;

    /**
     * Snapshot of one channel request, taken by startChannel. since and num, both -1 by default,
     * choose what the server replays. connectWithFallback overwrites host, port and secure for
     * each address it tries. socket is null whenever no connection is open.
     */
    private class ChannelState {
        public String serverName;
        public String channelName;
        public PriveMexChannel.ChannelType channelType;
        public boolean secure;
        public String username;
        public String password;
        public PriveMexChannel.AuthType authType;
        public int timeout;
        public long since = -1;
        public int num = -1;
        public boolean replay = false;

        public String host;
        public int port;
        public long sinceMinusOne;

        public WebSocket socket;
    }

    private class SocketListener extends WebSocketAdapter {

        @Override
        public void onConnected(WebSocket websocket, Map headers) {
            Log2.log(Log2.DEBUG, "< verbunden");

            // The address reported comes from pendingChannel. With nothing pending, status 2 is
            // stored without host and port.
            ChannelState state = pendingChannel;
            connectedAt = new Date().getTime();
            lastActivity = new Date().getTime();

            if (state != null) {
                setStatus(2, state.host, state.port);
            } else {
                setStatus(2, null, 0);
            }
            // ConnectionManager turns this kind 2 event into its 4098 code.
            dispatch(new AlarmEvent(this, 2));
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            Log2.log(Log2.DEBUG, "< " + text);
            // text.length() counts UTF-16 chars, so these totals are characters rather than
            // encoded bytes.
            rxBytes += text.length();
            stats.addRxBytes(text.length());

            lastActivity = new Date().getTime();
            parser.parse(text);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            Log2.log(Log2.DEBUG, "< getrennt");
            // Status is left unchanged here. The signal wakes runLoop, whose next pass sees a
            // status other than 3, closes the socket, reports kind 3 and connects again.
            waitLock.signal();
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException socketError) {
            // Only logged; status and reconnect are handled through onDisconnected and runLoop.
            Log2.log(Log2.ERROR, "< Fehler: " + socketError.getMessage());
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            Log2.log(Log2.DEBUG, "< ping");
            // Pings refresh lastActivity just as text messages do, so a quiet but live connection
            // still shows activity.
            lastActivity = new Date().getTime();
            super.onPingFrame(websocket, frame);
        }

    }

    /**
     * A server name is always required. NETIO and WINDOW also need a channel name, MOBILEEVENT
     * does not, and any other type, null included, is rejected. buildUrl chooses its path by the
     * same rules.
     */
    private boolean isChannelValid(ChannelState channel) {
        if (channel == null)
            return false;

        if (StringUtils.isEmpty(channel.serverName))
            return false;

        if (channel.channelType == PriveMexChannel.ChannelType.MOBILEEVENT) {
            // ok
        } else if (channel.channelType == PriveMexChannel.ChannelType.NETIO) {
            if (StringUtils.isEmpty(channel.channelName))
                return false;
        } else if (channel.channelType == PriveMexChannel.ChannelType.WINDOW) {
            if (StringUtils.isEmpty(channel.channelName))
                return false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Reads the channel's settings once, so the loop works from this snapshot until the next
     * startChannel.
     */
    private void copyChannel(PriveMexChannel channel, ChannelState state) {
        state.serverName = channel.getServerData();
        state.channelName = channel.getName();
        state.channelType = channel.getType();
        state.username = channel.getUsername();
        state.password = channel.getPassword();
        state.authType = channel.getAuthType();
        state.secure = channel.isUseSsl();
        state.timeout = channel.getTimeout();
    }

    /**
     * Runs on the thread from start until stop; every pass tears down the old socket before
     * anything else, and wait carries a 30 s back-off into the next pass after recoverable errors.
     */
    private void runLoop() {
        int wait = 0;
        while (true) {
            awaitSignal(wait);
            wait = 0;

            // Skipped when a previous pass already ended in status 3, for example after an
            // IOException, so no duplicate kind-3 event is sent.
            if (status != 3) {
                closeConnection(activeChannel);
                setStatus(3, null, 0);
                dispatch(new AlarmEvent(this, 3));
            }

            // After stop the loop ends here, its socket closed; a start before this keeps it going.
            synchronized (this) {
                if (!running) {
                    loop = null;
                    return;
                }
            }

            // On a new request or the first pass, the markers are reset so the caller's since and
            // num are used as given. On a reconnect with lastTimestamp 1000, the request becomes
            // since=1001 with num 0. With no telegram but startedAt 500, it becomes since=501.
            // When neither is above 0, the original values stay.
            if (pendingChannel != activeChannel || activeChannel == null) {
                activeChannel = pendingChannel;
                startedAt = -1;
                lastTimestamp = -1;
            } else {
                // reconnecting to the same channel: continue after the newest known telegram
                if (lastTimestamp > 0) {
                    activeChannel.num = 0;
                    activeChannel.since = lastTimestamp + 1;
                } else if (startedAt > 0) {
                    activeChannel.num = 0;
                    activeChannel.since = startedAt + 1;
                }
            }


            // Reached after stopChannel, because activeChannel became null above. The error event
            // is sent, and the next pass starts with no back-off.
            if (activeChannel == null) {
                setStatus(3, null, 0);
                dispatch(new AlarmEvent(this, 3, "Keine Kanalinformationen hinterlegt"));
                continue;
            } else if (!isChannelValid(activeChannel)) {
                setStatus(3, null, 0);
                dispatch(new AlarmEvent(this, 3, "Keine gültigen Kanalinformationen hinterlegt"));
                continue;
            }

            // A serial fetch runs when no serial is registered or renewal is due. A failure ends
            // the pass only when the license cannot be used, that is, unregistered or expired;
            // otherwise connecting goes ahead with the current license. A FatalException retries
            // with no back-off, and other errors wait 30 s.
            LicenseManager notifier = service.getLicenseManager();

            if (!notifier.isRegistered() || notifier.needsRenewal()) {
                try {
                    fetchSerial(notifier);
                } catch (Exception e) {
                    if (!notifier.isRegistered() || notifier.isLicenseExpired()) {
                        setStatus(3, null, 0);
                        dispatch(new AlarmEvent(this, 3, ErrorMessages.getErrorMessage(e)));

                        if (e instanceof FatalException) {
                            continue;
                        }

                        wait = 30000;
                        continue;
                    }
                }
            }

            try {
                // Kind 1 goes out before each attempt. On success the pass ends with the socket
                // open, and the next pass begins by closing it, so the connection lasts while
                // awaitSignal holds the loop.
                setStatus(1, null, 0);
                dispatch(new AlarmEvent(this, 1));

                connectWithFallback(activeChannel);
            } catch (FatalException e) {
                String errorMessage = ErrorMessages.getErrorMessage(e);

                closeConnection(activeChannel);
                setStatus(3, null, 0);
                dispatch(new AlarmEvent(this, 3, errorMessage));
            } catch (IOException e) {
                String errorMessage = describeError(e);

                closeConnection(activeChannel);
                setStatus(3, null, 0);
                dispatch(new AlarmEvent(this, 3, "Fehler: " + errorMessage));
                wait = 30000;
            }
        }
    }

    /**
     * Host and port are stored in the inherited host and port fields, which connectWithFallback
     * reads when building its error lines.
     */
    private void setStatus(int newStatus, String host, int port) {
        this.status = newStatus;
        this.host = host;
        this.port = port;
    }

    /**
     * registerLicense must return 1; any other result throws FatalException at once and is not
     * retried. An IOException is retried until all attempts are used: with 3 attempts and 15000
     * ms, the first two failures each wait 15 s and the third is rethrown. When running is false
     * the loop ends and the method returns normally, so runLoop goes on to its connect step.
     */
    private void fetchSerialWithRetry(LicenseManager notifier, int attempts, long delay) throws IOException, NoSuchAlgorithmException, FatalException {
        int attempt = 0;
        while (running) {
            try {
                if (notifier.registerLicense() != 1) {
                    throw new FatalException("Konnte Seriennummer nicht abholen.");
                }

                break;
            } catch (IOException e) {
                if (attempt + 1 >= attempts)
                    throw e;

                awaitSignal(delay);
                attempt++;
            }
        }
    }

    private void fetchSerial(LicenseManager notifier) throws IOException, NoSuchAlgorithmException, FatalException {
        setStatus(11, null, 0);
        dispatch(new AlarmEvent(this, 11));

        // Status 11 is reported first, then up to three tries are made, 15 s apart.
        fetchSerialWithRetry(notifier, 3, 15000);
    }

    private void connect(ChannelState channel) throws IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException, WebSocketException {
        String relativeUrl = buildUrl(channel);

        DualTrustManager trustManager = new DualTrustManager(service.getKeyStore());
        // The socket read timeout is the channel timeout plus 30000, so a channel timeout of 60000
        // gives 90000.
        WebSocketFactory factory = new WebSocketFactory()
                .setConnectionTimeout(connectTimeout)
                .setServerName(channel.host)
                .setSSLSocketFactory(SslSocketFactories.createSocketFactory(5000, trustManager))
                .setVerifyHostname(false)
                .setSocketTimeout(channel.timeout + 30000);

        channel.socket = factory.createSocket(relativeUrl);

        channel.socket.addHeader("User-Agent", "PriveMex Mobile/" + AppInfo.versionName + " (Android)");

        // SERIAL sends a device marker plus the stored serial as the user name, with the channel
        // password, and adds the device serial header when one is known. Other auth types send no
        // credentials.
        if (channel.authType == PriveMexChannel.AuthType.USERNAME) {
            channel.socket.setUserInfo(channel.username, channel.password);
        } else if (channel.authType == PriveMexChannel.AuthType.SERIAL) {
            channel.socket.setUserInfo("~DEVICE~" + AppSettings.getInstance(service).getSerial(), channel.password);

            if (!StringUtils.isEmpty(AppInfo.deviceSerial)) {
                channel.socket.addHeader("phone_number", AppInfo.deviceSerial);
            }
        }

        // Added before connect so that onConnected from this socket is delivered.
        channel.socket.addListener(socketListener);

        try {
            Log2.log(Log2.DEBUG, "> verbinde zu " + relativeUrl);
            channel.socket.connect();
        } catch (Exception ex) {
            // The partial socket is closed and cleared, and errors from closing are swallowed. The
            // original exception is then rethrown, so connectWithFallback sees the real cause.
            try {
                closeConnection(channel);
            } catch (Exception ignored) {
            }

            throw ex;
        }
    }

    /**
     * Tries the resolved addresses in order and stops at the first that connects. Each failure
     * adds a line to connectErrors. Only the last address's failure is thrown, with a
     * WebSocketException wrapped in an IOException, and connectErrors is cleared first. Example:
     * with two addresses, where the first is refused and the second connects, one line is written
     * and then cleared. Setup errors, buildUrl's IllegalArgumentException included, become
     * FatalException. With no addresses, nothing is tried and the method returns without a socket.
     */
    private void connectWithFallback(ChannelState channel) throws IOException, FatalException {
        try {
            TaggedValue[] addresses = PriveMexChannel.resolveAddresses(channel.serverName, channel.secure);

            for (int i = 0; i < addresses.length; i++) {
                try {
                    channel.host = addresses[i].host;
                    channel.port = addresses[i].port;
                    // secure is overwritten for each address, so the next resolveAddresses call
                    // for this ChannelState receives the value of the last address tried.
                    channel.secure = addresses[i].secure;
                    connect(channel);
                    break;
                } catch (IOException e) {
                    connectErrors += (host + ":" + port + " Fehler: " + ErrorMessages.getErrorMessage(e) + "\n");

                    if (i == addresses.length - 1) {
                        connectErrors = "";
                        throw e;
                    }
                } catch (WebSocketException e) {
                    connectErrors = (host + ":" + port + " Fehler: " + ErrorMessages.getErrorMessage(e) + "\n");

                    if (i == addresses.length - 1) {
                        connectErrors = "";
                        throw new IOException(e);
                    }

                }
            }

            connectErrors = "";
        } catch (IllegalArgumentException e) {
            throw new FatalException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new FatalException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new FatalException(e.getMessage());
        } catch (KeyManagementException e) {
            throw new FatalException(e.getMessage());
        }
    }

    /**
     * Builds the full URL: the scheme comes from secure and the path from the channel type, with
     * the name URL-encoded, so a NETIO name a b gives /telegramio/a+b/index.js. Then timeout is
     * added when above 0, then since, or num only when since is not above 0; for example, since -1
     * with num 50 appends &num=50.
     */
    private String buildUrl(ChannelState channel) {
        String baseUrl = (channel.secure ? "wss://" : "ws://") + channel.host + ":" + channel.port;
        String relativeUrl;

        try {
            if (channel.channelType == PriveMexChannel.ChannelType.MOBILEEVENT) {
                relativeUrl = baseUrl + "/mobile" +
                        "/index.js?descriptions=short" +
                        "&repeatitions=false" +
                        "&loop=true";
            } else if (channel.channelType == PriveMexChannel.ChannelType.NETIO && !StringUtils.isEmpty(channel.channelName)) {
                relativeUrl = baseUrl + "/telegramio" +
                        "/" + URLEncoder.encode(channel.channelName, "utf-8") +
                        "/index.js?descriptions=short" +
                        "&repeatitions=false" +
                        "&loop=true";
            } else if (channel.channelType == PriveMexChannel.ChannelType.WINDOW && !StringUtils.isEmpty(channel.channelName)) {
                relativeUrl = baseUrl + "/telegramwindows" +
                        "/" + URLEncoder.encode(channel.channelName, "utf-8") +
                        "/data.js?descriptions=short" +
                        "&repeatitions=false" +
                        "&loop=true";
            } else {
                throw new IllegalArgumentException("channeltype invalid or channelname empty");
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("channelname invalid");
        }

        if (channel.timeout > 0) {
            relativeUrl += "&timeout=" + channel.timeout;
        }

        if (channel.since > 0) {
            relativeUrl += "&since=" + channel.since;
        } else if (channel.num > 0) {
            relativeUrl += "&num=" + channel.num;
        }

        return relativeUrl;
    }

    /**
     * Needs a non-null channel. The listener is removed before disconnecting, so the close done
     * here does not reach onDisconnected and signal another pass.
     */
    private void closeConnection(ChannelState channel) {
        if (channel.socket != null) {
            channel.socket.removeListener(socketListener);
            channel.socket.disconnect();
            channel.socket = null;
        }
    }

    private String describeError(IOException e) {
        String message = ErrorMessages.getErrorMessage(e);

        Throwable cause = e.getCause();
        // The cause is checked because connectWithFallback wraps a WebSocketException in an
        // IOException. Handshake statuses 401, 403 and 404 get fixed messages, and anything else
        // keeps the generic text.
        if (cause instanceof OpeningHandshakeException) {
            StatusLine response = ((OpeningHandshakeException) cause).getStatusLine();
            if (response != null) {
                int status = response.getStatusCode();

                switch (status) {
                    case 401:
                        message = "Benutzername/Passwort nicht korrekt";
                        break;
                    case 403:
                        message = "Zugriff nicht erlaubt";
                        break;
                    case 404:
                        message = "Kanal nicht gefunden";
                        break;
                }
            }
        }

        return message;
    }


    /**
     * Runs each listener synchronously on the thread that raised the event, either the loop thread
     * or the socket library's callback thread.
     */
    protected void dispatch(AlarmEvent event) {
        for (ClientListener obj : listeners) {
            obj.onEvent(event);
        }
    }


    /**
     * Cuts short any current wait, such as the 30 s back-off. While connected, the woken pass
     * closes the socket and connects again.
     */
    public void wakeUp() {
        waitLock.signal();
    }

    public void removeListener(ClientListener obj) {
        listeners = ArrayUtils.remove(listeners, obj);
    }


    public void sendText(String text) {
        // activeChannel is read once into a local. Without an open socket, the text is dropped
        // silently.
        ChannelState channel = activeChannel;
        if (channel != null && channel.socket != null) {
            txBytes += text.length();
            stats.addTxBytes(text.length());

            channel.socket.sendText(text);
            Log2.log(Log2.DEBUG, "> " + text);
        }
    }

    public void sendTelegram(AlarmInfo telegram) throws IOException {
        if (telegram == null)
            return;

        ObjectMapper mapper = new ObjectMapper();
        // WRAP_ROOT_VALUE nests the JSON under the root name of the telegram's type. A
        // serialization error becomes an IOException without its cause.
        mapper.enable(SerializationFeature.WRAP_ROOT_VALUE);
        try {
            String json = mapper.writeValueAsString(telegram);

            this.sendText(json);
            Log2.log(Log2.DEBUG, "> " + json);

        } catch (JsonProcessingException e) {
            throw new IOException();
        }
    }


    /**
     * The flag is set after the thread starts, and the synchronized method stops a second thread
     * from starting: a loop that stop has not ended yet goes on. stop clears the flag, which ends
     * serial retries, and wakes runLoop so that it ends.
     */
    public synchronized void start() {
        if (!running && (loop == null || !loop.isAlive())) {
            loop = new Thread(new Runnable() {
                public void run() {
                    try {
                        runLoop();
                    } catch (Exception e) {
                        Log2.log(Log2.ERROR, "# Thread-Fehler: " + e.getMessage());
                        throw e;
                    }
                }
            });
            loop.start();
        }
        running = true;
    }

    public synchronized void stop() {
        // Repeated calls do nothing; only the first one clears running and signals.
        if (running) {
            running = false;
            waitLock.signal();
        }
    }

    /**
     * An interrupt ends the wait early and yields false instead of throwing.
     */
    protected boolean awaitSignal(long timeout) {
        try {
            return waitLock.await(timeout);
        } catch (InterruptedException e) {
            return false;
        }
    }

    @Override
    public void onScheduled(int type, long timestamp) {
        // Type 1 records startedAt, which is the resume point when no telegram has been seen. It
        // raises the stored telegram timestamp only upward and reports kind 105. Other types are
        // ignored.
        if (type == 1) {
            startedAt = timestamp;
            if (stats.getTelegramTimestamp() < timestamp) {
                stats.setTelegramTimestamp(timestamp);
            }
            dispatch(new AlarmEvent(this, 105));
        }

    }

    @Override
    public void onAlarmEvent(int type, AlarmInfo alarm) {
        AlarmEvent event;

        // Maps parser types to event kinds: 0 to 100, 4 to 106, 2 to 103, 3 to 104 and 6 to 107.
        // Other types are dropped.
        if (type == 0) {
            PriveMexTelegram telegram = (PriveMexTelegram) alarm;

            long timestamp = telegram.getTimestamp();
            if (stats.getTelegramTimestamp() < timestamp) {
                stats.setTelegramTimestamp(timestamp);
            }

            if (timestamp > lastTimestamp) {
                lastTimestamp = timestamp;
            }

            // Older telegrams still update the timestamps but are not dispatched: with since 1001,
            // a telegram at 1000 only raises the stats. A since of -1 lets through any telegram
            // with a non-negative timestamp.
            if (timestamp < activeChannel.since) {
                return;
            }

            event = new AlarmEvent(this, 100, telegram);
        } else if (type == 4) {
            event = new AlarmEvent(this, 106, alarm);
        } else if (type == 2) {
            event = new AlarmEvent(this, 103, alarm);
        } else if (type == 3) {
            event = new AlarmEvent(this, 104, alarm);
        } else if (type == 6) {
            event = new AlarmEvent(this, 107, alarm);
        } else {
            return;
        }

        dispatch(event);
    }

    public void addListener(ClientListener listener) {
        listeners = ArrayUtils.append(listeners, listener);
    }

    /**
     * Runs on the caller's thread, and start must have been called for anything to happen. A new
     * ChannelState each time gives runLoop a new reference, so it resets its resume markers even
     * for the same channel. The signal makes runLoop act on the request at once.
     */
    public void startChannel(PriveMexChannel channel, boolean replay, long since, int num) {
        ChannelState state = new ChannelState();
        copyChannel(channel, state);
        state.replay = replay;
        state.since = since;
        state.num = num;
        detail = "";
        lastActivity = 0;
        startedAt = 0;

        if (since > 0) {
            state.sinceMinusOne = since - 1;
        } else {
            state.sinceMinusOne = 0;
        }

        pendingChannel = state;
        waitLock.signal();

    }

    /**
     * With nothing pending, the next pass closes the socket, sets activeChannel to null and
     * reports a kind-3 error event.
     */
    public void stopChannel() {
        pendingChannel = null;
        waitLock.signal();
    }


    /**
     * Returns null until a pass picks up a channel, and after stopChannel has been handled. Host
     * and port are those of the last address tried.
     */
    public ConnectionInfo getConnectionInfo() {
        ChannelState channel = activeChannel;
        if (channel == null)
            return null;

        return new ConnectionInfo(channel.host, channel.port, channel.secure, channel.authType, channel.username, channel.password);
    }

    public int getStatusCode() {
        return status;
    }

    /**
     * Both arguments are required, and the parser's listener is registered last.
     */
    public TelegramClient(PriveMexService service, ConnectionStats stats) {
        status = 3;
        parser = new MessageParser();
        listeners = new ClientListener[0];
        running = false;
        pendingChannel = null;
        activeChannel = null;
        socketListener = new SocketListener();
        waitLock = new WaitSignal(false);
        startedAt = -1;
        lastTimestamp = -1;

        if (service == null || stats == null) throw new IllegalArgumentException("arguments may not be null");

        this.service = service;
        this.stats = stats;

        parser.setListener(this);
    }
}
