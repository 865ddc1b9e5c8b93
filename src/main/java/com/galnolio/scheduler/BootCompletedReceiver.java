/*
 * Restores ringer state, alarms and the instant mute after the device boots or the clock is
 * changed, and records the current time when the device shuts down. On boot or time change it
 * reads the stored schedule list, clears the instant-mute active flag and applies the user's
 * ringer mode. It then compares the clock with the last recorded time. If the clock went
 * backwards, it posts an error notification that opens the date settings and reschedules nothing.
 * Otherwise it re-arms schedules modified today, saves the list and reactivates an instant mute
 * that is still running.
 */
package com.galnolio.scheduler;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

public class BootCompletedReceiver extends BroadcastReceiver {

    @SuppressWarnings("unchecked")
    public void resetSchedules(Context context) {
        ArrayList<ScheduleInstance> schedulesList =
                (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        InstantMute instantMute = InstantMute.find(context);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The active flag is cleared before applyUserRingerMode runs. If the instant mute is still
        // running, activate below sets the flag again.
        InstantMute.saveActiveState(context, false);

        Utils.applyUserRingerMode(context, audioManager, schedulesList);
        // The clock is behind the last recorded time: ask the user to fix the date settings
        if (System.currentTimeMillis() < Utils.getDateTimeHistory(context)) {
            Utils.logDebug("Date/Time error - Setting Schedules Canceled");
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            // Notification id 0 is shared with the cancel in the else branch, so a later reset
            // that passes the clock check removes this error.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationManager.notify(0, new NotificationCompat.Builder(context)
                            .setContentTitle(context.getString(R.string.text_error, context.getString(R.string.app_name)))
                            .setContentText(context.getString(R.string.text_notify_content_date_error))
                            .setContentIntent(pendingIntent)
                            .setTicker(context.getString(R.string.text_error, context.getString(R.string.app_name)))
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setAutoCancel(true).build()
            );

            // Only the widget is refreshed here; the instant-mute timer is not re-armed while the
            // clock is behind.
            if (instantMute != null)
                InstantMuteWidget.updateAll(context, instantMute);
        } else {
            notificationManager.cancel(0);
            if (schedulesList != null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Utils.computeWeekDays(context);

                for (ScheduleInstance schedule : schedulesList) {
                    // Only schedules for which wasModifiedToday is true get both alarm variants
                    // (true and false) cancelled and rebuilt; other schedules are not touched
                    // here.
                    if (schedule.wasModifiedToday(context)) {
                        schedule.cancelAlarms(context, true);
                        schedule.cancelAlarms(context, false);
                        schedule.rescheduleAlarms(context, alarmManager, schedulesList, false);
                    }
                }
                Utils.updatePhoneStateReceiver(context, schedulesList);
                // Written back after rescheduling so that state changed in the schedule objects by
                // the calls above is kept in storage.
                StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedulesList);
                ScheduleUtils.updateRepeatingService(context, alarmManager, schedulesList);
            }
            if (instantMute != null) {
                // isRunning compares the stored end time with the current clock. An instant mute
                // whose end time passed while the device was off is therefore not reactivated.
                if (instantMute.isRunning()) {
                    instantMute.activate(context, true);
                    InstantMuteWidget.updateAll(context, instantMute);
                }
            }
            Utils.logDebug("Reset Successfully");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.applyConfiguration(context);
        // Boot and time-change broadcasts both run the full reset. Shutdown only records the time
        // that resetSchedules later compares with the clock.
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
                Utils.logDebug("Device Started - Now Resetting");
                resetSchedules(context);
                break;

            case Intent.ACTION_TIME_CHANGED:
                Utils.logDebug("Date/Time Changed - Resetting");
                resetSchedules(context);
                break;

            case Intent.ACTION_SHUTDOWN:
                Utils.logDebug("Device Shutting Down - Saving Current Time");
                Utils.recordDateTimeHistory(context);
        }
    }
}
