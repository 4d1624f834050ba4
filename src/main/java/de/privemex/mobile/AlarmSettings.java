/*
 * Holds one user-defined alarm: its filter list and how it reacts to a telegram through popup,
 * navigation, LED, vibration, speech and ringtone. Values are kept in SharedPreferences under keys
 * prefixed by the alarm's uuid. load reads them, save writes them and adds the uuid to the
 * comma-separated alarm list, and delete removes them. matchesFilter decides whether a telegram
 * applies. notifyTelegram then resolves each output from the alarm's own fields, lets flags on the
 * telegram's recipient profile override them, and drives the app.alarm.AlarmController player.
 */
package de.privemex.mobile;

import android.content.SharedPreferences;
import android.provider.Settings;

import app.alarm.AlarmController;
import de.privemex.mobile.models.PriveMexLocation;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;
import app.filter.TelegramFilter;
import app.filter.TelegramFilterList;
import model.AlarmProfile;
import app.support2.StringUtils;

public class AlarmSettings {
    private AppSettings store;
    private TelegramFilterList filterList;
    private String description = "";

    /**
     * Bit set: 1 shows a popup and 2 opens navigation when the telegram has a location, so 3
     * enables both.
     */
    private int popupType = 1;
    /**
     * These field defaults hold only for the constructor that skips preferences; load uses its own
     * defaults, and there doVibrate defaults to true.
     */
    private boolean doVibrate = false;
    private int vibrateTimes = 5;
    private int vibrateMode = 0;
    /**
     * 0 means no speech, 1 speaks this alarm's description, 2 the telegram's short description, 3
     * its long description, and 4 the telegram's message text.
     */
    private int ttsMode = 0;
    private String playSoundFileName = null;
    private boolean checkRingerMode = true;
    private boolean doLed = false;
    private int ledColor = 0;
    private int blindTime = 0;
    /**
     * Prefix of every preference key for this alarm; empty for the instance without a filter list.
     */
    private final String uuid;


    /**
     * Profile flag 512 forces the LED off and is checked before flag 256, which forces it on;
     * otherwise doLed decides.
     */
    private boolean useLed(AlarmProfile profile) {
        if (profile != null) {
            if (profile.hasFlag(512)) {
                return false;
            }
            if (profile.hasFlag(256)) {
                return true;
            }
        }
        return this.doLed;
    }

