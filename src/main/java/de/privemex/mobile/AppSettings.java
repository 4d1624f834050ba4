/*
 * Holds the user's app settings in memory as one lazily created shared instance. It loads them
 * from the default shared preferences when constructed and writes them back only when
 * saveSettings() is called. Getters and setters for the scalar settings read and change fields
 * without touching storage, so callers must call saveSettings() afterwards to keep a change.
 * Alarms, filters and channels are kept in lists whose order comes from comma-separated UUID lists
 * stored under their own keys; adding or removing an alarm or filter rewrites that list and
 * commits it at once. The access-control password is stored encrypted, with a fresh salt on each
 * save, and is decrypted on load.
 */
package de.privemex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import app.filter.TelegramFilterList;
import app.support2.AesCrypto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;

/**
 * Manages the app settings of the current user. This is a singleton, a new
 * instance is created lazy if required and is handed over to further requests.
 *
 * The single instance must be accessed with static method "getInstance()"
 */
public class AppSettings {

	public static final String TAG = "m";

	/**
	 * A stored version below 20 or below 22 triggers the upgrade steps in the constructor.
	 * saveSettings() always writes this constant, so after any save those steps do not run again.
	 */
	public static final int CURRENT_VERSION = 30;

	/**
	 * Zero-length arrays passed to List.toArray so the result has the right element type. Because
	 * they have no room, toArray allocates a new array on each call, so callers get a copy they
	 * can change without affecting the lists.
	 */
	private static final AlarmSettings[] NO_ALARMS = new AlarmSettings[0];
	private static final PriveMexChannel[] NO_CHANNELS = new PriveMexChannel[0];
	private static final TelegramFilterList[] NO_FILTERS = new TelegramFilterList[0];

	public static final String PREF_Version = "version";
	public static final String PREF_ServiceEnabled = "runService";
	public static final String PREF_NumVisibleTelegrams = "numVisibleTelegrams";
	public static final String PREF_PopupTimeout = "popupTimeout";
	public static final String PREF_License = "license";
	public static final String PREF_LicenseKey = "key";
	public static final String PREF_LicenseValid = "valid";
	public static final String PREF_LicenseInfo = "licenseInfo";
	public static final String PREF_Serial = "serial";
	public static final String PREF_FcmToken = "fcmToken";
	public static final String PREF_DeviceToken = "deviceToken";
	public static final String PREF_RegisterToken = "registerToken";
	public static final String PREF_LicenseContact = "licenseContact";
	public static final String PREF_EulaAccepted = "eulaAccepted";
	public static final String PREF_ShowMode = "showMode";
	public static final String PREF_AlarmStream = "alarmStream";
	public static final String PREF_Theme = "theme";
	public static final String PREF_AlarmsEnabled = "alarmsEnabled";
	public static final String PREF_Trace = "trace";

	public static final String PREF_AlarmsDisableTime = "alarmsDisableTime";
	public static final String PREF_AlarmsEnableTime = "alarmsEnableTime";
	public static final String PREF_AlarmsDisableTimeEnabled = "alarmsDisableTimeEnabled";
	public static final String PREF_AlarmsEnableTimeEnabled = "alarmsEnableTimeEnabled";


	public static final String PREF_AlarmsVolume = "alarmsVolume";
	public static final String PREF_PersonalStatus = "personalStatus";

	public static final String PREF_WearableNotifications = "wearableNotifications";
	public static final String PREF_PhoneNumber = "sendPhoneNumber";

	/**
	 * Each of these three keys holds a comma-separated UUID list such as "a,b,c", and the
	 * in-memory list is loaded in that order. A missing key and an empty string both mean there
	 * are no entries.
	 */
	public static final String PREF_ChannelUuids = "channelUuids";
	public static final String PREF_FilterUuids = "filterUuids";
	public static final String PREF_AlarmUuids = "alarmUuids";

