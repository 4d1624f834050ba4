package ringtone;

import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sound lists for the picker, each a map from title to sound Uri in the system's order.
 */
final class RingtoneUtils {

    /**
     * Sounds added to the picker by the app (RingtonePicker.Builder.addCustomSounds).
     */
    private static final LinkedHashMap customSounds = new LinkedHashMap();

    private RingtoneUtils() {
    }

    /**
     * Synchronized together with getCustomSounds, so a reader never sees a half-replaced map.
     */
    static synchronized void setCustomSounds(Map sounds) {
        customSounds.clear();
        customSounds.putAll(sounds);
    }

    static synchronized LinkedHashMap getCustomSounds(Context context) {
        // Returns a copy, so changes by the caller do not reach the stored sounds.
        return new LinkedHashMap(customSounds);
    }

    static LinkedHashMap getRingtones(Context context) {
        return getSounds(context, RingtoneManager.TYPE_RINGTONE);
    }

    static LinkedHashMap getNotifications(Context context) {
        return getSounds(context, RingtoneManager.TYPE_NOTIFICATION);
    }

    static LinkedHashMap getAlarms(Context context) {
        return getSounds(context, RingtoneManager.TYPE_ALARM);
    }

    private static LinkedHashMap getSounds(Context context, int type) {
        LinkedHashMap sounds = new LinkedHashMap();
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(type);
        Cursor cursor = manager.getCursor();
        // No media provider gives no cursor, and so no sounds of this type.
        if (cursor == null) {
            return sounds;
        }
        while (cursor.moveToNext()) {
            // Titles are the keys. Two sounds with the same title keep only the later Uri, at the
            // position where the title first appeared.
            sounds.put(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), manager.getRingtoneUri(cursor.getPosition()));
        }
        return sounds;
    }
}
