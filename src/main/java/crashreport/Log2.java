package crashreport;

import android.content.Context;
import android.os.Environment;

import app.logging.LogEntry;
import app.support2.JsonHttpClient;

import de.privemex.mobile.AppInfo;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * A logger to keep last 50k of log in memory and upload it
 */
public class Log2 {

    /**
     * url for uploading the log
     */
    private static String UPLOAD_URL = "https://api.appvendor.example/v1/log/bmm/upload";

    /**
     * File path to logs
     */
    private static String LOG_PATH = Environment.getExternalStorageDirectory() + "/appvendor.log";

    /**
     * Flag that persist log to file
     */
    private static boolean persistToFile = false;

    /**
     * Flag to keep logs in memory
     */
    private static boolean keepInMemory = true;

    /**
     * Entries waiting to be uploaded
     */
    private static Queue<LogEntry> pendingEntries = new LinkedList<LogEntry>();

    /**
     * File stream to log file
     */
    private static FileWriter logWriter = null;

    /**
     * Keep last 50kb of log in memory
     */
    private static StringBuilder memoryLog = new StringBuilder();

    private static long lastWriteTime = 0;

    //log levels
    public static int LEVEL_NONE = 0;
    public static int LEVEL_INFO = 1;

    //log sources, written as the level of an entry
    public static final int GENERAL = 2;
    public static final int SERVICE = 3;
    public static final int DEBUG = 4;
    public static final int ERROR = 5;
    public static final int PUSH = 6;
    public static final int POPUP = 7;

    private static int UPLOAD_INTERVAL_MS = 5 * 60 * 1000; //5 minutes


    /**
     * Sets the log file and whether entries are also written to it.
     */
    synchronized public static void setup(String path, boolean toFile) {
        LOG_PATH = path;
        persistToFile = toFile;
    }

    /**
     * Delete log
     */
    synchronized public static void clear() {
        if (keepInMemory) {
            memoryLog.setLength(0);
        }
        if (persistToFile) {
            File log = new File(LOG_PATH);
            if (log.exists()) {
                log.delete();
            }
        }
    }

    /**
     * Read log into string
     *
     * @return the log text, or an empty string if it cannot be read
     */
    synchronized public static String read() {
        // The memory buffer takes priority. The file is read only when memory logging is off.
        if (keepInMemory) {
            return memoryLog.toString();
        } else if (persistToFile) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(LOG_PATH));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines come back joined with "\n", whatever separators the file used.
                    text.append(line + "\n");
                }
                reader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
            return text.toString();
        }
        return "";
    }

    /**
     * Loads the bundled keystore for the HTTPS client, then sends the whole current log as one
     * entry with level 99.
     */
    synchronized public static void upload(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("BKS");
        InputStream in = context.getResources().openRawResource(R.raw.privemex_ca);
        // The resource stream is closed even if loading fails.
        try {
            keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
        } finally {
            in.close();
        }

        JsonHttpClient client = JsonHttpClient.createClient(keyStore);
        String serial = AppSettings.getInstance(context).getSerial();
        String log = read();

        send(client, serial, 99, log);
    }

    /**
     * Upload log to server
     *
     * @param client client used for the upload
     * @param sender serial of the sender
     * @param level log level
     * @param entries log text
     * @throws IOException if the upload fails
     */
    synchronized private static void send(JsonHttpClient client, String sender, int level, String entries) throws IOException {
        LogEntry entry = new LogEntry().setDate(new Date()).setSender(sender).setAppVersion(AppInfo.versionName).setDeviceModel(AppInfo.deviceModel).setAndroidVersion(AppInfo.androidVersion).setLevel(level).setLog(entries);

        //upload queued entries, including ones left from a failed upload
        pendingEntries.offer(entry);
        while (!pendingEntries.isEmpty()) {
            LogEntry item = pendingEntries.peek();
            client.postJson(UPLOAD_URL, item);
            pendingEntries.poll();
        }
    }


    /**
     * Each entry has the form "yyyy/MM/dd HH:mm:ss,<level>,<line>\n", both in memory and in the
     * file.
     */
    synchronized public static void log(int level, String line) {
        if (persistToFile) {
            writeToFile(level, line);
        }
        if (keepInMemory) {
            memoryLog.append(timestamp() + "," + Integer.toString(level) + "," + line + "\n");
            //keep size constrained, allow 50kb in memory
            if (memoryLog.length() > 50 * 1024) {
                memoryLog.delete(0, memoryLog.length() - 50 * 1024);
            }
        }
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    /**
     * Called only from the synchronized log(). The writer is opened once in append mode and stays
     * open. If opening fails, the line is dropped and opening is retried on the next call.
     */
    private static void writeToFile(int level, String line) {
        if (logWriter == null) {
            //open file
            try {
                File f = new File(LOG_PATH);
                if (!f.exists()) {
                    f.createNewFile();
                }
                logWriter = new FileWriter(f, true);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        try {
            logWriter.append(timestamp() + "," + Integer.toString(level) + "," + line + "\n");
            // Flushed per line so entries reach the file even if the process dies later.
            logWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