	public static final String PREF_EnableAccessControl = "enableAccessControl";
	public static final String PREF_AccessControlRestrictAlarms = "accessControlRestrictAlarms";
	public static final String PREF_AccessControlRestrictChannels = "accessControlRestrictChannelSettings";
	public static final String PREF_AccessControlRestrictGlobal = "accessControlRestrictGlobalSettings";
	/**
	 * The value is a 40-character salt followed directly by the encrypted password;
	 * loadAccessSettings() splits it at index 40.
	 */
	public static final String PREF_AccessControlPassword = "accessEncPassword";

	/**
	 * Set by the first getInstance() call and returned by every later call; the constructor itself
	 * does not assign it.
	 */
	private static AppSettings instance;

	/**
	 * Used only to show a toast when saveSettings() fails to commit.
	 */
	private Context context;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context passed on
	 * the first call is the one kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context);
		}
		return instance;
	}

	/**
	 * Loads all settings; preferences written by older versions are upgraded and saved again.
	 */
	public AppSettings(Context context) {

		// Must be assigned before any load method runs, because all of them read from it.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		this.context = context;

		// Reads the stored version first, because the upgrade check below depends on it.
		loadSettings();

		loadAccessSettings();

		// Filters, channels and alarms are loaded before ensureDefaultChannel(), which checks
		// whether the channel list came back empty.
		loadFilters();
		loadChannels();
		loadAlarms();
		ensureDefaultChannel();

		// upgrade settings stored by older versions
		if (version != CURRENT_VERSION) {
			// The steps are cumulative by threshold. Stored version 0 (a fresh install or a
			// missing key) runs both, version 21 runs only the volume step, and versions 22 to 29
			// run neither but still get the new version saved.
			if (version < 20) {
				setDefaultAlarmStream();
			}
			if (version < 22) {
				setDefaultVolume();
			}
			version = CURRENT_VERSION;
			// Writes every field, including the upgraded ones, so the next start reads
			// CURRENT_VERSION and skips these steps.
			saveSettings();
		}
	}
	

	/**
	 * Reads the four access-control flags, each defaulting to false. It then decrypts the stored
	 * password with a key derived from a fixed string and the stored salt.
	 */
	private void loadAccessSettings() {
		enableAccessControl = preferences.getBoolean(PREF_EnableAccessControl, false);
		accessControlRestrictAlarms = preferences.getBoolean(PREF_AccessControlRestrictAlarms, false);
		accessControlRestrictChannelSettings = preferences.getBoolean(PREF_AccessControlRestrictChannels, false);
		accessControlRestrictGlobalSettings = preferences.getBoolean(PREF_AccessControlRestrictGlobal, false);

		// Set before the try block so that any failure below leaves an empty password. For
		// example, the default empty string makes substring(0,40) throw.
		accessPassword = "";
		try {
			String passwordData = preferences.getString(PREF_AccessControlPassword, "");
			// For a stored value of length 40 + n, the first 40 characters are the salt and the
			// remaining n are the ciphertext. A value shorter than 40 characters throws here and
			// is handled by the catch below.
			String passwordSalt = passwordData.substring(0,40);
			String encodedPassword = passwordData.substring(40);
			SecretKey passwordKey = AesCrypto.deriveKey("ACCESS_PASSWORD_KEY_PLACEHOLDER", passwordSalt);
			accessPassword = AesCrypto.decrypt(passwordKey, encodedPassword);
		} catch (Exception e) {
			// The error is only logged; construction continues with an empty access password.
			Log.e(TAG, "Error while reading access password: "+e.getMessage());
		}
	}


	/**
	 * Loads all alarms
	 */
	private synchronized void loadAlarms() {

		// get list of key; if none defined, we create an empty list and exit here
		final String uuidList = getPreferences().getString(PREF_AlarmUuids, null);
		// A missing key and an empty string both give an empty list. Removing the last alarm
		// stores "", which therefore loads back as no alarms.
		if (uuidList == null || uuidList.length() == 0) {
			alarms = new ArrayList<>();
			return;
		}

		String[] uuids = uuidList.split(",");
        alarms = new ArrayList<>(uuids.length);
		for (String uuid : uuids) {
			// alarms already refers to the new list at this point, so findAlarmByUuid() sees only
			// UUIDs added earlier in this loop. A UUID listed twice, as in "a,b,a", therefore
			// yields two alarms rather than three.
			AlarmSettings prevAlarm = findAlarmByUuid(uuid);
			if (prevAlarm == null) {

				// create new alarm element and read settings
				// from preferences for current entry

				AlarmSettings alarm = new AlarmSettings(this, uuid);
                alarms.add(alarm);
			}
		}
	}


	/**
	 * Loads all channels
	 */
	private synchronized void loadChannels() {

		final String uuidList = getPreferences().getString(PREF_ChannelUuids, null);
		if (uuidList == null || uuidList.length() == 0) {
			channels = new ArrayList<>();
			return;
		}

		String[] uuids = uuidList.split(",");
        channels = new ArrayList<>(uuids.length);
		// Each UUID builds a channel in stored order. The first one is what getFirstChannel()
		// returns, and PushMessageHandler uses its key to decrypt push messages.
		for (String uuid : uuids) {
			channels.add(new PriveMexChannel(this, uuid));
		}
	}

	/**
	 * Loads all filters
	 */
	private synchronized void loadFilters() {

		// get list of key; if none defined, we create an empty list and exit here
		final String uuidList = getPreferences().getString(PREF_FilterUuids, null);
		if (uuidList == null || uuidList.length() == 0) {
            filters = new ArrayList<>();
            return;
		}

		String[] uuids = uuidList.split(",");
        filters = new ArrayList<>(uuids.length);
		for (String uuid : uuids) {
			// Empty parts are skipped; ",a" splits into "" and "a" and yields one filter.
			if (uuid.length() != 0) {
				TelegramFilterList filter = new TelegramFilterList(this, uuid);
				filters.add(filter);
			}
		}
	}

	/**
	 * Loads the general settings from shared preferences and stores them temporarily.
     * The data is saved again when the save() method is called.
	 */
	private void loadSettings() {

        // A missing version reads as 0, which the constructor treats as older than every upgrade
        // threshold.
        version = preferences.getInt(PREF_Version, 0);

        // These defaults apply only when a key has never been written. saveSettings() writes every
        // one of these keys, so after the first save the defaults no longer take effect.
        runService = preferences.getBoolean(PREF_ServiceEnabled, true);
        numVisibleTelegrams = preferences.getInt(PREF_NumVisibleTelegrams, 25);
        popupTimeout = preferences.getInt(PREF_PopupTimeout, 60);

        license = preferences.getString(PREF_License, "");
        licenseKey = preferences.getString(PREF_LicenseKey, "");
        valid = preferences.getInt(PREF_LicenseValid, 0);
        serial = preferences.getString(PREF_Serial, "");
        fcmToken = preferences.getString(PREF_FcmToken, "");
        deviceToken = preferences.getString(PREF_DeviceToken, "");
        registerToken = preferences.getString(PREF_RegisterToken, "");
        licenseContact = preferences.getInt(PREF_LicenseContact, 0);

        eulaAccepted = preferences.getBoolean(PREF_EulaAccepted, false);
        showMode = preferences.getInt(PREF_ShowMode, 1);

        alarmStream = preferences.getInt(PREF_AlarmStream, 0);
        // The default is the platform's base Theme style resource id.
        theme = preferences.getInt(PREF_Theme, android.R.style.Theme);

        alarmsEnabled = preferences.getBoolean(PREF_AlarmsEnabled, true);

        licenseInfo = preferences.getString(PREF_LicenseInfo, "");

        traceEnabled = preferences.getBoolean(PREF_Trace, false);

        alarmsDisableTimeEnabled = preferences.getBoolean(PREF_AlarmsDisableTimeEnabled, false);
        alarmsEnableTimeEnabled = preferences.getBoolean(PREF_AlarmsEnableTimeEnabled, false);
        // Both times default to 0, which is 00:00 in the hh*60+mm encoding.
        alarmsDisableTime = preferences.getInt(PREF_AlarmsDisableTime, 0);
        alarmsEnableTime = preferences.getInt(PREF_AlarmsEnableTime, 0);

        alarmsVolume = preferences.getInt(PREF_AlarmsVolume, 100);
        personalStatus = preferences.getInt(PREF_PersonalStatus, 0);

        wearableNotifications = preferences.getBoolean(PREF_WearableNotifications, false);
        sendPhoneNumber = preferences.getBoolean(PREF_PhoneNumber, true);
	}

	/**
	 * Adds one channel with a random UUID when none were loaded. After construction the list is
	 * therefore never empty, and getFirstChannel() does not return null.
	 */
	private void ensureDefaultChannel() {
		if (channels.size() == 0) {
			final PriveMexChannel channel = new PriveMexChannel(this, UUID.randomUUID().toString());
			channels.add(channel);
		}
	}

	/**
	 * Used by the version-20 upgrade; it overrides whatever stream value was loaded.
	 */
	private void setDefaultAlarmStream() {
		alarmStream = AudioManager.STREAM_ALARM;
	}

	private void setDefaultVolume() {
		// Reads a key that this class never writes, so a value can only come from older stored
		// data. When the key is absent, the default true gives a volume of 100; a stored false
		// gives 0.
		alarmsVolume = preferences.getBoolean("alarmsSetMaxVolume", true) ? 100 : 0;
	}

	/**
	 * Boxed, but loadSettings() always fills it from getBoolean and the setter takes a primitive,
	 * so getTraceEnabled() can unbox it without a null.
	 */
	private Boolean traceEnabled;

    /**
     * Epoch day of the last successful license contact, set by LicenseManager. needsRenewal() and
     * isLicenseExpired() compare it with today; the default 0 counts as long past.
     */
    private int licenseContact;
    private String licenseInfo;
    private String license;
    private String serial;
    private String fcmToken;
    private String deviceToken;
    private String registerToken;

    private String licenseKey;
    private int valid;

    private SharedPreferences preferences;

	/**
	 * Raw lists holding PriveMexChannel, TelegramFilterList and AlarmSettings respectively; every
	 * access casts the elements to that type.
	 */
	private List channels;
	private List filters;
	private List alarms;

	private int alarmsVolume;
	private int personalStatus;

	private int numVisibleTelegrams;
	private int popupTimeout;

	private int showMode;
	private int alarmStream;

	private boolean eulaAccepted;

	private boolean runService;
	private boolean alarmsEnabled;

	private boolean alarmsDisableTimeEnabled;
	private boolean alarmsEnableTimeEnabled;
	/**
	 * For example, 22:30 is stored as 22*60+30 = 1350 and 07:05 as 425.
	 */
	private int alarmsDisableTime; // in hh*60+mm
	private int alarmsEnableTime; // in hh*60+mm

	private int theme;
	private int version;

	private boolean wearableNotifications;
	private boolean sendPhoneNumber;

	private boolean enableAccessControl;
	private boolean accessControlRestrictAlarms;
	private boolean accessControlRestrictChannelSettings;
	private boolean accessControlRestrictGlobalSettings;
	/**
	 * Kept as cleartext in memory; only saveSettings() encrypts it before storing.
	 */
	private String accessPassword;
	
	public int getLicenseContact() {
		return licenseContact;
	}

	/**
	 * Allows ten entries more than the configured visible count; the default of 25 gives 35.
	 */
	public int getDisplayLimit() {
		return numVisibleTelegrams + 10;
	}

	public int getNumVisibleTelegrams() {
		return numVisibleTelegrams;
	}

	public int getPopupTimeout() {
		return popupTimeout;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public String getRegisterToken() {
		return registerToken;
	}

	public boolean isRunService() {
		return runService;
	}

	public String getSerial() {
		return serial;
	}

	public int getShowMode() {
		return showMode;
	}

	public int getTheme() {
		return theme;
	}

	public boolean getTraceEnabled() {
		return traceEnabled;
	}

	public int getVersion() {
		return version;
	}

	public boolean isWearableNotifications() {
		return wearableNotifications;
	}

	/**
	 * Writes every scalar field through one editor and commits synchronously. The three lists are
	 * not written here, because the add and remove methods persist their UUID lists themselves.
	 */
	public void saveSettings() {
        final SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(PREF_ServiceEnabled, runService);
        // Writes the constant rather than the field, so any save marks the stored settings as
        // current.
        editor.putInt(PREF_Version, CURRENT_VERSION);
        editor.putInt(PREF_NumVisibleTelegrams, numVisibleTelegrams);
        editor.putInt(PREF_PopupTimeout, popupTimeout);

        editor.putString(PREF_License, license);
        editor.putString(PREF_LicenseKey, licenseKey);
        editor.putInt(PREF_LicenseValid, valid);
        editor.putString(PREF_Serial, serial);
        editor.putString(PREF_FcmToken, fcmToken);
        editor.putString(PREF_DeviceToken, deviceToken);
        editor.putString(PREF_RegisterToken, registerToken);
        editor.putInt(PREF_LicenseContact, licenseContact);

        editor.putBoolean(PREF_EulaAccepted, eulaAccepted);
        editor.putInt(PREF_ShowMode, showMode);
        editor.putInt(PREF_AlarmStream, alarmStream);
        editor.putInt(PREF_Theme, theme);
        editor.putString(PREF_LicenseInfo, licenseInfo);
        editor.putBoolean(PREF_Trace, traceEnabled);
        editor.putBoolean(PREF_WearableNotifications, wearableNotifications);
        editor.putBoolean(PREF_PhoneNumber, sendPhoneNumber);
        editor.putBoolean(PREF_AlarmsEnabled, alarmsEnabled);

        editor.putBoolean(PREF_AlarmsDisableTimeEnabled, alarmsDisableTimeEnabled);
        editor.putBoolean(PREF_AlarmsEnableTimeEnabled, alarmsEnableTimeEnabled);
        editor.putInt(PREF_AlarmsDisableTime, alarmsDisableTime);
        editor.putInt(PREF_AlarmsEnableTime, alarmsEnableTime);
        editor.putInt(PREF_AlarmsVolume, alarmsVolume);

        editor.putInt(PREF_PersonalStatus, personalStatus);

        editor.putBoolean(PREF_EnableAccessControl, enableAccessControl);
        editor.putBoolean(PREF_AccessControlRestrictAlarms, accessControlRestrictAlarms);
        editor.putBoolean(PREF_AccessControlRestrictChannels, accessControlRestrictChannelSettings);
        editor.putBoolean(PREF_AccessControlRestrictGlobal, accessControlRestrictGlobalSettings);

        try {
	        // A new salt is generated on each save, so the stored value changes even when the
	        // password does not. The salt is placed first because loading reads the first 40
	        // characters back as the salt.
	        String passwordSalt = AesCrypto.generateSalt();
	        SecretKey passwordKey = AesCrypto.deriveKey("ACCESS_PASSWORD_KEY_PLACEHOLDER", passwordSalt);
	        String encodedPassword = AesCrypto.encrypt(passwordKey, accessPassword);
	        editor.putString(PREF_AccessControlPassword, passwordSalt+encodedPassword);
        } catch (Exception e) {
	        // On failure the editor never receives a new password value, so the previously stored
	        // one remains, and the other settings are still committed below.
	        Log.e(TAG, "Error while saving access password: "+e.getMessage());
        }

		// commit() returns false when the write fails. The user then sees a short toast, and the
		// in-memory values keep what was set.
		if (!editor.commit()) {
			Toast.makeText(context, "Konnte Einstellungen nicht speichern", Toast.LENGTH_SHORT).show();
		}
	}

    public void setEnableAccessControl(boolean enableAccessControl) {
        this.enableAccessControl = enableAccessControl;
    }

    public void setAccessControlRestrictAlarms(boolean accessControlRestrictAlarms) {
        this.accessControlRestrictAlarms = accessControlRestrictAlarms;
    }

    public void setAccessControlRestrictChannelSettings(boolean accessControlRestrictChannelSettings) {
        this.accessControlRestrictChannelSettings = accessControlRestrictChannelSettings;
    }

    public void setAccessControlRestrictGlobalSettings(boolean accessControlRestrictGlobalSettings) {
        this.accessControlRestrictGlobalSettings = accessControlRestrictGlobalSettings;
    }

    public void setAccessPassword(String accessPassword) {
        this.accessPassword = accessPassword;
    }

    public void setAlarmStream(int alarmStream) {
        this.alarmStream = alarmStream;
    }

    public synchronized AlarmSettings addAlarm() {
		// Creates the alarm with a random UUID. The whole UUID list is rebuilt from the in-memory
		// order and committed before the alarm saves its own settings, so a later reload finds the
		// UUID listed.
		final AlarmSettings alarm = new AlarmSettings(this, UUID.randomUUID().toString());
		alarms.add(alarm);

		final StringBuilder sb = new StringBuilder();
		for (Object el : alarms) {
			final AlarmSettings tf = (AlarmSettings)el;
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(tf.getUuid());
		}

		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREF_AlarmUuids, sb.toString());
		editor.commit();

		alarm.save(this);

		return alarm;
	}

    public void setAlarmsVolume(int alarmsVolume) {
        this.alarmsVolume = alarmsVolume;
    }

    /**
     * Appends the new key to the stored string instead of rebuilding it from the list. A missing
     * key stores only the new key, e.g. "k1"; an existing "k1" becomes "k1,k2".
     */
    public synchronized TelegramFilterList addFilter() {
		final TelegramFilterList filter = new TelegramFilterList(this, UUID.randomUUID().toString());
		filters.add(filter);

		final String uuidList = getPreferences().getString(PREF_FilterUuids, null);
		final SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(PREF_FilterUuids, uuidList == null ? filter.getKey() : uuidList + ","+filter.getKey());
		editor.commit();

		filter.saveFilters(this);

		return filter;
	}

    public void setAlarmsDisableTime(int alarmsDisableTime) {
        this.alarmsDisableTime = alarmsDisableTime;
    }

    /**
     * Null is ignored. The remaining UUIDs are joined in their current order and committed, and
     * then the removed alarm deletes its own stored settings.
     */
    public synchronized void removeAlarm(AlarmSettings alarm) {
		if (alarm != null) {
			alarms.remove(alarm);

			StringBuffer sb = new StringBuffer();
			for (Object a : alarms) {
				final AlarmSettings af = (AlarmSettings)a;
				if (sb.length() > 0) sb.append(',');
				sb.append(af.getUuid());
			}

			final SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(PREF_AlarmUuids, sb.toString());
			editor.commit();

			alarm.delete(this);
		}
	}

    public void setAlarmsEnableTime(int alarmsEnableTime) {
        this.alarmsEnableTime = alarmsEnableTime;
    }

    /**
     * Null is ignored. The key list is rebuilt from the remaining filters and committed, and then
     * the removed filter clears its own stored entries.
     */
    public synchronized void removeFilter(TelegramFilterList filterList) {
		if (filterList != null) {
			filters.remove(filterList);

			StringBuffer sb = new StringBuffer();
			for (Object a : filters) {
				final TelegramFilterList af = (TelegramFilterList)a;
				if (sb.length() > 0) sb.append(',');
				sb.append(af.getKey());
			}

			final SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString(PREF_FilterUuids, sb.toString());
			editor.commit();

			filterList.clearFilters(this);
		}
	}

    public void setAlarmsEnabled(boolean alarmsEnabled) {
        this.alarmsEnabled = alarmsEnabled;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public boolean isAccessControlRestrictAlarms() {
        return accessControlRestrictAlarms;
    }

    public void setAlarmsDisableTimeEnabled(boolean alarmsDisableTimeEnabled) {
        this.alarmsDisableTimeEnabled = alarmsDisableTimeEnabled;
    }

    public boolean isEnableAccessControl() {
        return enableAccessControl;
    }

    public void setAlarmsEnableTimeEnabled(boolean alarmsEnableTimeEnabled) {
        this.alarmsEnableTimeEnabled = alarmsEnableTimeEnabled;
    }

    public boolean isAccessControlRestrictGlobalSettings() {
        return accessControlRestrictGlobalSettings;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public boolean isAccessControlRestrictChannelSettings() {
        return accessControlRestrictChannelSettings;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getAccessPassword() {
        return accessPassword;
    }

    public void setLicenseContact(int licenseContact) {
        this.licenseContact = licenseContact;
    }

    /**
     * Matches by exact string equality, using compareTo() == 0, and returns the first match or
     * null. A null uuid makes compareTo throw NullPointerException as soon as any alarm is
     * checked.
     */
    public synchronized AlarmSettings findAlarmByUuid(String uuid) {
		for (Object el : alarms) {
			AlarmSettings alarm = (AlarmSettings)el;
			if (alarm.getUuid().compareTo(uuid) == 0) {
				return alarm;
			}
		}
		return null;
	}

    public void setNumVisibleTelegrams(int numVisibleTelegrams) {
        this.numVisibleTelegrams = numVisibleTelegrams;
    }

    public int getAlarmStream() {
        return alarmStream;
    }

	public void setPopupTimeout(int popupTimeout) {
		this.popupTimeout = popupTimeout;
	}

	public int getAlarmsVolume() {
		return alarmsVolume;
	}

	public void setRegisterToken(String registerToken) {
        this.registerToken = registerToken;
    }

    public synchronized AlarmSettings[] getAlarms() {
		return (AlarmSettings[])alarms.toArray(NO_ALARMS);
	}

    public void setRunService(boolean runService) {
        this.runService = runService;
    }

    public int getAlarmsDisableTime() {
        return alarmsDisableTime;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getAlarmsEnableTime() {
        return alarmsEnableTime;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    /**
     * Same first-match lookup by exact UUID as findAlarmByUuid(); it returns null when no channel
     * matches.
     */
    public PriveMexChannel findChannelByUuid(String key) {
		for (Object el : channels) {
			PriveMexChannel channel = (PriveMexChannel)el;
			if (channel.getUuid().compareTo(key) == 0) {
				return channel;
			}
		}
		return null;
	}

    public boolean isAlarmsEnabled() {
        return alarmsEnabled;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public synchronized PriveMexChannel[] getChannels() {
		return (PriveMexChannel[])channels.toArray(NO_CHANNELS);
	}

	public void setWearableNotifications(boolean wearableNotifications) {
		this.wearableNotifications = wearableNotifications;
	}

	/**
	 * Index 0 is either the first UUID in the stored list or the default channel added during
	 * construction.
	 */
	public synchronized PriveMexChannel getFirstChannel() {
		if (channels.size() > 0) {
			return (PriveMexChannel)channels.get(0);
		} else {
			return null;
		}
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public boolean isAlarmsDisableTimeEnabled() {
		return alarmsDisableTimeEnabled;
	}

	public boolean isAlarmsEnableTimeEnabled() {
		return alarmsEnableTimeEnabled;
	}

	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public String getFcmToken() {
		return fcmToken;
	}

    public synchronized TelegramFilterList findFilterByUuid(String uuid) {
		for (Object el : filters) {
			TelegramFilterList tfl = (TelegramFilterList)el;
			if (tfl.getKey().compareTo(uuid) == 0) {
				return tfl;
			}
		}
		return null;
	}
}
