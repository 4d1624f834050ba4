package app.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.privemex.mobile.PendingIntentFlags;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexMainActivity;
import de.privemex.mobile.service.PriveMexService;

/**
 * Owns the persistent service notification, always posted under id 13.
 */
public class ForegroundNotifier extends NotificationHelper {

    private NotificationCompat.Builder builder;
    private NotificationManagerCompat notificationManager;
    private PriveMexService service;

    /**
     * Public no-arg constructor always throws, forcing construction through create().
     */
    public ForegroundNotifier() throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    protected ForegroundNotifier(PriveMexService service) {
        if (service == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        this.notificationManager = NotificationManagerCompat.e(service);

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
        // Title and message passed here are the same text.
        this.builder = createForegroundBuilder(service, "de.privemex.mobile.SERVICE", R.drawable.ic_stat_white_broken, "PriveMex Mobile", "PriveMex Mobile");
    }

    public static ForegroundNotifier create(PriveMexService service) {
        return new ForegroundNotifier(service);
    }

    private NotificationCompat.Builder createForegroundBuilder(Context context, String channelId, int smallIconResId, String title, String message) {

        Intent contentIntent = new Intent(context, PriveMexMainActivity.class);
        // Request code 0 and immutable flags; tapping opens the main activity.
        PendingIntent intent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntentFlags.immutableFlag);

        return newBuilder(context, channelId)
                .X(smallIconResId)
                .D(title)
                .C(message)
                .B(intent)
                .v(NotificationCompat.CATEGORY_SERVICE)
                .O(NotificationCompat.PRIORITY_DEFAULT)
                .P(true);
    }

    public void cancelForeground() {
        notificationManager.b(13);
    }

    public void resetProgress() {
        // Zero max and progress with non-indeterminate hides the progress bar.
        builder.L(0, 0, false);
        notificationManager.g(13, builder.g());
    }

    public Notification getNotification() {
        return builder.g();
    }

    public void onIdle() {

    }

    public void updateProgress(int total, int progress, int oscillate) {
        // Any nonzero oscillate value shows an indeterminate bar.
        builder.L(total, progress, oscillate != 0);
        notificationManager.g(13, builder.g());
    }

    public void updateIcon(int smallIconResId) {
        builder.X(smallIconResId);
        notificationManager.g(13, builder.g());
    }

    /**
     * The title argument is ignored; only message and icon change.
     */
    public void updateText(int smallIconResId, String title, String message) {
        builder.C(message);
        builder.X(smallIconResId);
        notificationManager.g(13, builder.g());
    }

}
