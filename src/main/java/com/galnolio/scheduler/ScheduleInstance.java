/*
 * Holds one silencing schedule: its start and end clock times, its repeat days and its
 * caller-reply settings. It turns those clock times into dated Calendars relative to now, and
 * registers start and end alarms with AlarmManager. When the start alarm fires it shows an ongoing
 * notification and applies the scheduled ringer mode. When the schedule ends or is cancelled it
 * cancels the alarms and notification, restores the user's ringer mode and may start an end alarm.
 * Instances are serialized into the stored schedules list and into intent extras, so the object a
 * service receives is a copy, separate from the list entries it reads from storage.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Serializable because whole instances are written to storage and put into intents; fields marked
 * transient come back null after deserialization, and their field initializers do not run again.
 */
public class ScheduleInstance implements Serializable {

    /**
     * A fixed version id, so stored or intent-carried instances can only be read back while this
     * value matches the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Used both as the notification id, so each schedule has at most one notification, and as the
     * key for finding this schedule's entry in the stored list.
     */
    private int id;

    /**
     * Start with today's date at the chosen clock time; rescheduleAlarms and showScheduleToast
     * replace them with dated values (yesterday, today or tomorrow), which the time texts and the
     * default reply message then format.
     */
    private Calendar startTime, endTime;
    /**
     * Assigned only in scheduleAlarms for a repeated pair, and read back through getCurrentEndTime
     * while that pair's alarm is active.
     */
    private Calendar startTimeRepeated, endTimeRepeated;
    /**
     * Refreshed by the time, title and message setters, and read by wasModifiedToday; the
     * constructor sets it through setStartTime, so it is non-null for any constructed instance.
     */
    private Calendar lastModifiedTime;

    private String title;
    private String messageToReply;

    /**
     * isRepeat alone does not make the schedule repeat; isRepeating also needs at least one of the
     * seven day flags.
     */
    private boolean isOn, isRepeat, isReplyToCaller;
    private boolean isEndAlarmOn, isDefaultMessageToReply;
    private boolean isSunday, isMonday, isTuesday, isWednesday, isThursday, isFriday, isSaturday;

    /**
     * Boxed so that null can mean "never set"; the getters then fall back to the current hour or
     * minute.
     */
    private Integer startHourOfDay, startMinute;
    private Integer endHourOfDay, endMinute;
    /**
     * Transient, so after any serialization round trip these are null and the getters return 0 and
     * 8.
     */
    private transient Integer volumeLevel, ringVolume;

    /**
     * Written as a side effect of getNextStartCalendar and getEndCalendarFromNow and read only by
     * showScheduleToast, which calls both first; on a deserialized copy they stay null until then.
     */
    private transient Utils.Day startDay = Utils.Day.TODAY, endDay = Utils.Day.TODAY;


    /**
     * Both times start at 00:00, so isSameStartAndEnd is true and shouldBeScheduled stays false
     * until the user picks two different times. isDefaultMessageToReply is still false here, so no
     * default message is built yet.
     */
    public ScheduleInstance(Context context, int id) {
        this.id = id;

        setStartTime(0, 0);
        setEndTime(0, 0, context);
    }


    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    /**
     * Stores the raw clock fields and a Calendar for today at that time. Unlike setEndTime, it
     * does not rebuild the default message, because buildDefaultMessage only uses the title and
     * the end time.
     */
    public void setStartTime(int hourOfDay, int minute) {
        startHourOfDay = hourOfDay;
        startMinute = minute;
        startTime = Utils.getCalendarAt(hourOfDay, minute);

        updateLastModified();
    }


    /**
     * The default reply message embeds the end time text, so a default message is rebuilt here to
     * stay in step with the new end.
     */
    public void setEndTime(int hourOfDay, int minute, Context context) {
        endHourOfDay = hourOfDay;
        endMinute = minute;
        endTime = Utils.getCalendarAt(hourOfDay, minute);

        updateLastModified();

        if (isDefaultMessageToReply)
            messageToReply = buildDefaultMessage(context);
    }


