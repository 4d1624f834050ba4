/*
 * Binds a fragment to PriveMexService and passes the connection's events to subclass hooks.
 * bindToService creates one connection on first use and sets bound only when bindService succeeds,
 * and unbindFromService unbinds only while bound is set. On connect, the service is taken from the
 * local binder and onServiceBound runs, so getService is already valid inside that hook. On
 * disconnect, onServiceUnbound runs while the reference is still set, and the reference is cleared
 * afterwards.
 */
package de.privemex.mobile.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import de.privemex.mobile.activity.PriveMexToolBarActivity;
import de.privemex.mobile.service.PriveMexService;

/**
 * Base fragment that binds to PriveMexService and forwards connect and disconnect to onServiceBound
 * and onServiceUnbound.
 */
public class PriveMexServiceFragment extends Fragment {
    public static final String LOG_TAG= PriveMexToolBarActivity.class.getSimpleName();
    private ServiceConnection serviceConnection;
    private PriveMexService service= null;
    private boolean bound= false;

    protected void bindToService(Context context) {
        if (this.serviceConnection == null)
            this.serviceConnection = new PriveMexServiceConnection();

        Intent intent= new Intent(context, PriveMexService.class);
        // When bindService returns false, bound stays false and a later unbindFromService does
        // nothing.
        if (context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound= true;
        }
    }

    protected void unbindFromService(Context context) {
        if (bound) {
            context.unbindService(serviceConnection);
            bound= false;
        }
    }

    protected void onServiceBound() {
    }

    protected void onServiceUnbound() {
    }

    private class PriveMexServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to PriveMexService.LocalBinder, so this connection is only usable
            // with that service's binder.
            service= ((PriveMexService.LocalBinder)binder).getService();
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onServiceUnbound();
            service= null;
        }
    }

    protected PriveMexService getService() {
        return this.service;
    }
}
