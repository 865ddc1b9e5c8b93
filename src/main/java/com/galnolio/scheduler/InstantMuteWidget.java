/*
 * Draws the instant-mute home-screen widget from an InstantMute and wires each button to a
 * broadcast that InstantMuteReceiver handles. One RemoteViews is built and pushed to every widget
 * id of this provider. The hour and minute labels show the configured duration. The silent and
 * vibrate buttons start their mode, and the button for the active mode dismisses the mute instead.
 * onUpdate and onEnabled use load, so a default object is created the first time a widget appears.
 */
package com.galnolio.scheduler;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.RemoteViews;

public class InstantMuteWidget extends AppWidgetProvider {

    /**
     * The shared intent has its action and extra overwritten. Request codes 5 (silent) and 6
     * (vibrate) keep the two start broadcasts apart, because their intents differ only in the
     * extra, which PendingIntent matching ignores.
     */
    public static void bindSilentButton(Context context, Intent intent, RemoteViews views) {
        intent.setAction("com.galnolio.scheduler.action.START_INSTANT");
        intent.putExtra("com.galnolio.scheduler.InstantRingerMode", AudioManager.RINGER_MODE_SILENT);
        views.setOnClickPendingIntent(R.id.appwidget_silent, PendingIntent.getBroadcast(context,
                5, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Covers every placed widget of this provider; with none placed, the loop does nothing.
     */
    public static void updateAll(Context context, InstantMute instantMute) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidgets(context, instantMute, appWidgetManager,
                appWidgetManager.getAppWidgetIds(new ComponentName(context, InstantMuteWidget.class)));
    }

    public static void updateWidgets(Context context, InstantMute instantMute,
                                                       AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews views = buildViews(context, instantMute);
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static RemoteViews buildViews(Context context, InstantMute instantMute) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.instant_mute_widget);

        // Shows the configured duration, not the time left. For example, 90 minutes gives hour 1
        // and minutes 30, both in onColor. With 0 hours, the plain text_hours label is shown in
        // the hint colour.
        int[] times = Utils.millisToHoursMinutes(instantMute.getDuration());
        int hour = times[0];
        int minutes = times[1];
        int offColor = context.getResources().getColor(R.color.hint_foreground_material_light);
        int onColor = context.getResources().getColor(R.color.material_deep_teal_500);

        String hourText, minuteText;
        int hColor, mColor;
        if (hour != 0) {
            hourText = context.getResources().getQuantityString(R.plurals.text_hours, hour, hour);
            hColor = onColor;
        } else {
            hourText = context.getString(R.string.text_hours);
            hColor = offColor;
        }
        if (minutes != 0) {
            minuteText = context.getResources().getQuantityString(R.plurals.text_minutes, minutes, minutes);
            mColor = onColor;
        } else {
            minuteText = context.getString(R.string.text_minutes);
            mColor = offColor;
        }

        views.setTextViewText(R.id.appwidget_hr_text, hourText);
        views.setTextViewText(R.id.appwidget_min_text, minuteText);
        views.setTextColor(R.id.appwidget_hr_text, hColor);
        views.setTextColor(R.id.appwidget_min_text, mColor);

        // One intent is reused with a new action for each button. Request codes 1 to 4 keep the
        // four step broadcasts distinct.
        Intent intent = new Intent(context, InstantMuteReceiver.class);
        intent.setAction("com.galnolio.scheduler.action.INCREMENT_HOUR");
        views.setOnClickPendingIntent(R.id.appwidget_hr_inc,
                PendingIntent.getBroadcast(context, 1,
                        new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));

        intent.setAction("com.galnolio.scheduler.action.DECREMENT_HOUR");
        views.setOnClickPendingIntent(R.id.appwidget_hr_dec,
                PendingIntent.getBroadcast(context, 2,
                        new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));

        intent.setAction("com.galnolio.scheduler.action.INCREMENT_MINUTE");
        views.setOnClickPendingIntent(R.id.appwidget_min_inc,
                PendingIntent.getBroadcast(context, 3,
                        new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));

        intent.setAction("com.galnolio.scheduler.action.DECREMENT_MINUTE");
        views.setOnClickPendingIntent(R.id.appwidget_min_dec,
                PendingIntent.getBroadcast(context, 4,
                        new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));

        // While active, the current mode's button gets the "on" icon and the dismiss broadcast,
        // which has request code 8 like the notification's dismiss action. The other button starts
        // its own mode. Any mode other than silent counts as vibrate here.
        if (InstantMute.isActive(context)) {
            intent.setAction("com.galnolio.scheduler.action.DISMISS_INSTANT");
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context,
                    8, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            if (instantMute.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                views.setOnClickPendingIntent(R.id.appwidget_silent, dismissIntent);
                views.setImageViewResource(R.id.appwidget_silent, R.drawable.ic_silent_mode_on);

                views.setImageViewResource(R.id.appwidget_vibrate, R.drawable.ic_vibrate_mode_off);
                InstantMuteWidget.bindVibrateButton(context, intent, views);
            } else {
                views.setOnClickPendingIntent(R.id.appwidget_vibrate, dismissIntent);
                views.setImageViewResource(R.id.appwidget_vibrate, R.drawable.ic_vibrate_mode_on);

                views.setImageViewResource(R.id.appwidget_silent, R.drawable.ic_silent_mode_off);
                InstantMuteWidget.bindSilentButton(context, intent, views);
            }
        } else {
            views.setImageViewResource(R.id.appwidget_silent, R.drawable.ic_silent_mode_off);
            InstantMuteWidget.bindSilentButton(context, intent, views);

            views.setImageViewResource(R.id.appwidget_vibrate, R.drawable.ic_vibrate_mode_off);
            InstantMuteWidget.bindVibrateButton(context, intent, views);
        }
        return views;
    }

    public static void bindVibrateButton(Context context, Intent intent, RemoteViews views) {
        intent.setAction("com.galnolio.scheduler.action.START_INSTANT");
        intent.putExtra("com.galnolio.scheduler.InstantRingerMode", AudioManager.RINGER_MODE_VIBRATE);
        views.setOnClickPendingIntent(R.id.appwidget_vibrate, PendingIntent.getBroadcast(context,
                6, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Utils.applyConfiguration(context);
        InstantMuteWidget.updateWidgets(context, InstantMute.load(context), appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Creates and stores the default InstantMute if none exists yet.
        InstantMute.load(context);
    }

    @Override
    public void onDisabled(Context context) {
    }
}
