/*
 * Ensures a license serial number is registered, working on a background thread. If the license is
 * already registered, the result is 1 and no request is made. Otherwise the result is whatever
 * registerLicense returns, or -1 if it throws. showResult shows an error dialog for any result
 * other than 1 and then calls the listener. There is no onCancelled override, so cancelling the
 * progress dialog before completion means neither showResult nor the listener runs.
 */
package device.registration;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.service.PriveMexService;

public class SerialNumberTask extends AsyncTask<Void, Void, Void> {
    private Fragment fragment;
    private LicenseManager licenseManager;
    private Exception error;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private ResultListener listener;

    /**
     * Written once at the end of doInBackground and read on the UI thread in showResult.
     */
    int result = -1;
    int state = 0;


    /**
     * Throws IllegalArgumentException for null arguments and NullPointerException when the service
     * has no license manager.
     */
    public SerialNumberTask(Fragment fragment, PriveMexService service) {
        if (fragment == null || service == null)
            throw new IllegalArgumentException("One ore more arguments are null");
        this.licenseManager = service.getLicenseManager();
        if (licenseManager == null)
            throw new NullPointerException("Push-Licensemanager is null");
        setFragment(fragment);
    }

    private void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }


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

    /**
     * A local copy holds the result, so the field is written in one place. When an exception is
     * thrown, the local keeps -1 and error keeps the exception.
     */
    protected Void doInBackground(Void... args) {
        int result = -1;
        try {
            if (!licenseManager.isRegistered())
                result = licenseManager.registerLicense();
            else
                result = 1;
            // Reached only without an exception, so error is cleared only on that path.
            error = null;
        }
        catch (Exception ex) {
            error = ex;
        }
        this.result = result;
        return null;
    }

    protected void showResult(Void result) {
        try {
            state = 2;
            dismissProgressDialog();
            dismissAlertDialog();
            // Any value other than 1 counts as failure. For example, if registerLicense returns 0,
            // the dialog shows the plain message without details and the listener receives 0.
            if (this.result != 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Fehler");
                builder.setMessage(error == null ? "Konnte Seriennummer nicht abrufen" :  "Konnte Seriennummer nicht abrufen: " + error.toString());
                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface v, int which) {
                        v.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the error dialog calls stop() on a task that has already
                        // finished.
                        stop();
                    }
                });
                alertDialog = builder.show();
            }
            if (listener != null)
                listener.onResult(this.result);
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

    @Override
    protected void onPreExecute() {
        try {
            state = 1;
            dismissProgressDialog();
            dismissAlertDialog();
            // Cancelling here calls stop() before completion. Since onCancelled is not overridden,
            // the result is never shown or reported.
            progressDialog = ProgressDialog.show(fragment.getActivity(), "", "Rufe Seriennummer ab...", true, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stop();
                }
            });
        } catch (Exception ex) {

        }
    }

}
