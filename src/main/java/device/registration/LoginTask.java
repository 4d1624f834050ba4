/*
 * Runs a device login on a background thread and reports the outcome through a dialog and a
 * listener. onPreExecute shows a cancellable progress dialog. doInBackground then tries each
 * server address from the channel in turn and records any failure in errorMessage. showResult runs
 * on the UI thread, replaces the dialogs with an alert built from errorMessage, and passes the
 * result code to the listener once the alert is dismissed. Call setListener before start, since
 * AsyncTask allows each instance to execute only once.
 */
package device.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PriveMexChannel;
import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.PushAuthManager;
import de.privemex.mobile.service.PriveMexService;

import java.io.IOException;

import app.support2.ErrorMessages;
import app.support2.TaggedValue;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Instance constants that state moves through: IDLE at construction, RUNNING in onPreExecute,
     * DONE in showResult.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_RUNNING = 1;
    private final int STATE_DONE = 2;
    
    private Fragment fragment;
    private PriveMexService service;
    private AppSettings preferences;
    private LicenseManager licenseManager;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ResultListener listener;
    /**
     * Written by the background thread and read on the UI thread. Null means success, and both the
     * return value of doInBackground and the message in showResult are derived from it.
     */
    String errorMessage;
    PriveMexChannel channel;
    int state;
    /**
     * 1 for success, 2 for failure; 3 when the result dialog is cancelled. Sent to the listener once,
     * when the result dialog is closed.
     */
    int result;

    /**
     * Throws IllegalArgumentException when service or channel is null. Fragment is not checked; it
     * is only read when a dialog is built.
     */
    public LoginTask(Fragment fragment, PriveMexService service, PriveMexChannel channel) {
        errorMessage = null;
        this.channel = null;
        this.state = STATE_IDLE;
        result = 0;
        if (service == null || channel == null) {
            throw new IllegalArgumentException();
        }
        setFragment(fragment);

        this.service = service;
        this.channel = channel;
        // Settings and license manager are fetched once here and reused by doInBackground.
        preferences = AppSettings.getInstance(service);
        licenseManager = service.getLicenseManager();
    }

    /**
     * The finally clears the field even if dismiss throws; the exception still reaches the caller,
     * whose own catch absorbs it.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } finally {
                alertDialog = null;
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } finally {
                progressDialog = null;
            }
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs on a worker thread. For example, if servers A and B throw IOException and C logs in,
     * the message from B is cleared at C and the method returns true.
     */
    protected Boolean doInBackground(Void... args) {
        try {
            if (licenseManager.isRegistered()) {
                String token = channel.getToken();
                String deviceToken = channel.getDeviceToken();
                // A missing device token is sent as an empty string rather than null.
                if (deviceToken == null)
                    deviceToken = "";

                PushAuthManager pushManager = new PushAuthManager(channel, preferences, service.getKeyStore());

                // try each server until one login succeeds
                TaggedValue[] servers = PriveMexChannel.parseServerAddresses(token, channel.getServerList());
                for (TaggedValue entry : servers) {
                    try {
                        pushManager.login((entry.secure.booleanValue() ? "https://" : "http://") + entry.host + ":" + entry.port + "/registerdevice/index.js", deviceToken);
                        // a successful login clears the failure of an earlier server
                        errorMessage = null;
                        break;
                    } catch (IOException ex) {
                        // Only the last IOException is kept.
                        errorMessage = ErrorMessages.getErrorMessage(ex);
                    }
                }
            }
            else
                errorMessage = "Keine Seriennummer gesetzt.";
        } catch (Exception ex) {
            // Any other exception, for example from parsing the server list, ends the whole
            // attempt, not just one server.
            errorMessage = ErrorMessages.getErrorMessage(ex);
        }
        return errorMessage == null;
    }

    /**
     * The Boolean argument is not read; the outcome is taken from errorMessage instead. Any
     * exception while building or showing the alert is swallowed, and in that case the listener is
     * never called.
     */
    protected void showResult(Boolean result) {
        try {
            state = STATE_DONE;
            dismissProgressDialog();
            dismissAlertDialog();
            String message;
            if (errorMessage != null) {
                message = "Anmeldung am Server fehlgeschlagen: " + errorMessage;
                this.result = 2;
            } else {
                message = "Anmeldung erfolgreich";
                this.result = 1;
            }
            alertDialog = new AlertDialog.Builder(fragment.getContext())
                    .setMessage(message)
                    .setTitle("Anmeldung")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Dismissing here fires the dismiss listener below, which reports 1 or
                            // 2.
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        // Runs for both OK and cancel, so the listener gets exactly one call per
                        // shown alert.
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null)
                                listener.onResult(LoginTask.this.result);
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // the dismiss that follows reports it
                            LoginTask.this.result = 3;
                        }}).show();
        } catch (Exception ex) {

        }
    }

    public interface ResultListener {
        void onResult(int result);
    }

    public void start() {
        execute();
    }

    public void stop() {
        // cancel(false) does not interrupt doInBackground; AsyncTask then calls onCancelled
        // instead of onPostExecute.
        cancel(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    // Cancelling the progress dialog does not stop a login under way, so its result is still
    // shown and reported; result is null only when the login never ran.
    @Override
    protected void onCancelled(Boolean result) {
        if (result != null)
            showResult(result);
    }

    @Override
    protected void onPreExecute() {
        try {
            state = STATE_RUNNING;
            this.errorMessage = null;
            dismissProgressDialog();
            dismissAlertDialog();
            // Indeterminate and cancelable. Back or an outside tap calls stop(), which only marks
            // the task cancelled.
            progressDialog = ProgressDialog.show(fragment.getContext(), "Bitte warten...", "Anmeldung am Server...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stop();
                }
            });
        } catch (Exception ex) {

        }
    }

}
