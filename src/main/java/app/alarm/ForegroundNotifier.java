/*
 * Maintains the ongoing service-category notification under fixed id 13, with one builder kept for
 * the notifier's lifetime. Each update method changes the builder, such as progress, icon, text or
 * LED lights, and reposts the whole notification under id 13, so earlier changes carry into later
 * posts. getNotification hands out a built notification without posting it, and cancelForeground
 * removes it.
 */
package app.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.support.NotificationChannelFactory;
import de.privemex.mobile.PendingIntentFlags;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import de.privemex.mobile.service.PriveMexService;

public class ForegroundNotifier extends NotificationHelper {

    /**
     * Shared builder: every post builds from it, so settings made by one method stay in the posts
     * of the others.
     */
    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;
    private PriveMexService service;

    public ForegroundNotifier() throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    protected ForegroundNotifier(PriveMexService service) {
        if (service == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        this.notificationManager = NotificationManagerCompat.from(service);

        // Channel creation applies only from Android 8 on.
        boolean useManualChannelCreationMethod = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        if (useManualChannelCreationMethod) {
            createChannel(
                    notificationManager,
                    "de.privemex.mobile.SERVICE",
                    "Hintergrundservice",
                    null,
                    null
            );
        }

        this.service = service;
        this.builder = createForegroundBuilder(service, "de.privemex.mobile.SERVICE", R.drawable.ic_stat_white_broken, "PriveMex Mobile", "PriveMex Mobile");
    }

    public static ForegroundNotifier create(PriveMexService service) {
        return new ForegroundNotifier(service);
    }

    private NotificationCompat.Builder createForegroundBuilder(Context context, String channelId, int smallIconResId, String title, String message) {

        Intent contentIntent = new Intent(context, PriveMexTelegramsActivity.class);
        // Tapping the notification opens the telegrams activity through an immutable PendingIntent
        // with request code 0.
        PendingIntent intent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntentFlags.immutableFlag);

        return newBuilder(context, channelId)
                .setSmallIcon(smallIconResId)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);
    }

    public void cancelForeground() {
        notificationManager.cancel(13);
    }

    public void resetProgress() {
        // setProgress(0, 0, false) removes the progress bar before the repost.
        builder.setProgress(0, 0, false);
        notificationManager.notify(13, builder.build());
    }

    public Notification getNotification() {
        return builder.build();
    }

    public void onIdle() {

    }

    public void updateProgress(int total, int progress, int oscillate) {
        // Any non-zero oscillate makes the bar indeterminate, in which case the platform ignores
        // total and progress.
        builder.setProgress(total, progress, oscillate != 0);
        notificationManager.notify(13, builder.build());
    }

    public void updateIcon(int smallIconResId) {
        builder.setSmallIcon(smallIconResId);
        notificationManager.notify(13, builder.build());
    }

    public void updateText(int smallIconResId, String title, String message) {
        // Text and icon change together in a single repost; the title set at creation stays.
        builder.setContentText(message);
        builder.setSmallIcon(smallIconResId);
        notificationManager.notify(13, builder.build());
    }

    /**
     * Lights the LED through the service notification, e.g. red 200 ms on, 400 ms off. From
     * Android 8 on lights are a channel's setting, so while the LED is on the notification moves to
     * a channel with lights in that colour; the on and off times stay the device's.
     */
    public void showLed(int argb, int onMs, int offMs) {
        // Below Android 8 the lights set on the builder take effect per notification.
        builder.setLights(argb, onMs, offMs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // a channel's light colour is fixed once it exists: one channel a colour
            String id = "de.privemex.mobile.LED." + Integer.toHexString(argb);
            // lights need at least the default importance; the channel itself stays silent
            NotificationChannel channel = NotificationChannelFactory.createChannel(id, "Alarm-LED", NotificationManagerCompat.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableLights(true);
            channel.setLightColor(argb);
            notificationManager.createNotificationChannel(channel);
            // The builder stays on the LED channel for posts from every other method until
            // cancelLed moves it back.
            builder.setChannelId(id);
        }
        notificationManager.notify(13, builder.build());
    }

    public void cancelLed() {
        // Zero colour and times clear the builder's lights and the builder returns to the service
        // channel; the LED channels already created remain.
        builder.setLights(0, 0, 0);
        builder.setChannelId("de.privemex.mobile.SERVICE");
        notificationManager.notify(13, builder.build());
    }
}
