/*
 * Keeps at most one full wake lock and one partial wake lock in static fields and releases them on
 * request. All methods are synchronized on the class, so acquire and release cannot interleave.
 * acquireFullWakeLock does nothing while a full lock is held.
 */
package de.privemex.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
	public static final String		TAG = AppSettings.class.getSimpleName();
	private static PowerManager.WakeLock fullWakeLock = null;
	private static PowerManager.WakeLock partialWakeLock = null;

	public static synchronized void acquireFullWakeLock(Context ctx) {
		if (fullWakeLock != null)
			return;

		PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);

		// Keeps the screen on at full brightness and turns it on when the lock is acquired.
		int flag = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
		@SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock lock = pm.newWakeLock(flag, TAG + ".full");
                // Not reference-counted, so the single release in releaseFullWakeLock frees it
                // however often acquire was called on it.
                lock.setReferenceCounted(false);

		fullWakeLock = lock;
                fullWakeLock.acquire();
	}

	public static synchronized void releaseAll() {
		releaseFullWakeLock();
		releasePartialWakeLock();
	}

	public static synchronized void releaseFullWakeLock() {
		if (fullWakeLock != null) {
			fullWakeLock.release();
			fullWakeLock = null;
		}
	}

	/**
	 * Releases the same full lock as releaseFullWakeLock and leaves the partial lock alone.
	 */
	public static synchronized void releaseWakeLock() {
		if (fullWakeLock != null) {
			fullWakeLock.release();
			fullWakeLock = null;
		}
	}

	public static synchronized void releasePartialWakeLock() {
		if (partialWakeLock != null) {
			partialWakeLock.release();
			partialWakeLock = null;
		}
	}
}
