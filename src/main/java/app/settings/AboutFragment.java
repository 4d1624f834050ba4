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
import de.privemex.mobile.activity.BmAppCompatActivity;
import device.registration.SerialNumberTask;

public class AboutFragment extends PreferenceBaseFragment {

    private Preference versionPref;
    private Preference licensePref;
    private Preference serialPref;
    private Preference permissionsPref;

    private Preference eulaPref;
    private Preference privacyPref;
    private AppSettings prefs;
    private LicenseManager serviceState;


    /**
     * Reports whether the overlay permission and the location and phone permissions are all
     * granted; an ungranted overlay permission short-circuits before any runtime permission is
     * checked.
     */
    private boolean hasRequiredPermissions(Context c) {
        boolean needs = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            needs = !Settings.canDrawOverlays(c);
        }
        if (needs) return false;
        BmAppCompatActivity.Permission[] p;
        // Above Android 10 the phone number permission is checked instead of the phone state
        // permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            p = new BmAppCompatActivity.Permission[]{
                    BmAppCompatActivity.Permission.ACCESS_COARSE_LOCATION,
                    BmAppCompatActivity.Permission.ACCESS_FINE_LOCATION,
                    BmAppCompatActivity.Permission.READ_PHONE_NUMBERS
            };
        } else {
            p = new BmAppCompatActivity.Permission[]{
                    BmAppCompatActivity.Permission.ACCESS_COARSE_LOCATION,
                    BmAppCompatActivity.Permission.ACCESS_FINE_LOCATION,
                    BmAppCompatActivity.Permission.READ_PHONE_STATE
            };
        }
        BmAppCompatActivity.Permission[] missing = BmAppCompatActivity.filterMissingPermissions(c, p);
        // A null result is treated as nothing missing, so only a non-empty array counts as
        // ungranted.
        if (missing != null && missing.length > 0) return false;
        return true;
    }

    private void initPreferences() {

        versionPref.x0(AppInfo.versionName);
        serialPref.x0(prefs.getSerial());
        serialPref.t0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                // Before registration a tap requests a serial number; afterwards it copies the
                // shown serial to the clipboard.
                if (!serviceState.isRegistered()) {
                    requestSerialNumber();
                } else {
                    ClipboardManager clipboard = (ClipboardManager) E().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("PriveMex Seriennummer", serialPref.z());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(E(), "Seriennummer in Zwischenablage kopiert", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
        eulaPref.t0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                EulaDialogs.showEula(x());
                return false;
            }
        });
        privacyPref.t0(new Preference.d_2() {
            @Override
            public boolean a(Preference preference) {
                EulaDialogs.showPrivacyPolicy(x());
                return false;
            }
        });
    }

    private void requestSerialNumber() {
        SerialNumberTask serialNumberTask = new SerialNumberTask(this, getService());
        serialNumberTask.setListener(new SerialNumberTask.ResultListener() {
            @Override
            public void onResult(int i) {
                // The task's result code is ignored; the summary is simply reloaded from settings,
                // whatever the outcome.
                serialPref.x0(prefs.getSerial());
            }
        });
        serialNumberTask.start();
    }

    private void updatePermissionSummary(Context c, LicenseManager serviceState) {
        // bit 0: permissions granted, bit 1: push allowed
        int p = 0;
        if (hasRequiredPermissions(c)) p++;
        if (serviceState != null && serviceState.hasFcmToken()) p += 2;
        switch (p) {
            case 0:
                permissionsPref.x0("Nicht alle notwendigen Berechtigungen erteilt, Push nicht erlaubt");
                break;
            case 1:
                permissionsPref.x0("Push nicht erlaubt");
                break;
            case 2:
                permissionsPref.x0("Nicht alle notwendigen Berechtigungen erteilt");
                break;
            default:
                permissionsPref.x0("Alle Berechtigungen erteilt");
        }
    }

    @Override
    public void D0(@Nullable Bundle savedInstanceState) {
        super.D0(savedInstanceState);
        W1(true);
    }

    @Override
    protected void onPriveMexServiceConnected() {
        super.onPriveMexServiceConnected();
        serviceState = getService().getNotifier();
        // The notifier may be null; in that case no serial request is made and the summary shows
        // push as not allowed.
        if (serviceState!=null && !serviceState.isRegistered()) {
            requestSerialNumber();
        }
        updatePermissionSummary(x(), serviceState);
    }

    @Override
    public void a1() {
        super.a1();
        // The service is connected here and released in the matching call below, so each connect
        // is paired with one disconnect.
        connectService(x());
    }

    @Override
    public void b1() {
        super.b1();
        disconnectService(x());
    }

    @Override public void k2(Bundle savedInstanceState, String rootKey) {
        s2(R.xml.prefs_about, rootKey);
        versionPref = e("about_version");
        licensePref = e("about_license");
        serialPref = e("about_serial");
        permissionsPref = e("about_permissions");
        eulaPref = e("about_eula");
        privacyPref = e("about_privacy");
        prefs = AppSettings.getInstance(E());

        initPreferences();
    }

}
