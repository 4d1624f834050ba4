/*
 * Static teardown helpers, synchronized on the class so two clears cannot interleave. The receiver
 * runs the full teardown for any broadcast it gets, whatever the intent.
 */
package de.privemex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.privemex.mobile.service.PriveMexService;

/**
 * Broadcast entry point that tears down an active alarm: keyguard, wake locks, alarm player and
 * LED.
 */
public class ClearAllReceiver extends BroadcastReceiver {
    public static final String TAG = AppSettings.class.getSimpleName();


    public static synchronized void clearAll() {
        clear(true, true);
    }

    /**
     * Wake locks are always released. The keyguard is re-enabled only when doKeyguard is set, and
     * the ringtone and LED are stopped only when doConnection is set and the service is running.
     */
    public static synchronized void clear(boolean doKeyguard, boolean doConnection) {
        if (doKeyguard) {
            KeyguardHelper.reenable();
        }

        WakeLockHelper.releaseAll();
        if (doConnection) {
            PriveMexService service = PriveMexService.getInstance();
            if (service != null) {
                service.getAlarmPlayer().stopRingtone();
                service.getForegroundNotifier().cancelLed();
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        ClearAllReceiver.clearAll();
    }
}
