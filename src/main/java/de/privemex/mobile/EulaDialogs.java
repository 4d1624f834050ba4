/*
 * Shows the EULA and privacy texts as AlertDialogs and records the user's EULA choice in
 * AppSettings, where AppInfo.isActivated reads it back. In the accept dialog, every outcome first
 * saves the flag and then calls the optional callback. Accepting stores true, while declining or
 * cancelling stores false.
 */
package de.privemex.mobile;

import android.content.Context;
import android.content.DialogInterface;

public class EulaDialogs {

	private static void storeEulaAccepted(final Context context)
	{
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setEulaAccepted(true);
		// Saved at once so the choice is persisted, not only held in memory.
		appSettings.saveSettings();
	}

	static void declineEula(final Context context)
	{
		storeEulaDeclined(context);
	}

	private static void storeEulaDeclined(final Context context)
	{
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setEulaAccepted(false);
		appSettings.saveSettings();
	}


	public static void showEula(Context c)
	{
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(c);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(false);
		// The empty listener is enough because an AlertDialog button closes the dialog by itself.
		// With setCancelable(false), this button is the only way out.
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.setMessage(R.string.eula);
		builder.show();
	}

	public static void showEulaAcceptDialog(final Context context, final EulaCallback callback)
	{
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder.setTitle(R.string.eula_title);
		// Cancelable, so pressing back or touching outside the dialog reaches the cancel listener
		// below and counts as a decline.
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Stored before the callback runs, so the callback can rely on the choice already
				// being recorded.
				storeEulaAccepted(context);

				if (callback != null)
					callback.onAccepted();
			}
		});
		builder.setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				declineEula(context);

				if (callback != null)
					callback.onDeclined();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling is handled exactly like the decline button: false is stored and
			// onDeclined is called.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				declineEula(context);

				if (callback != null)
					callback.onDeclined();
			}
		});
		builder.setMessage(R.string.eula);
		builder.show();
	}

	public static void showPrivacyPolicy(Context c)
	{
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(c);
		builder.setTitle(R.string.privacy_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.setMessage(R.string.privacy);
		builder.show();
	}

    public interface EulaCallback {
		void onAccepted();
		void onDeclined();
    }
}
