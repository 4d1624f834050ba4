/*
 * Base for the alarm and foreground notifiers. A static helper registers a low-importance,
 * publicly visible channel without a badge, and the builder factories create NotificationCompat
 * builders for a channel, optionally in a group.
 */
package app.alarm;

import android.app.NotificationChannel;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.support.NotificationChannelFactory;

public class NotificationHelper {

    protected static String createChannel(
            NotificationManagerCompat manager,
            String id,
            String name,
            @Nullable Uri soundUri,
            @Nullable long[] pattern
    ) {

        // Every channel made here gets low importance; a null sound makes the channel silent.
        int importance = NotificationManagerCompat.IMPORTANCE_LOW;
        NotificationChannel channel = NotificationChannelFactory.createChannel(id, name, importance);

        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        channel.setShowBadge(false);
        channel.setSound(soundUri, null);
        channel.setVibrationPattern(pattern);

        manager.createNotificationChannel(channel);

        return id;
    }

    protected NotificationCompat.Builder createBuilder(Context context, String id, String group) {
        return newBuilder(context, id)
                .setGroup(group);
    }

    protected NotificationCompat.Builder newBuilder(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }
}
