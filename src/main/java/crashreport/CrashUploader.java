/*
 * Sends crash files left by CrashHandler to the crash endpoint and installs CrashHandler for the
 * process. install records the app files directory as logDirectory, which CrashHandler also writes
 * into, and checks for pending .stacktrace files. It then starts a thread that first uploads them
 * and only then registers the handler. The pending list is read from disk once and cached for both
 * the upload and the deletion pass.
 */
package crashreport;

import android.content.Context;
import android.util.Log;

import de.privemex.mobile.AppInfo;

import app.tls.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Upload stacktraces to the server if they were previously written by
 * the same package
 */
public class CrashUploader {

    public static String TAG = "x4.b";

    /**
     * Each crash file is posted as one form request to this endpoint.
     */
    private static String CRASH_URL = "https://upd.appvendor.example/mobile/crash.php";
    /**
     * Empty until install sets it to the app files directory; CrashHandler and listStacktraces
     * both build paths from it, so install must run first.
     */
    public static String logDirectory = "";

    /**
     * Names of files ending in .stacktrace; once non-null, later calls reuse it without reading
     * the directory again.
     */
    private static String[] pendingStacktraces = null;

    /**
     * whether crash reporting is already installed
     */
    private static boolean initialized = false;

    /**
     * Runs at most once per process, because the synchronized method sets the initialized flag on
     * its first call, and later calls return false. It returns true when files from earlier
     * crashes were found, counted before the upload thread starts.
     */
    public static synchronized boolean install(Context context) {
        if (initialized) {
            //not repeatedly initialize
            return false;
        }
        //mark this class as initialized
        initialized = true;
        //get log directory
        logDirectory = context.getFilesDir().getAbsolutePath();

        boolean hasStackTraces = listStacktraces().length > 0;

        // Uploading runs off the calling thread, and the crash handler is registered only after
        // uploadStacktraces returns; exceptions thrown before then reach the existing default
        // handler.
        Thread thread = new Thread() {
            @Override
            public void run() {
                //try to send traces
                uploadStacktraces();

                //register the default exception handle  class as fallback
                UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
                if (currentHandler != null) {
                    Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
                }
                // Skips wrapping when a CrashHandler is already the default, so the handler is not
                // chained onto itself.
                if (!(currentHandler instanceof CrashHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(currentHandler));
                }
            }
        };
        thread.start();

        return hasStackTraces;
    }

    private static String[] listStacktraces() {
        if (pendingStacktraces != null) {
            //don't re-read from disk if stacktraces were already loaded
            return pendingStacktraces;
        }

        // mkdir makes sure the directory exists before listing. A null result from list is not
        // kept, since the cache check only accepts non-null.
        File dir = new File(logDirectory + "/");
        dir.mkdir();

        pendingStacktraces = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        });

        return pendingStacktraces;
    }


    /**
     * Posts each pending file, then deletes every listed file only if no exception occurred during
     * the whole pass; any failure keeps all files for the next start.
     */
    public static void uploadStacktraces() {
        boolean sent = false;
        //send old stacktraces
        try {
            String[] list = listStacktraces();

            if (list != null && list.length > 0) {
                Log.d(TAG, "Found " + list.length + " stacktrace(s)");

                for (int i = 0; i < list.length; i++) {
                    String currentFile = logDirectory + "/" + list[i];
                    String version = list[i].split("-")[0];

                    String line = null;
                    String stacktrace = "";
                    String head = null, phone_model = null;
                    StringBuilder text = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(currentFile));

                    // The first line, the Android version written by CrashHandler, and the second,
                    // the device model, are split off. Only the remaining lines, the memory
                    // summary and stack trace, become the posted stacktrace text.
                    while ((line = reader.readLine()) != null) {
                        if (head == null) {
                            head = line;
                        } else if (phone_model == null) {
                            phone_model = line;
                        } else {
                            text.append(line);
                            text.append(System.getProperty("line.separator"));
                        }
                    }
                    reader.close();

                    //upload crash
                    stacktrace = text.toString();
                    // A fresh client, with http on port 80 and https on 443 through
                    // TlsSocketFactory, is built for each file.
                    HttpParams params = new BasicHttpParams();
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
                    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                    HttpClient client = new DefaultHttpClient(cm, params);
                    HttpPost post = new HttpPost(CRASH_URL);

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    // Device, version and install fields come from AppInfo at upload time, not
                    // from the file.
                    nameValuePairs.add(new BasicNameValuePair("phone_model", AppInfo.deviceModel));
                    nameValuePairs.add(new BasicNameValuePair("package_version", AppInfo.versionName));
                    nameValuePairs.add(new BasicNameValuePair("package_versioncode", Integer.toString(AppInfo.versionCode)));
                    nameValuePairs.add(new BasicNameValuePair("android_version", AppInfo.androidVersion));
                    nameValuePairs.add(new BasicNameValuePair("package_serial", AppInfo.installId));
                    nameValuePairs.add(new BasicNameValuePair("stacktrace", stacktrace));
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                    client.execute(post);
                }
            }
            // Reached only when every listed file was posted without an exception, or when none
            // existed.
            sent = true;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //delete stacktrace files once all are sent; after a failure they are kept for the next start
            if (sent) {
                try {
                    // Deletes by the cached list, so files written after listing stay in place.
                    String[] list = listStacktraces();
                    for (int i = 0; i < list.length; i++) {
                        File trace = new File(logDirectory + "/" + list[i]);
                        trace.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
