/*
 * Fills the about screen with the app version and stored serial number, and reports whether the
 * overlay, location and phone permissions are granted and whether a push token exists.
 * onCreatePreferences loads the XML, looks up the preferences and wires their click handlers. The
 * service is bound in onStart and released in onStop. Once it connects, the licence manager is
 * fetched, an unregistered install triggers a serial request whose completion refreshes the serial
 * summary, and the permission summary is computed.
 */
package app.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import de.privemex.mobile.AppInfo;
import de.privemex.mobile.AppSettings;
import de.privemex.mobile.EulaDialogs;
import de.privemex.mobile.LicenseManager;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexToolBarActivity;
import device.registration.SerialNumberTask;

public class AboutFragment extends PreferenceBaseFragment {

    private Preference versionPref;
    private Preference licensePref;
    private Preference serialPref;
    private Preference permissionsPref;

    private Preference eulaPref;
    private Preference privacyPref;
    private AppSettings prefs;
    private LicenseManager licenseManager;


    /**
     * Returns true only if every check passes. On API 23 and above the overlay permission is
     * tested first, and a missing grant returns false without checking the rest. Above API 29 the
     * phone permission checked is READ_PHONE_NUMBERS, otherwise READ_PHONE_STATE, alongside both
     * location permissions.
     */
    private boolean hasRequiredPermissions(Context c) {
        boolean needs = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needs = !Settings.canDrawOverlays(c);
        }
        if (needs) return false;
        PriveMexToolBarActivity.Permission[] required;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            required = new PriveMexToolBarActivity.Permission[]{
                    PriveMexToolBarActivity.Permission.ACCESS_COARSE_LOCATION,
                    PriveMexToolBarActivity.Permission.ACCESS_FINE_LOCATION,
                    PriveMexToolBarActivity.Permission.READ_PHONE_NUMBERS
            };
        } else {
            required = new PriveMexToolBarActivity.Permission[]{
                    PriveMexToolBarActivity.Permission.ACCESS_COARSE_LOCATION,
                    PriveMexToolBarActivity.Permission.ACCESS_FINE_LOCATION,
                    PriveMexToolBarActivity.Permission.READ_PHONE_STATE
            };
        }
        PriveMexToolBarActivity.Permission[] missing = PriveMexToolBarActivity.filterMissingPermissions(c, required);
        // A null result and an empty array from the filter both count as nothing missing.
        if (missing != null && missing.length > 0) return false;
        return true;
    }

    private void initPreferences() {

        versionPref.setSummary(AppInfo.versionName);
        serialPref.setSummary(prefs.getSerial());
        serialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // licenseManager is assigned only in the service-connected callback, so this
                // branch relies on the service having connected before the click.
                if (!licenseManager.isRegistered()) {
                    requestSerialNumber();
                } else {
                    // When registered, the copied value is the serial currently shown as the
                    // summary, not a fresh read from the settings.
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("PriveMex Seriennummer", serialPref.getSummary());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getContext(), "Seriennummer in Zwischenablage kopiert", Toast.LENGTH_LONG).show();
                }
                // Returning false reports the click as unhandled to the preference framework, as
                // the other click handlers here also do.
                return false;
            }
        });
        eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EulaDialogs.showEula(getActivity());
                return false;
            }
        });
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                EulaDialogs.showPrivacyPolicy(getActivity());
                return false;
            }
        });
    }

    private void requestSerialNumber() {
        // The task gets this fragment and the bound service. Its result code is ignored and the
        // summary is re-read from the settings, so it shows whatever serial the settings hold once
        // the task reports back.
        SerialNumberTask serialNumberTask = new SerialNumberTask(this, getService());
        serialNumberTask.setListener(new SerialNumberTask.ResultListener() {
            @Override
            public void onResult(int i) {
                serialPref.setSummary(prefs.getSerial());
            }
        });
        serialNumberTask.start();
    }

    private void updatePermissionSummary(Context c, LicenseManager licenseManager) {
        // bit 0: permissions granted, bit 1: push allowed
        int flags = 0;
        // Worked example: permissions granted but no push token gives flags 1 and the push-only
        // message. Both conditions give 3, which falls to the default branch. A null licence
        // manager never adds 2.
        if (hasRequiredPermissions(c)) flags++;
        if (licenseManager != null && licenseManager.hasFcmToken()) flags += 2;
        switch (flags) {
            case 0:
                permissionsPref.setSummary("Nicht alle notwendigen Berechtigungen erteilt, Push nicht erlaubt");
                break;
            case 1:
                permissionsPref.setSummary("Push nicht erlaubt");
                break;
            case 2:
                permissionsPref.setSummary("Nicht alle notwendigen Berechtigungen erteilt");
                break;
            default:
                permissionsPref.setSummary("Alle Berechtigungen erteilt");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute items to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    protected void onPriveMexServiceConnected() {
        super.onPriveMexServiceConnected();
        licenseManager = getService().getLicenseManager();
        // The licence manager may be null; in that case no serial request is made and the summary shows
        // push as not allowed.
        if (licenseManager!=null && !licenseManager.isRegistered()) {
            requestSerialNumber();
        }
        updatePermissionSummary(getActivity(), licenseManager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties the service connection to the visible
        // lifetime, so each restart reconnects.
        connectService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        disconnectService(getActivity());
    }

    @Override public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded before findPreference. prefs and the preference fields must be
        // set before initPreferences, which reads them.
        setPreferencesFromResource(R.xml.prefs_about, rootKey);
        versionPref = findPreference("about_version");
        licensePref = findPreference("about_license");
        serialPref = findPreference("about_serial");
        permissionsPref = findPreference("about_permissions");
        eulaPref = findPreference("about_eula");
        privacyPref = findPreference("about_privacy");
        prefs = AppSettings.getInstance(getContext());

        initPreferences();
    }

}
