package com.galnolio.scheduler;

import android.app.IntentService;
import android.content.Intent;

/**
 * An IntentService that starts a schedule at its start time.
 */
public class ScheduleStartService extends IntentService {


    /**
     * Creates an IntentService with a default name
     */
    public ScheduleStartService() {
        super("ScheduleStartService");
    }


    // Activates the schedule passed in the intent
    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.applyConfiguration(this);

        // Read from the extra keyed by the class name. A missing extra skips activation, but
        // getExtras itself must not return null here.
        ScheduleInstance schedule = (ScheduleInstance)
                intent.getExtras().get(ScheduleInstance.class.getName());

        if (schedule != null) {
            boolean isRepeatedSchedule = intent.getBooleanExtra("com.galnolio.scheduler.IsRepeatedSchedule", false);

            Utils.logDebug(schedule.getId() + " " + schedule.getTitle() + " Schedule" + Utils.repeatLabel(isRepeatedSchedule) + "Start Service Started");

            // Activate the schedule
            schedule.activateSchedule(this, isRepeatedSchedule);
        }
    }
}
