/*
 * Shows one notification per alarm, plus a group summary, in an alarm channel, and keeps the
 * bookkeeping in an AlarmQueue. notifyTelegram skips a payload whose timestamp is already queued,
 * asks the queue for a notification id and posts the notification. dismissAlarm lets the queue
 * free or refill an id, then cancels or reposts that slot. refresh cancels every active alarm and
 * empties the queue. After each of these, updateForegroundState posts the summary under id 100
 * while any alarm is active and removes it when none are.
 */
package app.alarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.privemex.mobile.BroadcastIntents;
import de.privemex.mobile.PendingIntentFlags;
import de.privemex.mobile.R;
import de.privemex.mobile.StatusTracker;
import de.privemex.mobile.models.PriveMexTelegram;
import de.privemex.mobile.service.PriveMexService;

import model.Displayable;
import model.ResponseStatus;
import data.StatusList;

public class AlarmNotifications extends NotificationHelper {

    /**
     * Summary builder, reused for every post of notification 100.
     */
    private NotificationCompat.Builder alarmBuilder;
    private NotificationManagerCompat notificationManager;
    private PriveMexService service;

    /**
     * Alarm ids start at 101, above the summary's fixed id 100, so a per-alarm notification never
     * overwrites the summary.
     */
    private AlarmQueue alarmQueue = new AlarmQueue(101);
    /**
     * Records whether the summary is posted, so it is cancelled once when the queue empties and
     * not on every later update.
     */
    private boolean alarmVisible = false;

    /**
     * Always throws, so instances come only from create() or through the protected constructor.
     */
    public AlarmNotifications() throws IllegalAccessException {
        throw new IllegalAccessException("don't use default constructor, use create()");
    }

    protected AlarmNotifications(PriveMexService service) {

        if (service == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }

        this.notificationManager = NotificationManagerCompat.from(service);

        // Notification channels exist only from Android 8 (API 26); on older versions creation is
        // skipped.
        boolean useManualChannelCreationMethod = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        if (useManualChannelCreationMethod) {
            // The alarm channel gets no sound and no vibration pattern, with the low importance
            // createChannel applies.
            createChannel(
                  notificationManager,
                  "de.privemex.mobile.ALARM",
                  "Alarme",
                  null,
                  null
            );
        }

        this.service = service;
        // service must be assigned before this call, because createAlarmBuilder builds from the
        // field rather than from its context argument.
        this.alarmBuilder = createAlarmBuilder(service, R.drawable.ic_stat_b, "de.privemex.mobile.ALARM", "de.privemex.mobile.ALARM_GROUP");
    }

    public static AlarmNotifications create(PriveMexService service) {
        return new AlarmNotifications(service);
    }

