package de.privemex.mobile;

import android.content.Context;
import android.content.DialogInterface;

public class EulaDialogs {

	/**
	 * Persists immediately so the choice survives a restart.
	 */
	private static void storeEulaAccepted(final Context context)
	{
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setEulaAccepted(true);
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


	/**
	 * Read-only view: not cancelable, the close button does nothing beyond dismissing.
	 */
	public static void showEula(Context c)
	{
		androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(c);
		builder.u(R.string.eula_title);
		builder.d(false);
		builder.q(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.h(R.string.eula);
		builder.x();
	}

	public static void showEulaAcceptDialog(final Context context, final EulaCallback callback)
	{
		androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(context);
		builder.u(R.string.eula_title);
		// Cancelable, so back or outside touch dismisses it; the cancel listener below treats that
		// as a decline.
		builder.d(true);
		builder.q(R.string.eula_accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				storeEulaAccepted(context);

				if (callback != null)
					callback.onAccepted();
			}
		});
		builder.k(R.string.eula_decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				declineEula(context);

				if (callback != null)
					callback.onDeclined();
			}
		})
		.n(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				declineEula(context);

				if (callback != null)
					callback.onDeclined();
			}
		});
		builder.h(R.string.eula);
		builder.x();
	}

	public static void showPrivacyPolicy(Context c)
	{
		androidx.appcompat.app.a_2.a_3 builder = new androidx.appcompat.app.a_2.a_3(c);
		builder.u(R.string.privacy_title);
		builder.d(false);
		builder.q(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.h(R.string.privacy);
		builder.x();
	}

    public interface EulaCallback {
		void onAccepted();
		void onDeclined();
    }
}
