/*
 * Supplies PendingIntent flags that include FLAG_IMMUTABLE only on API 23 and later, where that
 * flag exists. pendingFlags also sets FLAG_UPDATE_CURRENT, so the extras of a matching existing
 * intent are replaced.
 */
package de.privemex.mobile;

import android.os.Build;

public class PendingIntentFlags
{

	public static final int immutableFlag =
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
			android.app.PendingIntent.FLAG_IMMUTABLE :
			0;

	public static final int pendingFlags =
			android.app.PendingIntent.FLAG_UPDATE_CURRENT |
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.app.PendingIntent.FLAG_IMMUTABLE : 0);
}