    /**
     * Builder for the group summary; differs from per-alarm builders only by setGroupSummary(true).
     */
    private NotificationCompat.Builder createAlarmBuilder(Context context, int smallIconResId, String channelId, String group) {
        // The same drawable used as the small icon is decoded into a bitmap for the large icon.
        Resources resources = context.getResources();
        Bitmap smallIcon = BitmapFactory.decodeResource(resources, smallIconResId);
        return createBuilder(service, channelId, group)
                .setLargeIcon(smallIcon)
                .setSmallIcon(smallIconResId)
                .setColor(0xB80000)
                .setGroupSummary(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    /**
     * Per-alarm builder: this overloads the helper's createBuilder(context, id, group) by taking
     * an icon id, and it adds the icon, colour and alarm category onto the grouped builder without
     * marking it as a summary.
     */
    private NotificationCompat.Builder createBuilder(Context context, int smallIconResId, String channelId, String group) {
        Resources resources = context.getResources();
        Bitmap smallIcon = BitmapFactory.decodeResource(resources, smallIconResId);
        return createBuilder(context, channelId, group)
                .setLargeIcon(smallIcon)
                .setSmallIcon(smallIconResId)
                .setColor(0xB80000)
                .setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    public void notifyTelegram(Displayable displayable) {
        if (displayable == null) {
            throw new IllegalArgumentException("arguments may not be null");
        }
        // The timestamp is the duplicate key: a displayable whose timestamp is already active or
        // pending is dropped without posting anything.
        if (!alarmQueue.containsTimestamp(displayable.getTimestamp())) {
            AlarmPayload data = new AlarmPayload(displayable.getTimestamp(), displayable);

            AlarmSpec spec = alarmQueue.enqueue(data);

            // A replacing spec reuses an id that is already showing, so the old notification on
            // that id is cancelled before the new one is posted.
            if (spec.replacing) {
                notificationManager.cancel(spec.notificationId);
            }

            notificationManager.notify(spec.notificationId, buildAlarmNotification(service, spec.notificationId, spec.payload));

            // Runs after every queue change, so the summary follows the number of active alarms.
            updateForegroundState(alarmQueue);
        }
    }

    /**
     * Cancels and forgets every active alarm; with the queue now empty, updateForegroundState
     * removes the summary if it is shown.
     */
    public void refresh() {
        cancelAlarms(alarmQueue);
        updateForegroundState(alarmQueue);
    }

    private void cancelAlarms(AlarmQueue alarmQueue) {
        // Notifications are cancelled before the queue is cleared, because the ids come from the
        // active list.
        for (int id : alarmQueue.getActiveIds()) {
            notificationManager.cancel(id);
        }

        alarmQueue.clearActive();
        alarmQueue.clearPending();
    }

    public void dismissAlarm(int id) {
        AlarmResult result = alarmQueue.dismiss(id);
        // Null means the id is not active in the queue; nothing is cancelled and the summary is
        // left as it is.
        if (result == null) {
            return;
        }
        // The slot is always cancelled. When the queue moved a pending payload into it, the same
        // id is posted again with that payload.
        notificationManager.cancel(result.id);
        if (result.hasPayload) {
            notificationManager.notify(result.id, buildAlarmNotification(service, result.id, result.payload));
        }
        updateForegroundState(alarmQueue);
    }

    private void updateForegroundState(AlarmQueue alarmQueue) {

        // size() counts only active alarms, so pending payloads alone do not keep the summary up.
        if (alarmQueue.size() == 0) {
            if (alarmVisible) {
                notificationManager.cancel(100);
                alarmVisible = false;
            }
        } else {

            // The builder is shared, so the title and text are set on it again before each build.
            NotificationCompat.Builder builder = alarmBuilder
                    .setContentTitle("PriveMex Alarm")
                    .setContentText("Alarme");

            Notification notification = builder.build();
            notificationManager.notify(100, notification);
            alarmVisible = true;
        }
    }

    private Notification buildAlarmNotification(PriveMexService service, int id, AlarmPayload data) {

        // setAutoCancel removes the alarm when it is tapped. Title and text come from the payload,
        // and the expanded style shows the full message.
        NotificationCompat.Builder builder = createBuilder(service, R.drawable.ic_stat_b, "de.privemex.mobile.ALARM", "de.privemex.mobile.ALARM_GROUP")
                .setAutoCancel(true)
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(data.getMessage()));

        // Response actions are added to this builder in place, before the delete and click
        // intents.
        this.addStatusActions(service, builder);

        Intent intent = BroadcastIntents.alarmDeletedIntent(service, id);
        // The alarm id is the request code, giving each alarm its own delete PendingIntent that
        // carries its own id.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(service, id, intent, PendingIntentFlags.pendingFlags);
        builder.setDeleteIntent(deleteIntent);

        // Cast fails for any Displayable that is not a PriveMexTelegram.
        Intent clickIntent = BroadcastIntents.alarmClickedIntent(service, id, (PriveMexTelegram) data.telegram);
        PendingIntent contentIntent = PendingIntent.getBroadcast(service, id, clickIntent, PendingIntentFlags.pendingFlags);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    private NotificationCompat.Builder addStatusActions(PriveMexService service, NotificationCompat.Builder builder) {

        // Adds one action per response status in the tracker's report; a missing tracker, report
        // or status array adds none.
        StatusTracker statusTracker = service.getStatusTracker();

        if (statusTracker != null) {
            StatusList statusList = statusTracker.getStatusReport();

            if (statusList != null) {

                ResponseStatus[] statuses = statusList.getStatuses();

                if (statuses != null) {
                    for (int i = 0; i < statuses.length; i++) {

                        // The status value is both the broadcast extra and the PendingIntent
                        // request code, so statuses with different values get separate broadcasts.
                        int id = statuses[i].getValue();

                        Intent intent = new Intent("de.privemex.mobile.UPDATE_RESPONSE");
                        intent.putExtra("de.privemex.mobile.EXTRA_RESPONSE_VALUE", id);
                        PendingIntent responseIntent = PendingIntent.getBroadcast(service, id, intent, PendingIntentFlags.immutableFlag);

                        // The wearable extender asks for the action to be shown inline; the icon
                        // is chosen by the status type.
                        NotificationCompat.Action action = new NotificationCompat.Action.Builder(getStatusIcon(statuses[i].getType()), statuses[i].getDescription(), responseIntent)
                                .extend(new NotificationCompat.Action.WearableExtender()
                                        .setHintDisplayActionInline(true))
                                .build();

                        builder.addAction(action);
                    }
                }
            }
        }

        return builder;
    }

    private int getStatusIcon(ResponseStatus.StatusType statusType) {
        // Maps the three known status types to icons; any other type gets the help icon.
        switch (statusType) {
            case Delayed:
                return R.drawable.ic_watch_later_black_36dp;
            case Available:
                return R.drawable.ic_check_circle_black_36dp;
            case NotAvailable:
                return R.drawable.ic_cancel_black_36dp;
            default:
                return R.drawable.ic_help_black_36dp;
        }
    }
}
