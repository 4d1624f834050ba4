/*
 * Home screen widget drawn from the service singleton and the alarm setting. updateWidgets is
 * static, so other code can redraw all placed widgets at any time. The state falls into three
 * cases: no service means stopped; connected picks its icon and text by the alarm setting;
 * anything else means disconnected.
 */
package de.privemex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import de.privemex.mobile.AppSettings;
import de.privemex.mobile.PendingIntentFlags;
import de.privemex.mobile.R;
import de.privemex.mobile.activity.PriveMexTelegramsActivity;
import de.privemex.mobile.service.PriveMexService;

/**
 * Home screen widget showing whether the service runs, is connected and has alarms on; tapping it
 * opens the telegram list.
 */
public class PriveMexAppWidgetProvider extends AppWidgetProvider {

    /**
     * Redraws every placed widget from the current state of the service.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null)
            return;
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, PriveMexAppWidgetProvider.class));
        // With no widget placed there is nothing to draw, and the service is not asked.
        if (ids == null || ids.length == 0)
            return;

        // A null instance is read as a stopped service.
        PriveMexService service = PriveMexService.getInstance();
        boolean alarmsEnabled = AppSettings.getInstance(context).isAlarmsEnabled();
        // State code 4098 is the connected state, as in the service's notification icon.
        boolean connected = service != null && service.getConnection() != null
                && service.getConnection().getStateCode() == 4098;

        int icon;
        int text;
        // Example: service running, connection state 4098 and alarms off gives the alarms-off icon
        // with the widget_alarms_off text.
        if (service == null) {
            icon = R.drawable.ic_stat_white_broken_alarms_off;
            text = R.string.widget_stopped;
        } else if (connected) {
            icon = alarmsEnabled ? R.drawable.ic_stat_white : R.drawable.ic_stat_white_alarms_off;
            text = alarmsEnabled ? R.string.widget_connected : R.string.widget_alarms_off;
        } else {
            icon = alarmsEnabled ? R.drawable.ic_stat_white_broken : R.drawable.ic_stat_white_broken_alarms_off;
            text = R.string.widget_disconnected;
        }

        Intent intent = new Intent(context, PriveMexTelegramsActivity.class);
        // Each redraw asks for the same activity intent with request code 0, so every update
        // refers to one matching pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntentFlags.immutableFlag);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_privemex);
        views.setImageViewResource(R.id.widget_icon, icon);
        views.setTextViewText(R.id.widget_text, context.getString(text));
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        // A single RemoteViews is applied to all ids, so every placed widget shows the same state.
        manager.updateAppWidget(ids, views);
    }

    /**
     * The ids passed in are not used; updateWidgets looks them up again from the manager.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context);
    }
}
