/*
 * Handles a choice in NotificationDialog's list for a schedule alarm. Positions 0 and 1 start
 * ScheduleEndAlarmService with the SNOOZE_ALARM or DISMISS_ALARM action and the instance attached
 * as an extra. Position 2 opens the main activity. The dialog is finished first in every case.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class ScheduleAlarmItemClickListener implements AdapterView.OnItemClickListener
{
    final NotificationDialog dialog;
    final Context context;
    final ScheduleInstance instance;

    ScheduleAlarmItemClickListener(NotificationDialog dialog, Context context, ScheduleInstance instance) {
        this.dialog = dialog;
        this.context = context;
        this.instance = instance;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l)
    {
        Intent intent = new Intent(context, ScheduleEndAlarmService.class);
        // Both service actions carry the same instance under this key, so the service can tell
        // which schedule to act on.
        intent.putExtra("com.galnolio.scheduler.ScheduleInstance", instance);

        // Positions other than 0 to 2 do nothing, and the prepared intent is dropped.
        switch (i)
        {
            case 0:
                dialog.finish();
                intent.setAction("com.galnolio.scheduler.action.SNOOZE_ALARM");
                dialog.startService(intent);
                break;

            case 1:
                dialog.finish();
                intent.setAction("com.galnolio.scheduler.action.DISMISS_ALARM");
                dialog.startService(intent);
                break;

            case 2:
                dialog.finish();
                dialog.startActivity(ScheduleUtils.createMainIntent(context));
                break;
        }
    }
}
