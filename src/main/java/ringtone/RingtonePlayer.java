/*
 * Owns one MediaPlayer that plays a single sound from a Uri at a time. It must be closed to
 * release the player.
 */
package ringtone;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

final class RingtonePlayer implements Closeable {

    private final MediaPlayer mediaPlayer;
    private final Context context;

    RingtonePlayer(Context context) {
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
    }

    void play(Uri uri) throws IOException {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }

        // reset returns the player to its idle state so setDataSource is allowed again. Because it
        // runs before the empty check, a null or empty Uri leaves the player silent.
        this.mediaPlayer.reset();

        if (uri == null || uri == Uri.EMPTY) {
            Log.w(RingtonePlayer.class.getName(), "playRingtone: Uri is null or empty.");
            return;
        }

        this.mediaPlayer.setDataSource(context, uri);
        this.mediaPlayer.prepare();
        this.mediaPlayer.start();
    }

    @Override
    public void close() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }

        this.mediaPlayer.release();
    }

}
