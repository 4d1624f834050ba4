/*
 * Caches the system KeyguardManager in init and lets reenable restore the keyguard held through
 * keyguardLock. reenable does nothing before init has run.
 */
package de.privemex.mobile;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardHelper {
	public static final String		TAG = AppSettings.class.getSimpleName();
	private static KeyguardManager keyguardManager = null;
	private static KeyguardManager.KeyguardLock keyguardLock = null;

	public synchronized static void init(Context ctx) {
		if (keyguardManager == null)
			keyguardManager = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
	}

	/**
	 * Hebt das (temporäre) Sperren der Tastensperre auf
	 */
	public synchronized static void reenable() {
		if (keyguardManager == null)
			return;

		// Clearing the lock after re-enabling makes repeated calls do nothing.
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
