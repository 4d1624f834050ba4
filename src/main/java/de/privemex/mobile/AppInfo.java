/*
 * Holds app and device details in static fields that other classes read directly. For example,
 * PushAuthManager reads deviceSerial and pushUrl. init fills them once: it copies the version from
 * the package manager, blanks the device IDs through clearIds and takes installId from the serial
 * stored in AppSettings.
 */
package de.privemex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import crashreport.Log2;

public class AppInfo
{
	public static final String	deviceModel = Build.MODEL;
	public static final String	androidVersion = Build.VERSION.RELEASE;
	public static String		versionName = "unknown";
	public static int			versionCode = 0;
	public static String		androidId = "unknown";
	public static String		deviceSerial = "unknown";
	public static String		installId = "";

	public static int			requestTimeout = 2000;
	public static String			licenseUrl = "https://lic.alerting.example";
	public static String			pushUrl = "https://push.alerting.example";

	private static int			serviceStatus = 0;

	private static boolean		initialized = false;

	public static int getServiceStatus()
	{
		return serviceStatus;
	}

	public static boolean isActivated(Context ctx)
	{
		return AppSettings.getInstance(ctx).isEulaAccepted();
	}

	public static void setServiceStatus(int status)
	{
		serviceStatus = status;
	}

	public synchronized static void init(Context ctx)
	{
		if (initialized)
			return;

		// Set before the lookup. If the lookup throws, the fields keep their defaults and later
		// calls still return at once without retrying.
		initialized = true;

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
			clearIds(ctx);
			installId = AppSettings.getInstance(ctx).getSerial();

			// androidId is empty at this point because clearIds has just run.
			Log2.log(Log2.GENERAL, "Android ID: \"" + androidId + "\"");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public synchronized static void clearIds(Context ctx)
	{
		deviceSerial = "";

		androidId = "";
	}
}
