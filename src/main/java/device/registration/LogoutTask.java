/*
 * Removes the device's push assignment on a background thread. A progress dialog shows while it
 * runs, and an error dialog appears only if it fails. doInBackground stores the outcome in result
 * (1 on success, -1 on failure) and the exception in error. showResult reads both on the UI
 * thread. The listener is called right after showResult, without waiting for the error dialog,
 * whether the task finished normally or was cancelled.
 */
package device.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.PushAuthManager;
import de.privemex.mobile.service.PriveMexService;

public class LogoutTask  extends AsyncTask<Void, Void, Void> {
    private Fragment fragment;
    private LicenseManager licenseManager;
    private AppSettings preferences;
    private PriveMexService service;
    private Exception error;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ResultListener listener;

    /**
     * Stays -1 unless deassignPush returns without throwing.
     */
    int result = -1;
    int state = 0;


    /**
     * Throws IllegalArgumentException for null arguments and NullPointerException if the service
     * yields no license manager or no settings.
     */
    public LogoutTask(Fragment fragment, PriveMexService service) {
        if (fragment == null || service == null)
            throw new IllegalArgumentException("One ore more arguments are null");
        this.service = service;
        this.licenseManager = service.getLicenseManager();
        if (licenseManager == null)
            throw new NullPointerException("Push-Licensemanager is null");
        this.preferences = AppSettings.getInstance(service);
        if (preferences == null)
            throw new NullPointerException("Preferences is null");
        setFragment(fragment);
    }

    private void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Unlike the try/finally in the login task, an exception from dismiss is swallowed here, so
     * callers never see it.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {

            }
            alertDialog = null;
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
            progressDialog = null;
        }
    }


    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    protected Void doInBackground(Void... args) {
        error = null;
        try {
            // Uses the first channel from the stored settings. Any exception, including one from
            // building the manager, is kept in error and sets result to -1.
            PushAuthManager pushManager = new PushAuthManager(preferences.getFirstChannel(), preferences, service.getKeyStore());
            pushManager.deassignPush();
            result = 1;
        }
        catch (Exception ex) {
            error = ex;
            result = -1;
        }
        return null;
    }

    /**
     * The Void argument is ignored; the branch depends on the result field. On failure the error
     * text includes error.toString() when an exception was caught.
     */
    protected void showResult(Void _result) {
        try {
            state = 2;
            dismissProgressDialog();
            dismissAlertDialog();
            if (result != 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Fehler");
                builder.setMessage(error == null ? "Abmeldung vom Server fehlgeschlagen" :  "Abmeldung vom Server fehlgeschlagen: " + error.toString());
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling fires the listener below, which calls stop(). The task has
                        // already finished here, so this does not change the result that was
                        // reported.
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        stop();
                    }
                });
                alertDialog = builder.show();
            }
            // Reached on success and on failure alike, right after the error dialog is shown
            // rather than when it closes.
            if (listener != null)
                listener.onResult(result);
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
        cancel(false);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    // Cancelling the progress dialog does not stop a logout under way, so its result is still
    // shown and reported.
    @Override
    protected void onCancelled(Void result) {
        // Reached when the progress dialog was cancelled; the logout still ran to the end, so its
        // outcome is shown.
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        try {
            state = 1;
            dismissProgressDialog();
            dismissAlertDialog();
            // Uses the fragment's activity as the context. If show throws, the catch leaves
            // progressDialog null.
            progressDialog = ProgressDialog.show(fragment.getActivity(), "Bitte warten", "Abmeldung vom Server ...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stop();
                }
            });
        } catch (Exception ex) {

        }
    }

    public static final String TAG = LogoutTask.class.getSimpleName();
}
