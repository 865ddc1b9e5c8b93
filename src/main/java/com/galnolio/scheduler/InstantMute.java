/*
 * Models a temporary mute: a ringer mode, a duration and an optional auto-reply SMS. The object is
 * serialized as a whole to storage, and its mode, reply setting and active flag are mirrored in
 * shared preferences. A caller first sets the duration or mode, then calls startTimer to fix the
 * end time, then activate. Activate marks the mute active, sets the end alarm, shows an ongoing
 * notification and applies the ringer mode. End clears the flag, the notification and the alarm,
 * and restores the user's ringer mode. Field changes persist only when save is called, so find and
 * load return the last saved copy.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class InstantMute implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Step sizes for the widget buttons. setJumpMinutes keeps jumpMinutes within 1..59; jumpHours
     * is set to 1 by the constructor and nothing shown changes it.
     */
    private int jumpMinutes, jumpHours;
    private String title;
    private boolean isReplyToCaller;
    /**
     * Null until startTimer runs. isRunning, scheduleEndAlarm and the remaining-time text all
     * depend on it.
     */
    private Calendar endTime;

    private int ringerMode;
    /**
     * startTimeInMillis is shown as the notification time. durationInMillis is the length that the
     * next startTimer call uses.
     */
    private long startTimeInMillis, durationInMillis;

    /**
     * When true, messageToReply is generated text, rebuilt whenever the title or duration changes.
     */
    private boolean isDefaultMessageToReply;
    private String messageToReply;

    /**
     * setRingerMode also writes the mode to shared preferences, so constructing an instance
     * overwrites the saved widget ringer mode. messageToReply stays null until a message is set or
     * reply-to-caller is enabled.
     */
    public InstantMute(Context context, int ringerMode, long durationInMillis) {
        this.setRingerMode(context, ringerMode);
        this.setDuration(context, durationInMillis);
        this.jumpHours = 1;
        this.setJumpMinutes(15);
    }

    /**
     * Unlike find, creates and stores a default when nothing is stored: silent mode for 900000 ms
     * (15 minutes). The result is therefore never null.
     */
    public static InstantMute load(Context context) {
        InstantMute instantMute = (InstantMute) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.InstantMute");
        if (instantMute == null) {
            instantMute = new InstantMute(context, AudioManager.RINGER_MODE_SILENT, 900000L);
            StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.InstantMute", instantMute);
        }
        return instantMute;
    }

    public static void saveRingerMode(Context context, int ringerMode) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantMuteWidget", Context.MODE_PRIVATE).edit();
        editor.putInt("com.galnolio.scheduler.InstantRingerMode", ringerMode).apply();
    }

    public static void saveActiveState(Context context, boolean active) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantActiveState", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.galnolio.scheduler.IsInstantActive", active).apply();
    }

    /**
     * Returns null when no object has been stored, so callers check the result before using it.
     */
    public static InstantMute find(Context context) {
        return (InstantMute) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.InstantMute");
    }

    public static void saveReplyToCaller(Context context, boolean isReplyToCaller) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantMuteWidget", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.galnolio.scheduler.IsInstantReplyToCaller", isReplyToCaller).apply();
    }

    public static void refresh(Context context) {
        InstantMute instantMute = InstantMute.find(context);
        if (instantMute != null) {
            if (InstantMute.isActive(context))
                instantMute.showNotification(context);
            InstantMuteWidget.updateAll(context, instantMute);
        }
    }

    public static boolean isActive(Context context) {
        return context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantActiveState", Context.MODE_PRIVATE)
                .getBoolean("com.galnolio.scheduler.IsInstantActive", false);
    }

    /**
     * Reply-to-caller counts only while the instant mute is active, whatever the saved preference
     * says.
     */
    public static boolean isReplyToCallerEnabled(Context context) {
        return context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantMuteWidget", Context.MODE_PRIVATE)
                .getBoolean("com.galnolio.scheduler.IsInstantReplyToCaller", false) && InstantMute.isActive(context);
    }

    public static int getSavedRingerMode(Context context) {
        return context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantMuteWidget", Context.MODE_PRIVATE)
                .getInt("com.galnolio.scheduler.InstantRingerMode", AudioManager.RINGER_MODE_SILENT);
    }

    /**
     * Fragment position 1 is passed to MainActivity. NEW_TASK lets the intent be started from a
     * non-activity context such as a notification.
     */
    public static Intent buildMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.galnolio.scheduler.FragmentPosition", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static PendingIntent buildMainPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 18, buildMainActivityIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void setJumpMinutes(int jumpMinutes) {
        // Out-of-range values fall back to 15: for example 0 or 60 become 15, while 30 stays 30.
        this.jumpMinutes = (jumpMinutes <= 0 || jumpMinutes >= 60) ? 15 : jumpMinutes;
    }

    public void setDuration(Context context, long durationInMillis) {
        this.durationInMillis = durationInMillis;
        // The default text is rebuilt with canUseRemainingTime false, so it quotes the full
        // duration rather than the time left.
        if (this.isDefaultMessageToReply)
            this.messageToReply = this.buildDefaultMessage(context, false);
    }

    public void setMessageToReply(Context context, String message) {
        // An empty message switches back to the generated default. The message must not be null,
        // since isEmpty is called on it.
        if (message.isEmpty()) {
            this.messageToReply = this.buildDefaultMessage(context, false);
            this.isDefaultMessageToReply = true;
        } else {
            this.messageToReply = message;
            this.isDefaultMessageToReply = false;
        }
    }

    public void setTitle(String title, Context context) {
        this.title = title;
        if (this.isDefaultMessageToReply)
            this.messageToReply = this.buildDefaultMessage(context, false);
    }

    public boolean isRunning() {
        // Uses wall-clock time, so setting the clock past endTime also makes this false.
        return (this.endTime != null && System.currentTimeMillis() < this.endTime.getTimeInMillis());
    }

    public String getTitle() {
        return (this.title != null) ? this.title : "";
    }

    public void setRingerMode(Context context, int mode) {
        this.ringerMode = mode;
        InstantMute.saveRingerMode(context, mode);
    }

    public void extendDuration(Context context, long millis) {
        this.setDuration(context, this.durationInMillis + millis);
    }

    public void sendReplySms(Context context, String number) {
        // Sends only when reply is enabled on this object, the message is not empty and
        // Utils.isValidNumber accepts the number. The message includes the live remaining time,
        // and divideMessage splits it into SMS-sized parts.
        if (this.isReplyToCaller()) {
            String message = this.getMessageToReply(context, true);
            if (!message.isEmpty() && Utils.isValidNumber(number)) {
                SmsManager manager = SmsManager.getDefault();
                manager.sendMultipartTextMessage(number, null, manager.divideMessage(message), null, null);
            }
        }
    }

    public long getDuration() {
        return this.durationInMillis;
    }

    /**
     * Request code 7 and the END_INSTANT action identify the end alarm. cancelEndAlarm finds the
     * same PendingIntent with FLAG_NO_CREATE.
     */
    public PendingIntent buildEndPendingIntent(Context context, int flag) {
        Intent intent = new Intent(context, InstantMuteReceiver.class);
        intent.setAction("com.galnolio.scheduler.action.END_INSTANT");
        return PendingIntent.getBroadcast(context, 7, intent, flag);
    }

    /**
     * {*} becomes the title, or the default title string when the title is empty. {**} becomes the
     * formatted time, which can be an empty string when both hours and minutes are zero.
     */
    public String buildDefaultMessage(Context context, boolean canUseRemainingTime) {
        String defaultMessage = context.getString(R.string.text_default_msg_to_reply);
        defaultMessage = (!this.getTitle().isEmpty()) ? defaultMessage.replace("{*}", this.title) :
                defaultMessage.replace("{*}", context.getString(R.string.text_default_title));
        defaultMessage = defaultMessage.replace("{**}", this.formatRemainingTime(context, canUseRemainingTime));
        return defaultMessage;
    }

    /**
     * Returns false and leaves the duration unchanged when the step would leave zero or less. With
     * 15-minute jumps: 20 min minus 15 leaves 5 min, which is positive but under 15, so the
     * duration becomes 20 − 5 = 15 min. 15 min minus 15 leaves 0, so it returns false. The
     * 15-minute test also applies to hour steps: 65 min minus 60 leaves 5, giving 60 min.
     */
    public boolean shortenDuration(Context context, long millis) {
        long time = this.durationInMillis - millis;
        // Less than one minute step would remain: the duration becomes the step itself
        if (time < TimeUnit.MINUTES.toMillis(this.getJumpMinutes()) && time > 0)
            time = this.durationInMillis - time;
        else if (time < 1)
            return false;

        this.setDuration(context, time);
        return true;
    }

    public int getJumpHours() {
        return this.jumpHours;
    }

    public String getMessageToReply(Context context, boolean canUseRemainingTime) {
        // Falls back to generated text when no message is stored, even while reply is disabled.
        if (this.messageToReply == null || this.isDefaultMessageToReply)
            return this.buildDefaultMessage(context, canUseRemainingTime);
        return this.messageToReply;
    }

    public int getJumpMinutes() {
        return this.jumpMinutes;
    }

    public void setReplyToCaller(Context context, boolean isReplyToCaller) {
        this.isReplyToCaller = isReplyToCaller;
        InstantMute.saveReplyToCaller(context, isReplyToCaller);

        // Enabling reply without a message installs the generated default, so sendReplySms has
        // text to send.
        if (isReplyToCaller && this.messageToReply == null)
            this.setMessageToReply(context, "");
    }

    /**
     * endTime is the current time plus durationInMillis. Later duration changes take effect only
     * after another call, which restart makes.
     */
    public void startTimer() {
        Calendar calendar = Calendar.getInstance();
        this.startTimeInMillis = calendar.getTimeInMillis();
        calendar.setTimeInMillis(this.startTimeInMillis + this.durationInMillis);
        this.endTime = calendar;
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
     * cancelled. With cancelPending false, the AlarmManager entry is left alone but the
     * PendingIntent itself is still cancelled.
     */
    public void cancelEndAlarm(Context context, boolean cancelPending) {
        PendingIntent pendingIntent = this.buildEndPendingIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            if (cancelPending) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                Utils.logDebug("Instant End Time Canceled");
            }
            pendingIntent.cancel();
        }
    }

    /**
     * Uses the time left until endTime when asked and a timer exists, otherwise the configured
     * duration. For example, 1 h 30 min gives both plural strings joined by text_and. 2 h 0 min
     * gives only the hours text, and 0 h 0 min gives an empty string.
     */
    public String formatRemainingTime(Context context, boolean computeAndUseRemainingTime) {
        int hour, minutes;
        int[] times;
        String hoursText;

        if (computeAndUseRemainingTime && this.endTime != null) {
            times = Utils.differenceToHoursMinutes(this.endTime.getTimeInMillis(), System.currentTimeMillis());
        } else {
            times = Utils.millisToHoursMinutes(this.durationInMillis);
        }
        hour = times[0];
        minutes = times[1];

        hoursText = context.getResources().getQuantityString(R.plurals.text_hours, hour, hour);
        String minutesText = context.getResources().getQuantityString(R.plurals.text_minutes, minutes, minutes);

        if (hour != 0 && minutes != 0)
            hoursText = context.getString(R.string.text_and, hoursText, minutesText);
        else
            hoursText = (hour != 0) ? hoursText : (minutes != 0) ? minutesText : "";
        return hoursText;
    }

    public boolean isReplyToCaller() {
        return this.isReplyToCaller;
    }

    public int getRingerMode() {
        return this.ringerMode;
    }

    public void activate(Context context, boolean canShowToast) {
        boolean active = InstantMute.isActive(context);
        @SuppressWarnings("unchecked")
        ArrayList<ScheduleInstance> schedulesList =
                (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The current ringer mode is saved as the user's mode only when no schedule is enabled, no
        // instant mute is already active and the mode is not silent. A restart while active
        // therefore never overwrites it with the muted mode.
        if (!ScheduleUtils.hasEnabledSchedule(context, schedulesList) && !active) {
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putInt("com.galnolio.scheduler.UserRingerMode", ringerMode).apply();
            }
        }
        // restart also reaches activate, and at that point the flag is already set, so it is
        // written only on first activation.
        if (!active)
            InstantMute.saveActiveState(context, true);

        // Needs endTime from startTimer; without it no end alarm is set, although the notification
        // still appears.
        this.scheduleEndAlarm(context);
        this.showNotification(context);

        if (canShowToast)
            this.showSetToast(context);

        Utils.applyScheduledRingerMode(context, audioManager, schedulesList);
        Utils.updateBootReceiver(context, schedulesList);
        Utils.updatePhoneStateReceiver(context, schedulesList);
    }

    public void save(Context context) {
        StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.InstantMute", this);
    }

    /**
     * The receiver passes false when the end alarm has fired and true for a user dismiss. The
     * ringer mode saved by activate is then restored through applyUserRingerMode.
     */
    public void end(Context context, boolean cancelAlarm) {
        if (InstantMute.isActive(context))
            InstantMute.saveActiveState(context, false);
        this.cancelNotification(context);
        this.cancelEndAlarm(context, cancelAlarm);

        @SuppressWarnings("unchecked")
        ArrayList<ScheduleInstance> schedulesList =
                (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Utils.applyUserRingerMode(context, audioManager, schedulesList);
        Utils.updateBootReceiver(context, schedulesList);
        Utils.updatePhoneStateReceiver(context, schedulesList);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleEndAlarm(Context context) {
        // The time is recorded even without an end time. BootCompletedReceiver uses it to detect a
        // clock that was set backwards.
        Utils.recordDateTimeHistory(context);
        if (this.endTime != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = this.buildEndPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);

            // From KitKat on, set may be deferred by the system, so setExact is used. Older
            // releases only have set.
            if (Utils.isPreKitKat())
                alarmManager.set(AlarmManager.RTC_WAKEUP, this.endTime.getTimeInMillis(), pendingIntent);
            else
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, this.endTime.getTimeInMillis(), pendingIntent);
            Utils.logDebug("Instant " + this.ringerMode + " End Time (" + Utils.formatCalendar(this.endTime) + ") Set Successfully");
        }
    }

    public void restart(Context context, boolean canShowToast) {
        if (InstantMute.isActive(context)) {
            this.startTimer();
            this.activate(context, canShowToast);
        }
    }

    /**
     * Any mode other than silent is labelled as vibrate.
     */
    public String getRingerModeLabel(Context context) {
        return context.getString((this.ringerMode == AudioManager.RINGER_MODE_SILENT)
                ? R.string.ringer_mode_silent : R.string.ringer_mode_vibrate);
    }

    public void showSetToast(Context context) {
        String message = context.getString(R.string.text_toast_instant_mute_set,
                context.getString(R.string.title_section_instant),
                this.getRingerModeLabel(context),
                context.getString(R.string.text_for, this.formatRemainingTime(context, false)));
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Utils.logDebug(message);
    }

    public void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notifyTitle = context.getString(R.string.title_section_instant) + " " + this.getRingerModeLabel(context);
        PendingIntent pendingIntent;

        // Before Jelly Bean, the content intent opens NotificationDialog. The dismiss and clear
        // action buttons are added only on Jelly Bean and later.
        if (Utils.isPreJellyBean()) {
            Intent intent = new Intent(context, NotificationDialog.class);
            intent.setAction("com.galnolio.scheduler.action.NOTIFY_INSTANT");
            intent.putExtra("com.galnolio.scheduler.InstantTitle", notifyTitle);
            pendingIntent = PendingIntent.getActivity(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = InstantMute.buildMainPendingIntent(context);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(notifyTitle)
                .setContentText(context.getString(R.string.text_for, this.formatRemainingTime(context, false)))
                .setContentIntent(pendingIntent)
                .setTicker(notifyTitle)
                .setSmallIcon(R.drawable.ic_notify_schedule)
                .setWhen(this.startTimeInMillis)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true);

        if (!Utils.isPreJellyBean()) {
            Intent intent = new Intent(context, InstantMuteReceiver.class);
            intent.setAction("com.galnolio.scheduler.action.DISMISS_INSTANT");
            // Request code 8 for DISMISS_INSTANT is the same code the widget's dismiss button
            // uses, so both refer to the same broadcast.
            PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 8, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            intent.setAction("com.galnolio.scheduler.action.CLEAR_INSTANT");
            PendingIntent clearIntent = PendingIntent.getBroadcast(context, 9, new Intent(intent), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_notify_dismiss, context.getString(R.string.label_notify_dismiss), dismissIntent)
                    .addAction(R.drawable.abc_ic_clear_mtrl_alpha, context.getString(R.string.label_notify_clear), clearIntent);
        }
        // Id 10 is shared with cancelNotification. Calling this again replaces the notification,
        // and setOnlyAlertOnce keeps the replacement from alerting again.
        notificationManager.notify(10, builder.build());
    }

    public void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10);
    }
}
