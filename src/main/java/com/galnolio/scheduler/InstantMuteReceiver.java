/*
 * Handles the broadcasts from the widget buttons, the notification actions and the end alarm,
 * applying each by its action string to the stored InstantMute. Step actions change the duration
 * by the object's jump size and then call restart, which restarts timing only while the mute is
 * active. Start sets the ringer mode and begins timing; end and dismiss stop the mute, and clear
 * only hides its notification. After the switch, the widgets are redrawn and the object is saved,
 * except when a decrement is refused.
 */
package com.galnolio.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.TimeUnit;

public class InstantMuteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.applyConfiguration(context);
        InstantMute instantMute = InstantMute.find(context);
        // Nothing happens if no InstantMute has been stored yet.
        if (instantMute != null) {

            switch (intent.getAction()) {
                case "com.galnolio.scheduler.action.INCREMENT_MINUTE":
                    // When instant mute is not active, restart does nothing, and only the new
                    // duration is saved below.
                    instantMute.extendDuration(context, TimeUnit.MINUTES.toMillis(instantMute.getJumpMinutes()));
                    instantMute.restart(context, true);
                    break;

                case "com.galnolio.scheduler.action.DECREMENT_MINUTE":
                    // A refused decrement returns before the widget update and the save, so
                    // nothing changes.
                    if (instantMute.shortenDuration(context, TimeUnit.MINUTES.toMillis(instantMute.getJumpMinutes())))
                        instantMute.restart(context, true);
                    else
                        return;
                    break;

                case "com.galnolio.scheduler.action.INCREMENT_HOUR":
                    instantMute.extendDuration(context, TimeUnit.HOURS.toMillis(instantMute.getJumpHours()));
                    instantMute.restart(context, true);
                    break;

                case "com.galnolio.scheduler.action.DECREMENT_HOUR":
                    if (instantMute.shortenDuration(context, TimeUnit.HOURS.toMillis(instantMute.getJumpHours())))
                        instantMute.restart(context, true);
                    else
                        return;
                    break;

                case "com.galnolio.scheduler.action.START_INSTANT":
                    // The mode comes from the extra set by the widget's silent or vibrate button;
                    // it defaults to silent.
                    instantMute.setRingerMode(context, intent.getIntExtra("com.galnolio.scheduler.InstantRingerMode", AudioManager.RINGER_MODE_SILENT));
                    instantMute.startTimer();
                    instantMute.activate(context, true);
                    break;

                case "com.galnolio.scheduler.action.END_INSTANT":
                    // The end alarm has already fired, so only its PendingIntent is cancelled, not
                    // the AlarmManager entry.
                    instantMute.end(context, false);
                    break;

                case "com.galnolio.scheduler.action.DISMISS_INSTANT":
                    instantMute.end(context, true);
                    break;

                case "com.galnolio.scheduler.action.CLEAR_INSTANT":
                    // Hides the notification only. The mute stays active and its end alarm stays
                    // set.
                    instantMute.cancelNotification(context);
            }
            InstantMuteWidget.updateAll(context, instantMute);
            instantMute.save(context);
        }
    }
}
