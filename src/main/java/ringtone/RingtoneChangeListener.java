/*
 * Callback taking a title and Uri; extending Serializable makes implementations serializable.
 */
package ringtone;

import android.net.Uri;

import java.io.Serializable;

public interface RingtoneChangeListener extends Serializable {

    void onRingtoneChanged(String title, Uri uri);

}
