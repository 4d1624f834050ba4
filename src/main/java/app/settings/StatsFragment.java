/*
 * Shows connection state and traffic counters taken from the bound service. The service is bound
 * in onStart and released in onStop. Once it connects, updateStatus fills every summary from the
 * transport's status code and the global stats; without a service or transport it shows
 * not-connected defaults. The listeners open a log view after repeated taps, show the last
 * connection errors in a dialog, and reset the global counters.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.ConnectionStats;
import de.privemex.mobile.R;
import de.privemex.mobile.RecordBase;
import de.privemex.mobile.TelegramClient;
import de.privemex.mobile.activity.PriveMexLogActivity;
import de.privemex.mobile.service.PriveMexService;

import app.support2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatsFragment extends PreferenceBaseFragment {
    private Preference globalRxTxPref;
    private Preference sessionRxTxPref;
    private Preference sessionStatePref;
    private Preference connectedWithPref;
    private Preference numConnectionsPref;
    private Preference numTimeoutsPref;
    private Preference resetPref;

    /**
     * Counts taps for the whole life of the fragment; nothing resets it over time, only reaching
     * the threshold does.
     */
    private int tapCount = 0;

    /**
     * Uses integer division with no rounding. Example: 1023 gives "1023 Bytes", 1536 gives
     * "1KBytes", and 2047 still gives "2KBytes" rounded down to 1? No, 2047/1024 is 1, so it gives
     * "1KBytes".
     */
    private String formatBytes(long b) {
        if(b < 1024) {
            return Long.toString(b) + " Bytes";
        }
        return Long.toString(b / 1024) + "KBytes";
    }

    private void bindListeners() {
        globalRxTxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // five taps open the log view
                if(++tapCount >= 5) {
                    tapCount = 0;
                    Intent intent = new Intent(getActivity().getBaseContext(),
                            PriveMexLogActivity.class);

                    startActivity(intent);
                }
                return false;
            }
        });
        sessionStatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                RecordBase transport = null;
                String message;

                if(getService() != null) {
                    transport = getService().getTransport();
                }

                // The assignment runs only when a transport exists. The dialog appears only when
                // the error text is non-empty.
                if(transport != null &&
                        (message = transport.getConnectErrors()).length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Letzte(r) Verbindungsversuch(e)");
                    // Doubles each newline so the listed attempts are separated by blank lines.
                    builder.setMessage(message.replace("\n", "\n\n"));
                    builder.show();
                }
                return false;
            }
        });
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ConnectionStats stats = null;

                if(getService() != null) {
                    stats = getService().getConnectionStats();
                }

                // Without a bound service, or with no stats object, the click does nothing and
                // shows no toast.
                if(stats != null) {
                    stats.setRxBytes(0);
                    stats.setTxBytes(0);

                    stats.setNumConnections(0);
                    stats.setNumTimeouts(0);

                    // The reset time is stored in epoch milliseconds. updateStatus later treats a
                    // value above 0 as "has been reset".
                    stats.setResetTimestamp(new Date().getTime());

                    // Summaries are refreshed here from the zeroed stats, because updateStatus
                    // runs only when the service connects.
                    numConnectionsPref.setSummary(Integer.toString(stats.getNumConnections()));
                    numTimeoutsPref.setSummary("Gesamt: " + Integer.toString(stats.getNumTimeouts()) + ", aktuell: 0");
                    globalRxTxPref.setSummary("RX: " + formatBytes(stats.getRxBytes()) + ", TX: " +
                            formatBytes(stats.getTxBytes()));
                    resetPref.setSummary("Zuletzt zurückgesetzt: " +
                            new Date(stats.getResetTimestamp()).toLocaleString());
                    Toast.makeText(getActivity(), "Globale Statistiken zurückgesetzt", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    private void updateStatus() {
        PriveMexService service = getService();
        ConnectionStats stats = null;

        if(service != null) {
            stats = service.getConnectionStats();
            // The returned connection is not used.
            service.getConnection();
        }

        TelegramClient transport = null;
        if(service != null) {
            transport = service.getTransport();
        }

        if(transport != null) {
            switch(transport.getStatusCode()) {
                // Codes 1 and 10 produce the same summaries and clear the session fields.
                case 1:
                    sessionStatePref.setSummary("Verbindungsaufbau");
                    sessionRxTxPref.setSummary("");
                    connectedWithPref.setSummary("");
                    break;

                case 10:
                    sessionStatePref.setSummary("Verbindungsaufbau");
                    sessionRxTxPref.setSummary("");
                    connectedWithPref.setSummary("");
                    break;

                case 2:
                    Date sessionStart = new Date(transport.getConnectedAt());
                    String serverAddr = transport.getHost();
                    int serverPort = transport.getPort();

                    // The start time is formatted as date and time with two separate patterns,
                    // giving text such as "05.03.2024, 14:07".
                    sessionStatePref.setSummary("Verbunden seit " + new SimpleDateFormat("dd.MM.yyyy").format(sessionStart)
                            + ", " + new SimpleDateFormat("HH:mm").format(sessionStart)  + " Uhr");

                    sessionRxTxPref.setSummary("RX: " + formatBytes(transport.getRxBytes()) + ", TX: " + formatBytes(transport.getTxBytes()));

                    AppSettings channelStore = AppSettings.getInstance(getActivity());
                    // A non-empty register token adds the push marker to the server line.
                    if(!StringUtils.isEmpty(channelStore.getRegisterToken())) {
                        connectedWithPref.setSummary("Verbunden mit " + serverAddr + ", Port " + Integer.toString(serverPort) + " (Push aktiv)");
                    } else {
                        connectedWithPref.setSummary("Verbunden mit " + serverAddr + ", Port " + Integer.toString(serverPort));
                    }
                    break;

                // Any other status code is shown as not connected.
                default:
                    sessionStatePref.setSummary("Nicht verbunden");
                    sessionRxTxPref.setSummary("");
                    connectedWithPref.setSummary("");
                    break;
            }
        } else {
            sessionStatePref.setSummary("Nicht verbunden");
            sessionRxTxPref.setSummary("");
            connectedWithPref.setSummary("");
        }

        if(stats != null) {
            globalRxTxPref.setSummary("RX: " + formatBytes(stats.getRxBytes()) + ", TX: " + formatBytes(stats.getTxBytes()));
            numConnectionsPref.setSummary(Integer.toString(stats.getNumConnections()));
            numTimeoutsPref.setSummary("Gesamt: " + Integer.toString(stats.getNumTimeouts()) + ", aktuell: 0");
            // A timestamp of 0 means the counters were never reset, so the "never" text is shown.
            if(stats.getResetTimestamp() > 0) {
                resetPref.setSummary("Zuletzt zurückgesetzt: " + new Date(stats.getResetTimestamp()).toLocaleString());
            } else {
                resetPref.setSummary("Zuletzt zurückgesetzt: Niemals");
            }
        } else {
            // Without stats, zero traffic is shown and numConnectionsPref keeps its current
            // summary.
            globalRxTxPref.setSummary("RX: 0 KBytes, TX: 0 KBytes");
            numTimeoutsPref.setSummary("Gesamt: 0");
            resetPref.setSummary("Zuletzt zurückgesetzt: Niemals");
        }
    }

    @Override
    protected void onPriveMexServiceConnected() {
        super.onPriveMexServiceConnected();

        // The only call to updateStatus, so the screen is filled once per service connection and
        // is not refreshed periodically.
        updateStatus();
    }

    @Override
    public void onStart() {
        super.onStart();

        connectService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        disconnectService(getActivity());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_stats, rootKey);

        globalRxTxPref = findPreference("stats_global_rxtx");
        sessionRxTxPref = findPreference("stats_session_rxtx");
        sessionStatePref = findPreference("stats_session_state");
        numConnectionsPref = findPreference("stats_num_connections");
        connectedWithPref = findPreference("stats_connected_with");
        resetPref = findPreference("stats_reset");
        numTimeoutsPref = findPreference("stats_num_timeouts");

        // Runs after every preference is found, because the listeners update other preferences'
        // summaries.
        bindListeners();
    }
}