    /**
     * dayOfWeek must be a Calendar day constant from SUNDAY (1) to SATURDAY (7); any other value
     * matches no case and changes nothing.
     */
    public void setRepeatDay(int dayOfWeek, boolean isRepeatDay) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                isSunday = isRepeatDay;
                break;
            case Calendar.MONDAY:
                isMonday = isRepeatDay;
                break;
            case Calendar.TUESDAY:
                isTuesday = isRepeatDay;
                break;
            case Calendar.WEDNESDAY:
                isWednesday = isRepeatDay;
                break;
            case Calendar.THURSDAY:
                isThursday = isRepeatDay;
                break;
            case Calendar.FRIDAY:
                isFriday = isRepeatDay;
                break;
            case Calendar.SATURDAY:
                isSaturday = isRepeatDay;
                break;
        }
    }


    /**
     * Only repeating schedules that are on, have distinct times and repeat today get past the
     * first check, because isRepeatingToday is false for non-repeating ones. With
     * isFromRepeatingService false, alarms are set only for the repeated case.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleAlarms(Context context, AlarmManager alarmManager, boolean isFromRepeatingService) {

        Utils.recordDateTimeHistory(context);

        if (!shouldBeScheduled(context) || !isRepeatingToday(context))
            return;

        // Start is today's clock time with no day shift, while end is the next end, which moves to
        // tomorrow once it has passed or when the window spans midnight.
        Calendar startTime = getStartCalendar();
        Calendar endTime = getNextEndCalendar();

        // True when the normal pair is mid-run and that run began yesterday. Example: 22:00–06:00
        // at 01:00 gives a next start of yesterday 22:00, so today's 22:00 compares as 1, and
        // today's 22:00 to tomorrow 06:00 is booked under the repeated intents, leaving the
        // running pair untouched.
        boolean isRepeated = isAlarmActive(context, false)
                && startTime.compareTo(getNextStartCalendar()) == 1;

        // Schedule Alarms
        if (isFromRepeatingService || isRepeated) {
            // Save repeated start and end times
            if (isRepeated) {
                // Kept so getCurrentEndTime can report the end of the repeated pair rather than
                // the one still running.
                startTimeRepeated = startTime;
                endTimeRepeated = endTime;
            }

            // End & Start PendingIntents
            PendingIntent startService = ScheduleUtils.createStartPendingIntent(context, this, isRepeated, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent endService = ScheduleUtils.createEndPendingIntent(context, this, isRepeated, PendingIntent.FLAG_UPDATE_CURRENT);
            // Before KitKat, AlarmManager.set fires at the given time; from KitKat on, set may be
            // deferred in batches, so setExact is used to hit the exact minute.
            if (Utils.isPreKitKat()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startService);
                alarmManager.set(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), endService);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startService);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), endService);
            }

            Utils.logDebug(getId() + " " + getTitle() + " Schedule" + Utils.repeatLabel(isRepeated) + "Start Time (" + Utils.formatCalendar(startTime) + ") Set Successfully");
            Utils.logDebug(getId() + " " + getTitle() + " Schedule" + Utils.repeatLabel(isRepeated) + "End Time (" + Utils.formatCalendar(endTime) + ") Set Successfully");
        }
    }


    /**
     * Expects a non-null string: an empty one means "use the default", and the flag it sets makes
     * later title and end-time changes rebuild that default.
     */
    public void setMessageToReply(Context context, String messageToReply) {
        if (messageToReply.isEmpty()) {
            this.messageToReply = buildDefaultMessage(context);
            isDefaultMessageToReply = true;
        } else {
            this.messageToReply = messageToReply;
            isDefaultMessageToReply = false;
        }

        updateLastModified();
    }


    /**
     * Only non-repeating schedules are switched off once they end; repeating ones stay on for
     * their next day. The flag is changed on the matching list entry, not on this object, because
     * the list read in disableSchedule holds separate deserialized objects, and that list is what
     * gets written back.
     */
    public void removeSchedule(Context context, ArrayList schedulesList) {
        if (!isRepeating()) {
            ScheduleUtils.saveScheduleId(context, getId());

            // Turn schedule off
            if (schedulesList != null) {
                for (ScheduleInstance schedule : (ArrayList<ScheduleInstance>) schedulesList) {
                    if (schedule.getId() == getId()) {
                        schedule.setOn(false);
                        break;
                    }
                }
                StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedulesList);

                Utils.updateBootReceiver(context, schedulesList);
            }
        }

        // Runs on both paths, including for repeating schedules and when the list is null.
        Utils.updatePhoneStateReceiver(context, schedulesList);
    }


    /**
     * Posts an ongoing notification under the schedule id, so a repeated call replaces it and
     * cancelNotificationAndAlarms can remove it by the same id.
     */
    public void showNotification(Context context, boolean isRepeatedSchedule) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Jelly Bean, notifications cannot show action buttons, so tapping the notification
        // uses the schedule-specific intent; later versions open the main screen and offer the
        // actions added below.
        PendingIntent schedulePendingIntent = Utils.isPreJellyBean() ?
                ScheduleUtils.createNotifyPendingIntent(context, this, isRepeatedSchedule, PendingIntent.FLAG_UPDATE_CURRENT)
                : ScheduleUtils.createMainPendingIntent(context);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(context.getString(R.string.text_title_schedule_alerts, getTitle()))
                        .setContentText(context.getString(R.string.text_notify_content, getStartTimeText(context), getEndTimeText(context)))
                        .setContentIntent(schedulePendingIntent)
                        .setTicker(context.getString(R.string.text_notify_ticker, getTitle()))
                        .setWhen(getNextStartCalendar().getTimeInMillis())
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notify_schedule)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(true);

        // Show notification action buttons on Jelly Bean and later devices
        if (!Utils.isPreJellyBean()) {
            // One-shot intents, so each action button can fire only once for this notification.
            PendingIntent cancelService = ScheduleUtils.createCancelPendingIntent(context, this, isRepeatedSchedule, PendingIntent.FLAG_ONE_SHOT);
            PendingIntent clearNotify = ScheduleUtils.createClearNotifyPendingIntent(context, this, isRepeatedSchedule, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder
                    .addAction(R.drawable.ic_notify_dismiss, context.getString(R.string.label_notify_dismiss), cancelService)
                    .addAction(R.drawable.abc_ic_clear_mtrl_alpha, context.getString(R.string.label_notify_clear), clearNotify);
        }

        notificationManager.notify(getId(), notificationBuilder.build());
    }


    /**
     * Order matters: alarms and the notification are cancelled first, then the stored list is read
     * to restore the user's ringer mode, and only then is the schedule switched off and saved. The
     * end alarm starts only when this call did not come from the end alarm itself, and
     * startEndAlarmService checks hasEndAlarm again.
     */
    public void disableSchedule(Context context, boolean isRepeatedSchedule, boolean isEndAlarm) {
        cancelSchedule(context, isRepeatedSchedule, isEndAlarm);

        ArrayList schedulesList = (ArrayList) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Utils.applyUserRingerMode(context, audioManager, schedulesList);

        removeSchedule(context, schedulesList);

        if (!isEndAlarm) {
            startEndAlarmService(context);
        }
    }


    // Runs a task for this schedule on the adapter's executor
    public void submitTo(ScheduleAdapter adapter) {
        // The task receives both this schedule and the adapter, and the call returns without
        // waiting for the task to finish.
        adapter.getExecutor().submit(new ScheduleStartTask(this, adapter));
    }


    public void setTitle(String title, Context context) {
        this.title = title;

        updateLastModified();

        if (isDefaultMessageToReply)
            messageToReply = buildDefaultMessage(context);
    }


    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }


    /**
     * Turning replies on with no message yet goes through setMessageToReply with an empty string,
     * which stores the default text and marks it as default.
     */
    public void setReplyToCaller(boolean isReplyToCaller, Context context) {
        this.isReplyToCaller = isReplyToCaller;

        if (isReplyToCaller && messageToReply == null)
            setMessageToReply(context, "");
    }


    public void setEndAlarmOn(boolean isEndAlarmOn) {
        this.isEndAlarmOn = isEndAlarmOn;
    }


    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }


    public void setRingVolume(int ringVolume) {
        this.ringVolume = ringVolume;
    }


    /**
     * This and the other three time getters fall back to the current clock when the field was
     * never set, for example on a deserialized copy.
     */
    public int getStartHour() {
        return startHourOfDay != null ? startHourOfDay : Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }


    public int getStartMinute() {
        return startMinute != null ? startMinute : Calendar.getInstance().get(Calendar.MINUTE);
    }


    public int getEndHour() {
        return endHourOfDay != null ? endHourOfDay : Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }


    public int getEndMinute() {
        return endMinute != null ? endMinute : Calendar.getInstance().get(Calendar.MINUTE);
    }


    public boolean isReplyToCaller() {
        return isReplyToCaller;
    }


    public boolean hasEndAlarm() {
        return isEndAlarmOn;
    }


    public boolean isOn() {
        return isOn;
    }


    public String getTitle() {
        return title != null ? title : "";
    }


    /**
     * Index 0 is Sunday, because Calendar.SUNDAY is 1; callers index it with dayOfWeek - 1.
     */
    public boolean[] getRepeatDays() {
        return new boolean[]{isSunday, isMonday, isTuesday,
                isWednesday, isThursday, isFriday, isSaturday};
    }


    public boolean isEveryDay() {
        return isSunday && isMonday && isTuesday
                && isWednesday && isThursday && isFriday && isSaturday;
    }


    public boolean hasAnyRepeatDay() {
        return isSunday || isMonday || isTuesday
                || isWednesday || isThursday || isFriday || isSaturday;
    }


    public boolean isRepeating() {
        return isRepeat && hasAnyRepeatDay();
    }


    /**
     * When no day is selected, all seven are switched on whatever the new isRepeat value is, so a
     * later switch to repeating starts as every day.
     */
    public void setRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;

        if (!hasAnyRepeatDay()) {
            isSunday = true;
            isMonday = true;
            isTuesday = true;
            isWednesday = true;
            isThursday = true;
            isFriday = true;
            isSaturday = true;
        }
    }


    /**
     * Both lookups use FLAG_NO_CREATE, and the result is true only when the end intent exists but
     * the start intent does not, that is, the start has already been handled and the end is still
     * pending.
     */
    public boolean isAlarmActive(Context context, boolean isRepeatedAlarm) {
        PendingIntent endServiceIntent = ScheduleUtils.createEndPendingIntent(context, this, isRepeatedAlarm, PendingIntent.FLAG_NO_CREATE);
        PendingIntent startServiceIntent = ScheduleUtils.createStartPendingIntent(context, this, isRepeatedAlarm, PendingIntent.FLAG_NO_CREATE);

        return endServiceIntent != null && startServiceIntent == null;
    }


    public boolean hasAnyPendingAlarm(Context context) {
        return isAlarmActive(context, false) || isAlarmActive(context, true);
    }


    /**
     * While the repeated pair is active its stored end is returned, otherwise the normal end.
     */
    public Calendar getCurrentEndTime(Context context) {
        return isAlarmActive(context, true) ? endTimeRepeated : endTime;
    }


    /**
     * Both times null counts as the same. Otherwise both clock pairs are built on today's date and
     * compared, for example 00:00 and 00:00 give 0, hence true.
     */
    public boolean isSameStartAndEnd() {
        return startTime == null && endTime == null || // Default Values
                (Utils.getCalendarAt(startHourOfDay, startMinute)
                        .compareTo(Utils.getCalendarAt(endHourOfDay, endMinute))) == 0;
    }


    public Calendar getStartCalendar() {
        return startTime != null ? Utils.getCalendarAt(startHourOfDay, startMinute) : Utils.getMidnightCalendar();
    }


    /**
     * Picks the day of the next or current run and records it in startDay. For 22:00–06:00 at
     * 01:00 it gives yesterday 22:00. For 09:00–17:00 at 18:00 the run has ended, so it gives
     * tomorrow 09:00. At 12:00 it gives today 09:00.
     */
    public Calendar getNextStartCalendar() {
        Calendar currentTime = Utils.getCurrentMinuteCalendar();

        Calendar startCalendar = startTime != null ? Utils.getCalendarAt(startHourOfDay, startMinute) : Utils.getMidnightCalendar();
        Calendar endCalendar = endTime != null ? Utils.getCalendarAt(endHourOfDay, endMinute) : Utils.getMidnightCalendar();

        startDay = Utils.Day.TODAY;

        if (isRunningFromYesterday(currentTime, startCalendar, endCalendar)) {
            // schedule started yesterday and has not ended yet
            startCalendar.add(Calendar.DAY_OF_YEAR, -1);
            startDay = Utils.Day.YESTERDAY;
        } else if (hasEndedToday(currentTime, startCalendar, endCalendar)) {
            // schedule already ended today, so it starts tomorrow
            startCalendar.add(Calendar.DAY_OF_YEAR, 1);
            startDay = Utils.Day.TOMORROW;
        }

        return startCalendar;
    }


    /**
     * Only a same-day window can count as ended; equal start and end never do, because the first
     * test is strict.
     */
    public boolean hasEndedToday(Calendar currentTime, Calendar startCalendar, Calendar endCalendar) {
        return (startCalendar.getTimeInMillis() < endCalendar.getTimeInMillis()) // both start & end in the same day
                && endCalendar.getTimeInMillis() <= currentTime.getTimeInMillis(); // end time is consumed
    }


    /**
     * True only for a window that crosses midnight and whose end is still ahead today, for example
     * 22:00–06:00 at any time before 06:00.
     */
    public boolean isRunningFromYesterday(Calendar currentTime, Calendar startCalendar, Calendar endCalendar) {
        return (endCalendar.getTimeInMillis() > currentTime.getTimeInMillis()) // end time is not consumed
                && startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis(); // schedule spans midnight
    }


    /**
     * Records endDay as well. For 09:00–17:00 at 18:00 the end has passed, so it gives tomorrow
     * 17:00. For 22:00–06:00 at 01:00 the run started yesterday, so it gives today 06:00. At
     * 23:00, 06:00 is no longer ahead, so it gives tomorrow 06:00.
     */
    public Calendar getEndCalendarFromNow() {
        Calendar currentTime = Utils.getCurrentMinuteCalendar();

        Calendar startCalendar = startTime != null ? Utils.getCalendarAt(startHourOfDay, startMinute) : Utils.getMidnightCalendar();
        Calendar endCalendar = endTime != null ? Utils.getCalendarAt(endHourOfDay, endMinute) : Utils.getMidnightCalendar();

        endDay = Utils.Day.TODAY;

        if (hasPassed(currentTime, startCalendar, endCalendar)
                && !isRunningFromYesterday(currentTime, startCalendar, endCalendar)) {
            // schedule end time = tomorrow
            // if end today or end & start yesterday
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
            endDay = Utils.Day.TOMORROW;
        }

        return endCalendar;
    }


    /**
     * Unlike getEndCalendarFromNow it has no exception for a run from yesterday, so 22:00–06:00 at
     * 01:00 gives tomorrow 06:00. That is the end of the repeated pair that scheduleAlarms books.
     */
    public Calendar getNextEndCalendar() {
        Calendar currentTime = Utils.getCurrentMinuteCalendar();

        Calendar startCalendar = startTime != null ? Utils.getCalendarAt(startHourOfDay, startMinute) : Utils.getMidnightCalendar();
        Calendar endCalendar = endTime != null ? Utils.getCalendarAt(endHourOfDay, endMinute) : Utils.getMidnightCalendar();

        if (hasPassed(currentTime, startCalendar, endCalendar)) {
            // schedule end time = tomorrow
            // if end today or end & start yesterday
            endCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        return endCalendar;
    }


    /**
     * True when today's end is at or before now, or earlier than the start, meaning the window
     * crosses midnight.
     */
    public boolean hasPassed(Calendar currentTime, Calendar startCalendar, Calendar endCalendar) {
        return endCalendar.getTimeInMillis() <= currentTime.getTimeInMillis()
                || endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis();
    }


    /**
     * Looks up today's Calendar day constant in Utils.weekDays and reads the matching flag; if
     * today is not found, or the schedule does not repeat, the result is false.
     */
    public boolean isRepeatingToday(Context context) {
        boolean isRepeatingToday = false;
        if (isRepeating()) {
            Calendar calendar = Calendar.getInstance(Utils.getLocale(context));
            int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            boolean[] scheduleDays = getRepeatDays();
            for (int i = 0; i < Utils.weekDays.length; i++) {
                int dayOfWeek = Utils.weekDays[i];
                if (currentDayOfWeek == dayOfWeek) {
                    isRepeatingToday = scheduleDays[dayOfWeek - 1];
                    break;
                }
            }
        }
        return isRepeatingToday;
    }


    /**
     * Both branches need the schedule on and two distinct times; a repeating schedule must also
     * repeat today.
     */
    public boolean shouldBeScheduled(Context context) {
        return isRepeating() ?
                isOn() && isRepeatingToday(context) && !isSameStartAndEnd()
                : isOn() && !isSameStartAndEnd();
    }


    public boolean isActiveRepeating() {
        return isOn() && !isSameStartAndEnd() && isRepeating();
    }


    /**
     * True for any schedule repeating today, even if it was not edited today.
     */
    public boolean wasModifiedToday(Context context) {
        return DateUtils.isToday(lastModifiedTime.getTimeInMillis())
                || isRepeatingToday(context);
    }


    public void updateLastModified() {
        lastModifiedTime = Calendar.getInstance();
    }


    /**
     * Works only on the non-repeated intents. It replaces startTime and endTime with dated values
     * on this object, which is a list entry, so writing the list saves them. It returns true only
     * when alarms were set; otherwise both pairs are cancelled and the ringer is restored if any
     * alarm had been pending.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean rescheduleAlarms(Context context, AlarmManager alarmManager, ArrayList schedulesList, boolean isSaveNeeded) {
        Utils.recordDateTimeHistory(context);

        boolean isScheduled = false;

        if (shouldBeScheduled(context)) {
            isScheduled = true;

            // Update start & end times
            startTime = getNextStartCalendar();
            // restoreRingerIfNeeded compares the new startTime with now, so it must run after this
            // assignment.
            endTime = getEndCalendarFromNow();

            // Make sure the ringer mode matches the pending alarms
            restoreRingerIfNeeded(context, schedulesList);

            // Save updated start & end times
            if (isSaveNeeded) {
                StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedulesList);
            }

            // End & Start PendingIntents
            PendingIntent startService = ScheduleUtils.createStartPendingIntent(context, this, false, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent endService = ScheduleUtils.createEndPendingIntent(context, this, false, PendingIntent.FLAG_UPDATE_CURRENT);
            if (Utils.isPreKitKat()) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startService);
                alarmManager.set(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), endService);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), startService);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), endService);
            }

            Utils.logDebug(getId() + " " + getTitle() + " Schedule Start Time (" + Utils.formatCalendar(startTime) + ") Set Successfully");
            Utils.logDebug(getId() + " " + getTitle() + " Schedule End Time (" + Utils.formatCalendar(endTime) + ") Set Successfully");
        } else {
            boolean hasPendingAlarms = hasAnyPendingAlarm(context);

            cancelAlarms(context, false); // Cancel non-repeated alarms
            cancelAlarms(context, true); // Cancel repeated alarms

            // Restore user ringer mode, after cancel alerts
            if (hasPendingAlarms) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                Utils.applyUserRingerMode(context, audioManager, schedulesList);
            }
        }

        return isScheduled;
    }


    /**
     * The pending state is read before any cancel. A pending repeated end cancels the repeated
     * pair. If an alarm was pending and the updated start is still in the future (for example
     * after an active schedule was moved later), the normal pair is cancelled too and the user's
     * ringer mode is applied again.
     */
    public void restoreRingerIfNeeded(Context context, ArrayList schedulesList) {
        // Confirm the ringer mode matches the pending alarms
        boolean hasAnyPendingAlarm = hasAnyPendingAlarm(context);
        boolean isPendingEndAlarm = hasPendingAlarm(context, true);
        if (isPendingEndAlarm) {
            // Cancel repeated alarms
            this.cancelAlarms(context, true);
        }

        // Start time is still ahead: cancel alarms and restore user's ringer mode
        if (hasAnyPendingAlarm && startTime.compareTo(Utils.getCurrentMinuteCalendar()) == 1) {
            this.cancelAlarms(context, false);

            // Restore system ringer mode to user's configuration value
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Utils.applyUserRingerMode(context, audioManager, schedulesList);
        }
    }


    /**
     * Checks only for the end intent, which exists both before the start fires and during the run.
     */
    public boolean hasPendingAlarm(Context context, boolean isRepeated) {
        return ScheduleUtils.createEndPendingIntent(context, this, isRepeated, PendingIntent.FLAG_NO_CREATE) != null;
    }


    /**
     * The user's ringer mode is stored only when ScheduleUtils.hasEnabledSchedule returns false
     * and the mode is not silent; a silent mode leaves the previously stored value in place. The
     * notification is shown before the schedule's ringer mode is applied.
     */
    public void activateSchedule(Context context, boolean isRepeatedSchedule) {
        ArrayList schedulesList = (ArrayList) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Save user ringer mode
        if (!ScheduleUtils.hasEnabledSchedule(context, schedulesList)) {
            int userRingerMode = audioManager.getRingerMode();
            if (userRingerMode != AudioManager.RINGER_MODE_SILENT) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putInt("com.galnolio.scheduler.UserRingerMode", userRingerMode)
                        .apply();
            }
        }

        showNotification(context, isRepeatedSchedule);
        ScheduleUtils.cancelStartAlarm(context, this, isRepeatedSchedule, false);

        // Apply the schedule's ringer mode
        Utils.applyScheduledRingerMode(context, audioManager, schedulesList);

        // Start SMS receiver if needed
        Utils.updatePhoneStateReceiver(context, schedulesList);
    }


    /**
     * The notification and its intents go first, then the end alarm; isEndAlarm is passed through
     * to ScheduleUtils.cancelEndAlarm unchanged.
     */
    public void cancelSchedule(Context context, boolean isRepeatedSchedule, boolean isEndAlarm) {
        cancelNotificationAndAlarms(context, isRepeatedSchedule);
        ScheduleUtils.cancelEndAlarm(context, this, isRepeatedSchedule, isEndAlarm);
    }


    // Cancel this schedule's notification and alarms
    public void cancelAlarms(Context context, boolean isRepeatedSchedule) {
        // Passes true for isEndAlarm to both cancel calls.
        cancelSchedule(context, isRepeatedSchedule, true);
        ScheduleUtils.cancelStartAlarm(context, this, isRepeatedSchedule, true);
    }


    /**
     * Pre-Jelly Bean notifications carry one content intent, later ones carry the clear and cancel
     * action intents, so each branch cancels the intents it created.
     */
    public void cancelNotificationAndAlarms(final Context context, boolean isRepeatedSchedule) {
        // Remove notification
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getId());

        // Cancel notification alarm pending intents
        if (Utils.isPreJellyBean()) {
            ScheduleUtils.cancelNotification(context, this, isRepeatedSchedule);
        } else {
            ScheduleUtils.cancelClearNotifyService(context, this, isRepeatedSchedule);
            ScheduleUtils.cancelEndService(context, this, isRepeatedSchedule);
        }
    }


    // Show a toast including schedule details
    public void showScheduleToast(final Context context) {
        // No toast is shown when the schedule is off and its times differ. The non-repeating
        // branch overwrites startTime and endTime, and those calls set startDay and endDay, which
        // are read further down.
        if (isOn() && !isSameStartAndEnd()) {
            String toastMessage;
            if (isRepeating()) {
                // Generate repeat days text
                String days = getRepeatDaysText(context);
                if (isEveryDay())
                    days = days.toLowerCase(Utils.getLocale(context));

                // Get toast message for scheduled repeating day
                toastMessage = context.getString(R.string.text_toast_schedule_set,
                        getTitle(), days, "", getStartTimeText(context),
                        "", getEndTimeText(context));
            } else {
                // Update startTime & endTime to reflect today's date time
                startTime = getNextStartCalendar();
                endTime = getEndCalendarFromNow();

                // Get duration between schedule start and end
                int[] hoursMinutes = Utils.differenceToHoursMinutes(endTime.getTimeInMillis(),
                        startTime.getTimeInMillis());

                // Index 0 holds hours and index 1 holds minutes. {2,30} joins both texts, {0,45}
                // keeps minutes only, {0,0} gives an empty text, and {8,0} falls through every
                // branch and keeps the hours text alone.
                int hours = hoursMinutes[0];
                int minutes = hoursMinutes[1];

                String hoursText = context.getResources()
                        .getQuantityString(R.plurals.text_hours, hours, hours);
                String minutesText = context.getResources()
                        .getQuantityString(R.plurals.text_minutes, minutes, minutes);

                if (hours != 0 && minutes != 0) {
                    hoursText = context.getString(R.string.text_and, hoursText, minutesText);
                } else if (hours == 0) {
                    if (minutes != 0) {
                        hoursText = minutesText;
                    } else {
                        hoursText = "";
                    }
                }

                // Display day text when schedule doesn't start or end today
                String startDay = "";
                String endDay = "";

                String todayText = context.getString(R.string.text_today);
                String tomorrowText = context.getString(R.string.text_tomorrow);
                String yesterdayText = context.getString(R.string.text_yesterday);

                // Check start day text
                if (this.startDay == Utils.Day.YESTERDAY) {
                    startDay = yesterdayText;
                } else if (this.startDay == Utils.Day.TODAY) {
                    startDay = todayText;
                } else {
                    startDay = tomorrowText;
                }

                // Check end day text
                if (this.startDay == this.endDay) {
                    endDay = "";
                } else if (this.endDay == Utils.Day.TODAY) {
                    endDay = todayText;
                } else if (this.endDay == Utils.Day.TOMORROW) {
                    endDay = tomorrowText;
                } else {
                    endDay = "";
                }

                // Get toast message after schedule refresh
                toastMessage = context.getString(R.string.text_toast_schedule_set,
                        getTitle(), hoursText, startDay, getStartTimeText(context),
                        endDay, getEndTimeText(context));
            }

            Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
            Utils.logDebug(toastMessage);
        } else if (isSameStartAndEnd()) {
            Toast.makeText(context, R.string.text_toast_schedule_not_set, Toast.LENGTH_LONG).show();
        }
    }


    // Send a SMS message to the incoming calling number
    public void sendReplySms(Context context, String phoneNumber) {
        // Check to see if the phone is configured to reply to callers
        // or if valid caller's phone number is found
        if (isReplyToCaller()) {
            // Sends only when replies are on, the message is non-empty and the number passes
            // Utils.isValidNumber; divideMessage splits long text into SMS-sized parts sent as one
            // multipart message.
            String message = getReplyMessage(context);
            if (!message.isEmpty() && Utils.isValidNumber(phoneNumber)) {
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null);
            }
        }
    }


    /**
     * Both time texts show midnight when their Calendar is null.
     */
    public String getStartTimeText(Context context) {
        return startTime != null ?
                Utils.formatTime(context, startTime.getTime())
                : Utils.formatTime(context, Utils.getMidnightCalendar().getTime());
    }


    public String getEndTimeText(Context context) {
        return endTime != null ?
                Utils.formatTime(context, endTime.getTime())
                : Utils.formatTime(context, Utils.getMidnightCalendar().getTime());
    }


    /**
     * Each selected day is appended with its separator in front, and substring(2) then drops the
     * first separator; both separators are two characters long. Monday and Friday give ", Mon,
     * Fri" and then "Mon, Fri". The every-day case returns one phrase instead.
     */
    public String getRepeatDaysText(Context context) {
        String repeatDays = "";
        if (isRepeating()) {
            if (isEveryDay()) {
                repeatDays = context.getString(R.string.text_repeat_every_day);
            } else {
                Locale locale = Utils.getLocale(context);
                String[] daysList = context.getResources().getStringArray(R.array.days_of_week);

                String daySeparator = ", ";
                String language = locale.getLanguage();
                if (language.contains("ur") || language.contains("ar") || language.contains("fa")) {
                    daySeparator = "، ";
                }

                for (int i = 0; i < Utils.weekDays.length; i++) {
                    int dayOfWeek = Utils.weekDays[i];
                    boolean isRepeatDay = getRepeatDays()[dayOfWeek - 1];

                    if (isRepeatDay)
                        repeatDays = repeatDays.concat(daySeparator + daysList[dayOfWeek - 1]);
                }
                repeatDays = repeatDays.substring(2);
            }
        }
        return repeatDays;
    }


    /**
     * The default is built fresh on every call, so it always reflects the current title and end
     * time, even if the stored text is out of date.
     */
    public String getReplyMessage(Context context) {
        return messageToReply != null && !isDefaultMessageToReply ?
                messageToReply : buildDefaultMessage(context);
    }


    public String buildDefaultMessage(Context context) {
        String defaultMessage = context.getString(R.string.text_default_msg_to_reply);
        defaultMessage = !getTitle().isEmpty() ?
                defaultMessage.replace("{*}", title)
                : defaultMessage.replace("{*}", context.getString(R.string.text_default_title));
        defaultMessage = defaultMessage.replace("{**}", getEndTimeText(context));
        return defaultMessage;
    }


    public int getVolumeLevel() {
        return volumeLevel != null ? volumeLevel : 0;
    }


    public int getRingVolume() {
        return ringVolume != null ? ringVolume : 8;
    }


    /**
     * The whole schedule is serialized into the intent under the class name key, the same key
     * ScheduleStartService reads its schedule from.
     */
    public void startEndAlarmService(Context context) {
        if (hasEndAlarm()) {
            Intent alarmService = new Intent(context, ScheduleEndAlarmService.class);
            alarmService.putExtra(ScheduleInstance.class.getName(), this);
            alarmService.setAction("com.galnolio.scheduler.action.PLAY_ALARM");
            context.startService(alarmService);
        }
    }


}
