/*
 * Builds the app's action intents and sends some of them through LocalBroadcastManager, so they
 * reach only receivers registered in this process. Alarm and telegram intents carry the id and the
 * telegram as extras. The send methods build and broadcast in one step, while the methods that
 * return an intent leave delivery to the caller.
 */
package de.privemex.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.privemex.mobile.models.PriveMexTelegram;

public class BroadcastIntents {

	public static void sendCancelAlarm(Context ctx, boolean dismiss, boolean mute, boolean vibrate)
	{
		// Packs the three choices into bits 1, 2 and 4; for example, dismiss and vibrate without
		// mute give 1 + 4 = 5.
		int flags = (dismiss ? 1 : 0) +
					(mute ? 2 : 0) +
					(vibrate ? 4 : 0);

		Intent localBroadcast = new Intent("de.privemex.mobile.CANCEL_ALARM");
		localBroadcast.putExtra("de.privemex.mobile.EXTRA_CANCEL_ALARM_FLAGS", flags);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(localBroadcast);
	}

	public static Intent alarmClickedIntent(Context ctx, int alarmId, PriveMexTelegram alarmInfo)
	{
		Intent ret = new Intent("de.privemex.mobile.ALARM_NOTIFICATON_CLICKED");
		ret.putExtra("de.privemex.mobile.EXTRA_ID", alarmId);
		// The cast makes putExtra store the telegram as a Parcelable, so receivers read it back
		// with getParcelableExtra.
		ret.putExtra("de.privemex.mobile.EXTRA_TELEGRAM", (Parcelable) alarmInfo);
		return ret;
	}

	public static Intent alarmDeletedIntent(Context ctx, int alarmId)
	{
		Intent ret = new Intent("de.privemex.mobile.ALARM_NOTIFICATON_DELETED");
		ret.putExtra("de.privemex.mobile.EXTRA_ID", alarmId);
		return ret;
	}

	public static Intent showTelegramIntent(Context ctx, PriveMexTelegram alarmInfo, int flags)
	{
		Intent ret = new Intent("de.privemex.mobile.SHOW_TELEGRAM");
		ret.putExtra("de.privemex.mobile.EXTRA_TELEGRAM", (Parcelable) alarmInfo);
		// Stored under the bare key "flags", unlike the prefixed keys of the other extras.
		ret.putExtra("flags", flags);
		return ret;
	}

	public static void sendShowTelegram(Context ctx, PriveMexTelegram alarmInfo, int flags)
	{
		Intent localBroadcast = showTelegramIntent(ctx, alarmInfo, flags);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(localBroadcast);
	}

	public static void sendUpdateIcon(Context ctx)
	{
		Intent localBroadcast = new Intent("de.privemex.mobile.UPDATE_ICON");
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(localBroadcast);
	}

	public static void sendReloadAlarms(Context ctx)
	{
		Intent localBroadcast = new Intent("de.privemex.mobile.RELOAD_ALARMS");
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(localBroadcast);
	}
}
