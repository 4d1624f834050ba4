package logging;

import android.content.Context;

import crashreport.Log2;
import de.privemex.mobile.AppSettings;

/**
 * Points the log file into the app's own files directory; the file is written only while trace
 * is switched on in the settings.
 */
public class LogSetup {
    public static void init(Context context) {
        // The log file is privemex.log in the files directory; the trace setting is read at this
        // call.
        Log2.setup(context.getFilesDir().getAbsolutePath() + "/privemex.log",
                AppSettings.getInstance(context).getTraceEnabled());
    }
}
