/*
 * Handles a choice in NotificationDialog's list for a schedule notification. Position 0 cancels
 * the instance's notification and alarms, then asks ScheduleEndAlarmService to snooze it. Position
 * 1 disables the schedule. Position 2 opens the main activity. isRepeatedSchedule is passed
 * unchanged to the instance calls.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ScheduleNotificationItemClickListener implements AdapterView.OnItemClickListener
{
    final NotificationDialog dialog;
    final ScheduleInstance instance;
    final Context context;
    final boolean isRepeatedSchedule;

    ScheduleNotificationItemClickListener(NotificationDialog dialog, ScheduleInstance instance, Context context,  boolean isRepeatedSchedule)
    {
        this.dialog = dialog;
        this.instance = instance;
        this.context = context;
        this.isRepeatedSchedule = isRepeatedSchedule;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l)
    {
        switch (i)
        {
            case 0:
                dialog.finish();
                // The current notification and alarms are cancelled before the snooze request is
                // sent.
                instance.cancelNotificationAndAlarms(context, isRepeatedSchedule);

                Intent intent = new Intent(context, ScheduleEndAlarmService.class);
                intent.putExtra("com.galnolio.scheduler.ScheduleInstance", instance);
                intent.setAction("com.galnolio.scheduler.action.SNOOZE_ALARM");
                // This service is started through the stored context, while the other cases use
                // the dialog.
                context.startService(intent);
                break;

            case 1:
                dialog.finish();
                instance.disableSchedule(context, isRepeatedSchedule, true);
                break;

            case 2:
                dialog.finish();
                dialog.startActivity(ScheduleUtils.createMainIntent(context));
                break;
        }
    }
}
