/*
 * Wraps a TelegramClient and turns its event kinds 1, 2 and 3 into state codes 4097, 4098 and
 * 4099, which it dispatches to this class's own listeners. The constructor registers an internal
 * listener on the client, and connect, disconnect, pause and resume drive the client through
 * startChannel, stopChannel and wakeUp. Once kind 2 has been seen, a later kind 3 is held back for
 * retryDelayMs by a Timer, and kind 1 stays silent during that time, so a reconnect within the
 * delay is not reported as a drop. The client's events of any other kind are ignored.
 */
package de.privemex.mobile;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.support2.ArrayUtils;

public class ConnectionManager {
    private TelegramClient client;

    private final Lock lock;
    private ClientListener[] listeners;
    private Timer timer;

    /**
     * Last client kind seen, from 1 to 3. The delayed task reads it to decide what to report. It
     * starts at 3, paired with code 4099.
     */
    private int state;
    private int stateCode;

    private ClientListener listener = new ClientListener() {
        @Override
        public void onEvent(AlarmEvent event) {
            switch (event.getKind()) {
                case 1:

                    state = 1;

                    // While a drop is waiting out its delay, connecting attempts are not reported.
                    if (reconnectPending) {
                        break;
                    }

                    setStateCode(4097);
                    dispatch(new AlarmEvent(this, 4097));
                    break;

                case 2:
                    cancelTimer();
                    reconnectPending = true;
                    state = 2;

                    // The code is already 4098, as after a quick reconnect, so no duplicate event
                    // is sent.
                    if (getStateCode() == 4098)
                        break;

                    setStateCode(4098);
                    dispatch(new AlarmEvent(this, 4098));
                    break;

                case 3:
                    state = 3;

                    // Example: after a connection, kind 3 schedules the task 30 s out. If kind 2
                    // follows within that time, the timer is cancelled and nothing is reported.
                    if (reconnectPending) {
                        if (timer == null) {
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // At fire time, state 3 reports 4099 with the message of
                                        // the event that scheduled the task. State 1 reports 4099
                                        // and then 4097. State 2 reports nothing.
                                        switch (state) {
                                            case 3:
                                                setStateCode(4099);
                                                dispatch(new AlarmEvent(this, 4099, event.getMessage()));
                                                break;
                                            case 1:
                                                setStateCode(4099);
                                                dispatch(new AlarmEvent(this, 4099, event.getMessage()));

                                                setStateCode(4097);
                                                dispatch(new AlarmEvent(this, 4097));
                                                break;
                                        }
                                    } finally {
                                        reconnectPending = false;
                                    }
                                }
                            }, retryDelayMs);
                        }
                        break;
                    }

                    setStateCode(4099);
                    dispatch(new AlarmEvent(this, 4099, event.getMessage()));
                    break;

                default:
                    break;
            }
        }
    };

    private boolean active;
    private long retryDelayMs;
    private boolean reconnectPending;


    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    private void setStateCode(int code) {
        this.stateCode = code;
    }

    public void addListener(ClientListener obj) {
        listeners = ArrayUtils.append(listeners, obj);
    }


    /**
     * Does nothing for a null or disabled channel. It clears reconnectPending so the first drop is
     * reported at once, and it requests no replay.
     */
    public synchronized void connect(PriveMexChannel channel, long since, int num) {
        if (channel != null && channel.isEnabled()) {
            active = true;
            reconnectPending = false;

            client.startChannel(channel, false, since, num);
        }
    }


    /**
     * The timer is cancelled before stopping, so a scheduled delayed 4099 is discarded.
     */
    public synchronized void disconnect() {
        active = false;
        reconnectPending = false;
        cancelTimer();

        client.stopChannel();
    }

    public int getStateCode() {
        return stateCode;
    }

    public TelegramClient getClient() {
        return client;
    }

    /**
     * Listeners run synchronously, on the timer thread or on whichever thread the client
     * dispatched on.
     */
    protected void dispatch(AlarmEvent event) {
        for (ClientListener obj : listeners) {
            obj.onEvent(event);
        }
    }


    /**
     * Wakes the client loop. While the client is connected, this makes it reconnect.
     */
    public synchronized void resume() {
        active = true;

        client.wakeUp();
    }


    public synchronized void pause() {
        active = true;
        reconnectPending = false;
        cancelTimer();

        client.wakeUp();
    }


    public void removeListener(ClientListener listener) {
        listeners = ArrayUtils.remove(listeners, listener);
    }


    /**
     * Rejects a null client, then registers the internal listener so the codes follow the client
     * from then on.
     */
    public ConnectionManager(TelegramClient client)
    {
        this.listeners = new ClientListener[0];
        this.retryDelayMs = 30000;
        this.client = null;
        this.lock = new ReentrantLock();
        this.stateCode = 4099;
        this.state = 3;
        this.active = false;
        this.reconnectPending = false;

        if (client == null)
            throw new IllegalArgumentException();

        this.client = client;
        this.client.addListener(listener);
    }
}
