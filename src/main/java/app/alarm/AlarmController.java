/*
 * Drives the audible and visual side of an alarm for the service: it plays a ringtone, speaks text
 * through a speech engine, vibrates, wakes the screen to show a popup activity and opens
 * navigation to a coordinate. Instances come from create(), which builds the controller and then
 * its speech engine. scheduleAlarm registers the controller with the scheduler under a fresh id.
 * When onAlarm later fires with that same id, the ringtone stops and the popup closes. The stored
 * alarm id, the current ringtone and the last telegram are the state these calls share.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import app.support2.ObservableList;
import app.support2.StringUtils;

import de.privemex.mobile.AlarmCallback;
import de.privemex.mobile.PriveMexAlarmScheduler;
import de.privemex.mobile.PriveMexPopupTelegram;
import de.privemex.mobile.KeyguardHelper;
import de.privemex.mobile.TtsSpeaker;
import de.privemex.mobile.WakeLockHelper;
import de.privemex.mobile.activity.PriveMexAlarmPopup;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

public class AlarmController implements AlarmCallback {

    /**
     * Log tag for every error logged in this class.
     */
    public static final String TAG = "b";
    private final PriveMexService service;
    private final AudioManager audioManager;

    private TtsSpeaker ttsSpeaker = null;

    private Ringtone ringtone = null;
    /**
     * Receives one PriveMexPopupTelegram per shown popup and is handed out through getPopupQueue;
     * nothing in this class removes entries.
     */
    private ObservableList popupQueue = new ObservableList();

    /**
     * Compared by reference in showTelegramPopup, so the same telegram object is not shown twice
     * in a row.
     */
    private PriveMexTelegram lastTelegram = null;

    /**
     * -1 means no alarm is scheduled; otherwise it is the scheduler's id that onAlarm and
     * cancelScheduledAlarm match against.
     */
    private int alarmId = -1;

    /**
     * Always throws, so instances come only from create() or through the protected constructor.
     */
    public AlarmController() throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    protected AlarmController(PriveMexService service) {

        if (service == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        this.service = service;
        // applyVolume and playRingtone return early when this cast of the audio service is null.
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

        KeyguardHelper.init(service);
    }

    /**
     * Speech engine is created after construction, so ttsSpeaker stays null until then.
     */
    public static AlarmController create(PriveMexService service) {
        AlarmController result = new AlarmController(service);
        result.createTts();
        return result;
    }

    /**
     * Sets the stream to a percentage of its maximum, rounding down by integer division: 70 % of a
     * maximum of 15 gives 1050 / 100 = 10. With respectSilentMode set, it does nothing unless the
     * ringer is in normal mode, and it writes only when the level differs from the current one.
     */
    private void applyVolume(int streamType, int streamVolumePercentage, boolean respectSilentMode) {

        if (this.audioManager == null) {
            return;
        }

        if (respectSilentMode) {
            if (this.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;
            }
        }

        int maxVolume = this.audioManager.getStreamMaxVolume(streamType);
        int playVolume = (streamVolumePercentage * maxVolume) / 100;
        int currentVolume = this.audioManager.getStreamVolume(streamType);

        if (currentVolume != playVolume) {
            // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the volume change itself from making a sound or
            // vibrating.
            this.audioManager.setStreamVolume(streamType, playVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    @Override
    public void onAlarm(int alarmId) {
        // Only the alarm this controller last scheduled acts here; callbacks carrying any other id
        // are ignored.
        if (alarmId == this.alarmId) {
            stopRingtone();
            closeAlarmPopup();
        }
    }

    public void stopRingtone() {
        if (this.ringtone != null) {
            // The field is cleared before stop(), so a failing stop still leaves no ringtone
            // recorded and a second call does nothing.
            Ringtone ringtone = this.ringtone;
            this.ringtone = null;

            try {
                ringtone.stop();
            } catch (Exception e) {
                Log.e(TAG, "Error: " + e.toString());
            }
        }
    }

    public void closeAlarmPopup() {
        // Releases the wake lock taken in showTelegramPopup before asking the popup activity to
        // close.
        WakeLockHelper.releaseWakeLock();
        PriveMexAlarmPopup.sendCancelForeground(this.service);
    }

    public void cancelScheduledAlarm() {

        if (this.alarmId != -1) {
            // The id is cleared first so the controller stops treating the alarm as its own; then
            // both the scheduled alarm and its callback registration are removed.
            int id = this.alarmId;
            this.alarmId = -1;
            PriveMexAlarmScheduler.cancelAlarm(this.service, id);
            PriveMexAlarmScheduler.removeCallback(id);
        }
    }

    public void shutdownTts() {
        if (this.ttsSpeaker != null) {
            // After shutdown the field is null, so speak returns early and isTtsAvailable returns
            // false.
            this.ttsSpeaker.shutdown(this.service);
            this.ttsSpeaker = null;
        }
    }

    public void playRingtone(String ringtoneUri, boolean respectSilentMode, boolean adjustVolume, int streamType, int streamVolumePercentage) {
        try {
            // A null or empty uri, a missing audio manager, or a non-normal ringer with
            // respectSilentMode set each return without playing.
            if (StringUtils.isEmpty(ringtoneUri)) {
                return;
            }

            if (this.audioManager == null) {
                return;
            }

            if (respectSilentMode && this.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                return;
            }

            // A previous ringtone is stopped before it is replaced, so only one plays through this
            // controller.
            if (this.ringtone != null) {
                try {
                    this.ringtone.stop();
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.toString());
                }
            }

            Uri notificationUri = Uri.parse(ringtoneUri);
            Ringtone ringtone = RingtoneManager.getRingtone(this.service, notificationUri);

            ringtone.setStreamType(streamType);

            // Volume is applied after the stream type is set, so the level goes to the stream the
            // ringtone will play on.
            if (adjustVolume) {
                applyVolume(streamType, streamVolumePercentage, respectSilentMode);
            }

            ringtone.play();
            // The ringtone is stored only after play() returns; any exception is logged and leaves
            // the field unchanged.
            this.ringtone = ringtone;
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
        }
    }

    public void showTelegramPopup(PriveMexTelegram telegram, int alarmStartDelaySeconds) {
        // This is a reference comparison, so an equal but distinct telegram object passes and is
        // shown again.
        if (this.lastTelegram == telegram) {
            return;
        }
        this.lastTelegram = telegram;

        this.popupQueue.add(new PriveMexPopupTelegram(telegram, alarmStartDelaySeconds));

        Context context = this.service;
        // A full wake lock keeps the screen on for the popup until closeAlarmPopup releases it.
        WakeLockHelper.acquireFullWakeLock(context);

        Intent intent = new Intent(context, PriveMexAlarmPopup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The telegram's timestamp reaches the popup activity as the "since" extra.
        intent.putExtra("since", telegram.getTimestamp());
        context.startActivity(intent);
    }

    public void openNavigation(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        // Builds a navigation view intent whose query is the latitude and longitude joined by a
        // comma.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latLng.latitude + "," + latLng.longitude));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The wake lock is held only while the activity starts; finally releases it even when
        // startActivity throws.
        WakeLockHelper.acquireFullWakeLock(this.service);
        try {
            this.service.startActivity(intent);
        } finally {
            WakeLockHelper.releaseWakeLock();
        }
    }

    public void speak(String message, boolean respectSilentMode, boolean adjustVolume, int streamType, int streamVolumePercentage) {

        if (message == null) {
            throw new IllegalArgumentException("TTS text is null");
        }

        // The silent-mode check comes before the engine check, and volume is changed only when an
        // engine exists to speak.
        if (respectSilentMode && this.audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }

        if (this.ttsSpeaker == null) {
            return;
        }

        if (adjustVolume) {
            applyVolume(streamType, streamVolumePercentage, respectSilentMode);
        }

        this.ttsSpeaker.speak(message, streamType);
    }

    public void vibrate(long[] pattern) {
        try {
            Vibrator vibrator = (Vibrator) this.service.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat index -1 plays the pattern once; any exception from the service or pattern is
            // only logged.
            vibrator.vibrate(pattern, -1);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e.toString());
        }
    }

    public ObservableList getPopupQueue() {
        return this.popupQueue;
    }

    public boolean isTtsAvailable() {
        // False when no engine was created or it was shut down; otherwise the engine reports its
        // own state.
        return this.ttsSpeaker == null ? false : this.ttsSpeaker.isActive();
    }

    public void scheduleAlarm(int delaySeconds) {
        // Any earlier alarm is cancelled first, so at most one scheduled alarm belongs to this
        // controller at a time.
        this.cancelScheduledAlarm();
        // The controller registers itself so that the scheduler can call onAlarm with the returned
        // id.
        int alarmId = PriveMexAlarmScheduler.addCallback(this);
        this.alarmId = alarmId;
        PriveMexAlarmScheduler.schedule(this.service, alarmId, delaySeconds);
    }

    protected void createTts() {

        TtsSpeaker tts = null;

        // Build.VERSION.SDK is the API level as a string; it is parsed here for comparison with
        // CUPCAKE.
        int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);

        // API level 3 gets no speech engine, leaving ttsSpeaker null.
        if (!(sdkVersion == android.os.Build.VERSION_CODES.CUPCAKE)) {

            tts = new TtsSpeaker(this.service);
        }

        this.ttsSpeaker = tts;
    }
}
