/*
 * Writes an uncaught exception into a .stacktrace file in CrashUploader.logDirectory, logs it,
 * then hands it to the handler it wraps. The file holds the Android version line, the device model
 * line, a memory summary and the stack trace, in the order CrashUploader.uploadStacktraces reads
 * them back.
 */
package crashreport;

import android.util.Log;

import de.privemex.mobile.AppInfo;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Random;

/**
 * Catch all exceptions and write the exception stack as file. To upload this to the server, CrashUploader is required
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Handler that was in place before this one; every exception is passed on to it after the file
     * is written and logged.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private static final String TAG = "x4.a";

    public CrashHandler(Thread.UncaughtExceptionHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Extract memory info for crash report
     *
     * @return native heap and memory usage in MB
     */
    public static String getMemoryInfo() {
        // Byte counts are divided by 1024*1024 to give MB; for example, 52428800 bytes becomes
        // 50.0, which the two-digit format prints as 50.00.
        double mallocAllocated = (double) android.os.Debug.getNativeHeapAllocatedSize() / (1024*1024);
        double mallocSize = (double) android.os.Debug.getNativeHeapSize() / (1024*1024);
        double mallocFree = (double) android.os.Debug.getNativeHeapFreeSize() / (1024*1024);

        double javaAllocated = (double) Runtime.getRuntime().totalMemory() / (1024*1024);
        double javaMax = (double) Runtime.getRuntime().maxMemory() / (1024*1024);
        double javaFree = (double) Runtime.getRuntime().freeMemory() / (1024*1024);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        String message = "heap native: allocated " + df.format(mallocAllocated) + " MB of " + df.format(mallocSize) + " MB (" + df.format(mallocFree) + " MB free)\n";
        message += "memory: allocated: " + df.format(javaAllocated) + " MB of " + df.format(javaMax) + " MB (" + df.format(javaFree) + " MB free)\n";

        return message;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //capture the stacktrace
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));

        //write stacktrace to disk
        try {
            Random generator = new Random();
            // nextInt(99999) gives 0 to 99998, so with versionName 2.1 and id 42 the file is
            // 2.1-42.stacktrace. The random suffix makes separate files likely when one version
            // crashes several times.
            int id = generator.nextInt(99999);
            String error_file = AppInfo.versionName + "-" + Integer.toString(id);

            BufferedWriter writer = new BufferedWriter(new FileWriter(CrashUploader.logDirectory + "/" + error_file + ".stacktrace"));
            writer.write(AppInfo.androidVersion + "\n");
            writer.write(AppInfo.deviceModel + "\n");
            writer.write(getMemoryInfo());
            writer.write(stackTrace.toString());
            writer.flush();
            writer.close();

        } catch (Exception e) {
            // A failed write is only printed, so the exception still reaches the log and the
            // previous handler.
            e.printStackTrace();
        }

        Log.d(TAG, stackTrace.toString());

        //pass exception to previous handler
        defaultHandler.uncaughtException(thread, ex);
    }

}
