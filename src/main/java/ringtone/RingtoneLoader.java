/*
 * Loads sound lists off the main thread with AsyncTask. doInBackground takes a list of type codes,
 * fetches each type's map from RingtoneUtils and merges them. onPostExecute then passes the merged
 * map to the Callback on the main thread.
 */
package ringtone;

import android.content.Context;
import android.media.RingtoneManager;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

class RingtoneLoader extends AsyncTask {

    private final Callback callback;
    private final Context context;

    RingtoneLoader(Context context, Callback callback) {
        this.callback = callback;
        this.context = context;
    }

    protected final HashMap loadRingtones(ArrayList... typeLists) {
        HashMap ringTones = new HashMap();
        // Only the first parameter list is read, and any further lists are ignored. An empty list
        // yields an empty map.
        Iterator iterator = typeLists[0].iterator();

        while (iterator.hasNext()) {
            Integer type = (Integer) iterator.next();
            LinkedHashMap ringtoneMap;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    ringtoneMap = RingtoneUtils.getRingtones(context);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    ringtoneMap = RingtoneUtils.getNotifications(context);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    ringtoneMap = RingtoneUtils.getAlarms(context);
                    break;
                case RingtonePicker.TYPE_CUSTOM:
                    ringtoneMap = RingtoneUtils.getCustomSounds(context);
                    break;
                default:
                    // An unknown type code aborts the whole background load, so the callback
                    // receives no map.
                    throw new IllegalArgumentException("Invalid ringtone type.");
            }

            // Merging into a HashMap means a key found under several types keeps the value from
            // the type listed last. The insertion order of each LinkedHashMap is also lost.
            ringTones.putAll(ringtoneMap);
        }

        return ringTones;
    }

    protected void deliverResult(HashMap hashMap) {
        super.onPostExecute(hashMap);
        callback.onRingtonesLoaded(hashMap);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return loadRingtones((ArrayList[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((HashMap) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    interface Callback {

        void onRingtonesLoaded(HashMap hashMap);

    }

}
