/*
 * Finishes a schedule update once the list animation has ended. It detaches the animation
 * listener, reschedules alarms for every schedule changed today, updates the phone-state receiver
 * from the list, and saves the adapter's list.
 */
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
        // Clearing the listener stops later layout animations of the same ListView from starting
        // another refresh.
        animationListener.adapter.getListView().setLayoutAnimationListener(null);
        for (ScheduleInstance schedule : (ArrayList<ScheduleInstance>) animationListener.adapter.getSchedules())
        {
            if (schedule.wasModifiedToday(animationListener.context))
            {
                schedule.rescheduleAlarms(animationListener.context, animationListener.adapter.getAlarmManager(),
                                          animationListener.adapter.getSchedules(), false);
            }
        }
        Utils.updatePhoneStateReceiver(animationListener.context, animationListener.adapter.getSchedules());
        // The list is written under the same file name that restoreSchedules and refreshSchedules
        // read, so they see the adapter's current schedules.
        StorageUtils.writeObject(animationListener.context, "com.galnolio.scheduler.Files.SchedulesList", animationListener.adapter.getSchedules());
    }
}
