package com.galnolio.scheduler;

import java.util.ArrayList;

class ScheduleRefreshRunnable implements Runnable
{
    final ScheduleAnimationListener animationListener;
    ScheduleRefreshRunnable(ScheduleAnimationListener animationListener)
    {
        this.animationListener = animationListener;
    }

    @Override
    public void run()
    {
        Utils.logDebug("Setting Schedules");
        animationListener.scheduleHost.getListView().setLayoutAnimationListener(null);
        for (ScheduleInstance schedule : (ArrayList<ScheduleInstance>) animationListener.scheduleHost.getSchedules())
        {
            if (schedule.wasModifiedToday(animationListener.context))
            {
                schedule.rescheduleAlarms(animationListener.context, animationListener.scheduleHost.getAlarmManager(),
                                          animationListener.scheduleHost.getSchedules(), false);
            }
        }
        Utils.updatePhoneStateReceiver(animationListener.context, animationListener.scheduleHost.getSchedules());
        StorageUtils.writeObject(animationListener.context, "com.galnolio.scheduler.Files.SchedulesList", animationListener.scheduleHost.getSchedules());
    }
}
