package de.privemex.mobile;

import de.privemex.mobile.models.Response;
import de.privemex.mobile.service.PriveMexService;

import java.io.IOException;

import app.support2.ArrayUtils;

import model.ResponseStatus;
import data.StatusList;

/**
 * Keeps the latest status report and response received through the telegram client
 * and notifies the registered status listeners about changes.
 */
public class StatusTracker {

    public static interface StatusListener  {
        void onStatusChanged(StatusTracker tracker, int statusCode);
    }

    private StatusListener[] listeners;

    // kind of the last relevant client event
    private int state;
    private Response response;
    private StatusList statusReport;
    private TelegramClient client;

    private boolean retryPending;

    /**
     * Blocks construction without a service and client; create() also subscribes to the client.
     */
    public StatusTracker() throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    protected StatusTracker(PriveMexService service, TelegramClient client)  {

        listeners = new StatusListener[] { };
        state = -1;
        retryPending = false;

        if (service == null || client == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        this.client = client;
    }

    public static StatusTracker create(PriveMexService service, TelegramClient client) {
        StatusTracker tracker = new StatusTracker(service, client);
        tracker.subscribe();
        return tracker;
    }

    /**
     * adds a listener for changes of the service status
     * @param listener the listener to add
     */
    public void addListener(StatusListener listener) {
        listeners = ArrayUtils.append(listeners, listener);
    }

    public void release() {
    }

    public Response getResponse() {
        return response;
    }

    public StatusList getStatusReport() {
        return statusReport;
    }

    /**
     * finds a status code in the report
     * @param statusCode the code to find
     * @return the status with this code, or null if the code is unknown
     */
    public ResponseStatus findStatus(int statusCode) {

        StatusList status = this.statusReport;
        if (status != null) {
            ResponseStatus[] stats = status.getStatuses();
            if (stats != null) {

                for (ResponseStatus a : stats) {
                    if (a.getValue() == statusCode) {
                        return a;
                    }
                }
            }
        }

        return null;
    }

    protected void notifyListeners(int statusCode) {
        for (StatusListener listener : listeners) {
            listener.onStatusChanged(this, statusCode);
        }
    }

    /**
     * removes an existing status listener
     * @param listener the listener to remove
     */
    public void removeListener(StatusListener listener) {
        listeners = ArrayUtils.remove(listeners, listener);
    }

    protected void retrySave() {
        if (retryPending) {
            // Retries with the most recent response, which may be newer than the one that failed.
            saveResponse(response);
        }
    }

    protected void saveResponse(Response response) {
        // The response is kept in memory even if storing fails, so the retry has something to
        // save.
        this.response = response;
        try {
            client.sendTelegram(response);
            retryPending = false;
        } catch (IOException ie) {
            // Retried on the next kind-105 event from the client.
            retryPending = true;
        }
    }

    public void updateResponse(Response response) {
        if (response == null) {
            throw new IllegalArgumentException("argument may not be null");
        }
        // Listeners are notified before storing, so they see the response even when sending it
        // through the client fails.
        publishResponse(response);
        saveResponse(response);
    }

    public void setStatusReport(StatusList statusReport) {
        this.statusReport = statusReport;
        notifyListeners(103);
    }

    protected void subscribe() {

        client.addListener(new ClientListener() {

            @Override
            public void onEvent(AlarmEvent event) {
                switch (event.getKind()) {

                    case 2:
                    case 3: {
                        state = event.getKind();
                        break;
                    }

                    case 103: {
                        StatusTracker.this.setStatusReport((StatusList) event.getAlarm());
                        state = 103;
                        break;
                    }

                    case 104: {
                        Response current = StatusTracker.this.response;
                        Response newResp = (Response) event.getAlarm();
                        // don't display older messages
                        if (current == null || !(newResp.getUtcTimestamp() <= current.getUtcTimestamp())) {
                            StatusTracker.this.publishResponse((Response) event.getAlarm());
                        }
                        break;
                    }


                    case 105: {
                        // drop the status report unless one was received, then retry a pending save
                        if (state != 103) {
                            StatusTracker.this.setStatusReport(null);
                        }
                        state = 105;
                        StatusTracker.this.retrySave();
                        break;
                    }

                    default:
                        break;

                }

            }

        });
    }

    protected void publishResponse(Response response) {
        this.response = response;
        notifyListeners(104);
    }
}
