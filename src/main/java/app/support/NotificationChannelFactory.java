/*
 * Builds a NotificationChannel from an id, display name and importance level through one static
 * call.
 */
package app.support;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importanceType) {
        return new NotificationChannel(id, name, importanceType);
    }
}
