package com.galnolio.scheduler;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * An IntentService that repeats schedule alarms
 */
public class ScheduleRepeatService extends IntentService {

    /**
     * Creates an IntentService with a default name
     */
    public ScheduleRepeatService() {
        super("ScheduleRepeatService");
    }


    /**
     * Utils.weekDays is refreshed first because isRepeatingToday reads it. The list is written
     * back afterwards because scheduleAlarms can store repeated start and end times on each entry.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.logDebug("Schedule Repeat Service Started");

        Utils.applyConfiguration(this);

        // Get saved schedules
        ArrayList schedulesList = (ArrayList) StorageUtils.readObject(this, "com.galnolio.scheduler.Files.SchedulesList");

        // Refresh week days and schedule alarms when schedules are saved
        if (schedulesList != null) {
            Utils.computeWeekDays(this);

            AlarmManager alarmManager = (AlarmManager)
                    getSystemService(Context.ALARM_SERVICE);

            // When true, scheduleAlarms sets the non-repeated pair even when it finds no
            // midnight-crossing run.
            boolean isRepeatingService = intent.getBooleanExtra("com.galnolio.scheduler.IsRepeatingService", false);

            // Schedule alarms for each saved schedule
            for (ScheduleInstance schedule : (ArrayList<ScheduleInstance>) schedulesList) {
                schedule.scheduleAlarms(this, alarmManager, isRepeatingService);
            }

            // Save updated schedules to storage
            StorageUtils.writeObject(this, "com.galnolio.scheduler.Files.SchedulesList", schedulesList);
        }
    }

}
