package de.privemex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.privemex.mobile.service.PriveMexService;

/**
 * Passes changes of the network connection on to the service, which wakes the connection up.
 */
public class PriveMexBroadcastReceiver extends BroadcastReceiver {

    private PriveMexService service;

    /**
     * Builds a receiver already registered with the service; the service calls unregister() when
     * it stops.
     */
    public static PriveMexBroadcastReceiver create(PriveMexService service) {
        PriveMexBroadcastReceiver receiver = new PriveMexBroadcastReceiver();
        receiver.service = service;
        service.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }

    /**
     * Unregisters from the same service that create registered with; a second call fails in the
     * platform because the receiver is no longer registered.
     */
    public void unregister() {
        service.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connectivity changes reach the service; any other action returns without a call.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            return;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager or no active network both count as disconnected, so the
        // service always gets a definite boolean.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        service.onNetworkChanged(info != null && info.isConnected());
    }
}
