/*
 * Ends a schedule in the background. Each intent is handled in turn on the IntentService's worker
 * thread and names a ScheduleInstance plus three flags. Clearing the notification and alarms takes
 * precedence; otherwise the schedule is disabled, with canCancelSchedule and the repeat flag
 * passed through.
 */
package com.galnolio.scheduler;

import android.app.IntentService;
import android.content.Intent;

//Purpose - End service to disable the schedule or clear its notification
public class ScheduleEndService extends IntentService {
    //Purpose - Constructor
    public ScheduleEndService() {
        super("ScheduleEndService");
    }
    //Purpose - on Handle Intent
    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.applyConfiguration(this);
        ScheduleInstance schedule = (ScheduleInstance)intent.getExtras().get("com.galnolio.scheduler.ScheduleInstance");
        if(schedule != null) {
            // All three flags default to false when absent, which leads to the disabling branch.
            boolean canCancelSchedule = intent.getBooleanExtra("com.galnolio.scheduler.CanCancelSchedule",false);
            boolean canClearNotify = intent.getBooleanExtra("com.galnolio.scheduler.CanClearNotify", false);
            boolean isRepeatedSchedule = intent.getBooleanExtra("com.galnolio.scheduler.IsRepeatedSchedule",false);
            if(canClearNotify) {
                schedule.cancelNotificationAndAlarms(this, isRepeatedSchedule);
            }
            else{
                Utils.logDebug(schedule.getId() +" "+schedule.getTitle()+" Schedule"+ Utils.repeatLabel(isRepeatedSchedule)+"End Service Started");
                schedule.disableSchedule(this,isRepeatedSchedule,canCancelSchedule);
            }
        }
    }
}