    /**
     * True only when popupType bit 2 is set and the telegram carries a location with coordinates.
     */
    private boolean hasLocation(AlarmProfile alarmProfile, PriveMexTelegram telegram) {
        if ((this.popupType & 2) == 2) {
            PriveMexLocation location = telegram.getLocation();
            if (location != null && location.getLatLng() != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Profile flag 16384 hands the decision to the profile, whose flag 8192 then gives the answer.
     * Otherwise popupType bit 1 decides, so popupType 2 shows no popup.
     */
    private boolean shouldPopup(AlarmProfile alarmProfile) {
        if (alarmProfile != null) {
            if (alarmProfile.hasFlag(16384)) {
                return alarmProfile.hasFlag(8192);
            } else {
                return (this.popupType & 1) == 1;
            }
        } else {
            return (this.popupType & 1) == 1;
        }
    }

    /**
     * Profile flag 128 forces vibration off and is checked before flag 64, which forces it on;
     * otherwise doVibrate decides.
     */
    private boolean shouldVibrate(AlarmProfile alarmProfile) {
        if (alarmProfile != null) {
            if (alarmProfile.hasFlag(128)) {
                return false;
            }
            if (alarmProfile.hasFlag(64)) {
                return true;
            }
        }
        return this.doVibrate;
    }

    /**
     * Profile flag 32 silences the alarm. A non-empty profile ringtone replaces this alarm's
     * sound, and the literal value "ringtone" maps to the system default ringtone URI. The result
     * may be null or empty, and notifyTelegram treats both as no sound.
     */
    private String resolveRingtone(AlarmProfile alarmProfile) {
        String playSound = this.playSoundFileName;
        if (alarmProfile != null) {
            if (alarmProfile.hasFlag(32)) {
                return null;
            }
            if (!StringUtils.isEmpty(alarmProfile.getRingtone())) {
                playSound = alarmProfile.getRingtone();
                if (playSound.equals("ringtone")) {
                    playSound = Settings.System.DEFAULT_RINGTONE_URI.toString();
                }
            }
        }
        return playSound;
    }

    /**
     * Picks the text by ttsMode and then applies the profile: flag 8 mutes speech, and when there
     * is text or flag 4 is set, a non-empty profile speech replaces it. For example, ttsMode 0
     * with flag 4 and a profile speech speaks the profile text; without flag 4 it stays silent.
     * Unknown modes give null.
     */
    private String resolveSpeech(AlarmProfile alarmProfile, PriveMexTelegram message) {
        String toSay = null;
        switch (this.ttsMode) {
            case 0:
                toSay = null;
                break;
            case 1:
                toSay = this.description;
                break;
            case 2:
                // A missing description gives an empty string rather than null, so speech is still
                // started.
                if (message.getDescription() != null) {
                    toSay = message.getDescription().getShortDescription();
                } else {
                    toSay = "";
                }
                break;
            case 3:
                if (message.getDescription() != null) {
                    toSay = message.getDescription().getLongdescription();
                } else {
                    toSay = "";
                }
                break;
            case 4:
                toSay = message.getMessage();
                break;
        }
        if (alarmProfile != null) {
            if (alarmProfile.hasFlag(8)) {
                return null;
            }
            if (toSay != null || alarmProfile.hasFlag(4)) {
                if (!StringUtils.isEmpty(alarmProfile.getSpeech())) {
                    return alarmProfile.getSpeech();
                }
                return toSay;
            }
            return toSay;
        }
        return toSay;
    }


    /**
     * Each base pattern is a pair of durations repeated vibrateTimes times, and a count of 0 or
     * less is treated as 1. Modes outside 1 to 5 use the first pair. Example: mode 0 with 2 times
     * gives 300,200,300,200, which becomes 0,200,300,200 once the first delay is zeroed.
     */
    public static long[] buildVibratePattern(int vibrateMode, int vibrateTimes) {
        long[] pattern;
        int times = vibrateTimes;
        if (times <= 0) {
            times = 1;
        }
        long[] patShort = {300, 200};
        long[] patShortLong = {100, 200};
        long[] patShortShortLong = {100, 500};
        long[] patLongShort = {200, 200};
        long[] patLongShortLong = {200, 500};
        long[] patLongLong = {500, 500};
        switch (vibrateMode) {
            case 1:
                pattern = patShortLong;
                break;
            case 2:
                pattern = patShortShortLong;
                break;
            case 3:
                pattern = patLongShort;
                break;
            case 4:
                pattern = patLongShortLong;
                break;
            case 5:
                pattern = patLongLong;
                break;
            default:
                pattern = patShort;
                break;
        }
        long[] realPattern = new long[(pattern.length * times)];
        for (int i = 0; i < times; i++) {
            System.arraycopy(pattern, 0, realPattern, pattern.length * i, pattern.length);
        }
        // start vibrating without an initial delay
        realPattern[0] = 0;
        return realPattern;
    }

    /**
     * Builds an alarm with field defaults and no filter list, without reading preferences.
     */
    protected AlarmSettings(AppSettings store) {
        this.uuid = "";
        this.store = store;
        this.filterList = null;
    }

    /**
     * Reads every setting from preferences under this uuid, and creates a filter list if none is
     * stored.
     */
    protected AlarmSettings(AppSettings store, String uuid) {
        this.uuid = uuid;
        this.store = store;
        load(store);
    }

    /**
     * Keys are the uuid, a dot and the field name, for example abc.ttsMode for uuid abc. If the
     * stored filter list uuid is absent or no longer found, a new filter list is added and saved
     * at once. The next load then finds it, and the uuid joins the alarm list.
     */
    private void load(AppSettings store) {
        SharedPreferences prefs = store.getPreferences();
        this.description = prefs.getString(this.uuid + ".description", "");
        this.playSoundFileName = prefs.getString(this.uuid + ".playSoundFileName", null);
        this.popupType = prefs.getInt(this.uuid + ".popupType", 1);
        this.ttsMode = prefs.getInt(this.uuid + ".ttsMode", 0);
        this.doVibrate = prefs.getBoolean(this.uuid + ".doVibrate", true);
        this.vibrateMode = prefs.getInt(this.uuid + ".vibrateMode", 0);
        this.vibrateTimes = prefs.getInt(this.uuid + ".vibrateTimes", 5);
        this.doLed = prefs.getBoolean(this.uuid + ".doLed", false);
        this.ledColor = prefs.getInt(this.uuid + ".ledColor", 0);
        this.checkRingerMode = prefs.getBoolean(this.uuid + ".checkRingerMode", true);
        this.blindTime = prefs.getInt(this.uuid + ".blindTime", 0);
        String filterListUuid = prefs.getString(this.uuid + ".filterListUuid", null);
        if (filterListUuid != null) {
            this.filterList = store.findFilterByUuid(filterListUuid);
        }
        if (this.filterList == null) {
            this.filterList = store.addFilter();
            save(store);
        }
    }

    public void setDoVibrate(boolean doVibrate) {
        this.doVibrate = doVibrate;
    }

    public void setPopupType(int popupType) {
        this.popupType = popupType;
    }

    public void setPlaySoundFileName(String playSoundFileName) {
        this.playSoundFileName = playSoundFileName;
    }

    public void setTtsMode(int ttsMode) {
        this.ttsMode = ttsMode;
    }

    public void setVibrateMode(int vibrateMode) {
        this.vibrateMode = vibrateMode;
    }

    public void setVibrateTimes(int vibrateTimes) {
        this.vibrateTimes = vibrateTimes;
    }

    /**
     * Removes every key that save writes, plus .alarmUuids, .doPlaySound and .doTTS, commits, and
     * then removes the filter list from the store.
     */
    public void delete(AppSettings store) {
        SharedPreferences.Editor editor = store.getPreferences().edit();
        editor.remove(this.uuid + ".description");
        editor.remove(this.uuid + ".alarmUuids");
        editor.remove(this.uuid + ".filterListUuid");
        editor.remove(this.uuid + ".playSoundFileName");
        editor.remove(this.uuid + ".doPlaySound");
        editor.remove(this.uuid + ".popupType");
        editor.remove(this.uuid + ".doTTS");
        editor.remove(this.uuid + ".doVibrate");
        editor.remove(this.uuid + ".vibrateMode");
        editor.remove(this.uuid + ".vibrateTimes");
        editor.remove(this.uuid + ".doLed");
        editor.remove(this.uuid + ".ledColor");
        editor.remove(this.uuid + ".checkRingerMode");
        editor.remove(this.uuid + ".blindTime");
        editor.remove(this.uuid + ".ttsMode");
        editor.commit();
        store.removeFilter(this.filterList);
    }

    /**
     * Does nothing for a null context. Order: a popup, or navigation when there is a location but
     * no popup; then LED, vibration, speech and ringtone. A popup or a non-empty sound schedules a
     * timeout of popupTimeout seconds converted to milliseconds, so 30 gives 30000. A volume of 0
     * passes false as the third argument to speak and playRingtone. A wearable notification
     * follows when enabled.
     */
    public void notifyTelegram(PriveMexService context, PriveMexTelegram message) {
        if (context != null) {
            AlarmProfile alarmProfile = message.getRecipient();
            AlarmController alarmcontroller = context.getAlarmPlayer();
            boolean popup = shouldPopup(alarmProfile);
            boolean hasLocation = hasLocation(alarmProfile, message);
            if (popup) {
                alarmcontroller.showTelegramPopup(message, hasLocation ? 1 : 0);
            } else if (hasLocation) {
                alarmcontroller.openNavigation(message.getLocation().getLatLng());
            }
            if (useLed(alarmProfile)) {
                context.getForegroundNotifier().showLed(16711680, 200, 400);
            }
            if (shouldVibrate(alarmProfile)) {
                alarmcontroller.vibrate(buildVibratePattern(this.vibrateMode, this.vibrateTimes));
            }
            String toSay = resolveSpeech(alarmProfile, message);
            if (toSay != null) {
                alarmcontroller.speak(toSay, this.checkRingerMode, this.store.getAlarmsVolume() != 0, this.store.getAlarmStream(), this.store.getAlarmsVolume());
            }
            String playSound = resolveRingtone(alarmProfile);
            boolean isRingtone = !StringUtils.isEmpty(playSound);
            if (isRingtone) {
                alarmcontroller.playRingtone(playSound, this.checkRingerMode, this.store.getAlarmsVolume() != 0, this.store.getAlarmStream(), this.store.getAlarmsVolume());
            }
            if (isRingtone || popup) {
                alarmcontroller.scheduleAlarm(this.store.getPopupTimeout() * 1000);
            }
            if (this.store.isWearableNotifications()) {
                context.getAlarmNotifications().notifyTelegram(message);
            }
        }
    }

    public boolean isCheckRingerMode() {
        return this.checkRingerMode;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isDoLed() {
        return this.doLed;
    }

    public boolean isDoVibrate() {
        return this.doVibrate;
    }

    public TelegramFilterList getFilterList() {
        return this.filterList;
    }

    public int getPopupType() {
        return this.popupType;
    }

    public String getPlaySoundFileName() {
        return this.playSoundFileName;
    }

    public int getTtsMode() {
        return this.ttsMode;
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getVibrateMode() {
        return this.vibrateMode;
    }

    public int getVibrateTimes() {
        return this.vibrateTimes;
    }

    /**
     * An empty filter list accepts every telegram. Otherwise the filter that findMatching returns
     * must exist and must not be negated, so a negated match rejects the telegram.
     */
    public boolean matchesFilter(PriveMexTelegram priveMexTelegram) {
        if (this.filterList.size() == 0) {
            return true;
        }
        TelegramFilter matching = this.filterList.findMatching(priveMexTelegram);
        return matching != null && !matching.isNegated();
    }

    /**
     * Saves the filter list first, so its key can be stored with the alarm. The uuid is appended
     * to the comma-separated list only when the list does not already contain it: an empty list
     * becomes a, and a becomes a,b. All values are written in one commit.
     */
    public void save(AppSettings store) {
        this.filterList.saveFilters(store);
        SharedPreferences.Editor editor = store.getPreferences().edit();
        String uuids = store.getPreferences().getString(AppSettings.PREF_AlarmUuids, "");
        if (!uuids.contains(this.uuid)) {
            if (uuids.length() == 0) {
                uuids = this.uuid;
            } else {
                uuids = uuids + "," + this.uuid;
            }
            editor.putString(AppSettings.PREF_AlarmUuids, uuids);
        }
        editor.putString(this.uuid + ".description", this.description);
        editor.putString(this.uuid + ".filterListUuid", this.filterList.getKey());
        editor.putString(this.uuid + ".playSoundFileName", this.playSoundFileName);
        editor.putInt(this.uuid + ".popupType", this.popupType);
        editor.putBoolean(this.uuid + ".doVibrate", this.doVibrate);
        editor.putInt(this.uuid + ".vibrateMode", this.vibrateMode);
        editor.putInt(this.uuid + ".vibrateTimes", this.vibrateTimes);
        editor.putBoolean(this.uuid + ".doLed", this.doLed);
        editor.putInt(this.uuid + ".ledColor", this.ledColor);
        editor.putInt(this.uuid + ".ttsMode", this.ttsMode);
        editor.putBoolean(this.uuid + ".checkRingerMode", this.checkRingerMode);
        editor.putInt(this.uuid + ".blindTime", this.blindTime);
        editor.commit();
    }

    public void setCheckRingerMode(boolean checkRingerMode) {
        this.checkRingerMode = checkRingerMode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDoLed(boolean doLed) {
        this.doLed = doLed;
    }
}
