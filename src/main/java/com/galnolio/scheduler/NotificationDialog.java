/*
 * Shows a titled list of actions for a notification, choosing the list and its click listener from
 * the intent action. The schedule and alarm actions require a ScheduleInstance extra, and the
 * instant action requires a title extra. When none of these conditions holds, the layout is shown
 * with no list content. The alarm variant is opened from ScheduleEndAlarmService's notification
 * before JellyBean, where that service adds no notification buttons.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

//Purpose - Notification Dialog for various schedule actions
public class NotificationDialog extends Activity{
    //Purpose - Show action list
    private void showActionList(String title,String[] notifyActions,AdapterView.OnItemClickListener listener){
        // Rows reuse the drawer's adapter with the platform's one-line item layout. The listener
        // receives the tapped index, which follows the order of notifyActions.
        setTitle(title);
        ListView notifyActionsList = (ListView)findViewById(R.id.notify_actions_list);
        notifyActionsList.setAdapter(new DrawerListAdapter(this,android.R.layout.simple_list_item_1,android.R.id.text1,notifyActions));
        notifyActionsList.setOnItemClickListener(listener);
    }
    //Purpose - on Activity Created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration is applied before the layout is inflated.
        Utils.applyConfiguration(this);
        setContentView(R.layout.dialog_notification);
        Intent notifyIntent = getIntent();
        ScheduleInstance schedule = (ScheduleInstance)notifyIntent.getExtras().get("com.galnolio.scheduler.ScheduleInstance");
        String instantTitle = notifyIntent.getStringExtra("com.galnolio.scheduler.InstantTitle");
        String notifyAction = notifyIntent.getAction();
        if(notifyAction.equals("com.galnolio.scheduler.action.NOTIFY_SCHEDULE") && schedule != null){
            String notifyTitle = getString(R.string.text_title_schedule_alerts,schedule.getTitle());
            String[] notifyActions = {getString(R.string.title_notify_action_1),
                    getString(R.string.title_notify_action_2),
                    getString(R.string.title_notify_action_3)};
            boolean isRepeatedSchedule = notifyIntent.getBooleanExtra("com.galnolio.scheduler.IsRepeatedSchedule",false);
            showActionList(notifyTitle,notifyActions,new ScheduleNotificationItemClickListener(this,schedule,this,isRepeatedSchedule));
        }
        else if(notifyAction.equals("com.galnolio.scheduler.action.NOTIFY_ALARM") && schedule != null){
            String notifyTitle = getString(R.string.title_notify_end_alarm,schedule.getTitle());
            // Snooze and dismiss take the first two rows, the same two choices the alarm service
            // offers as notification buttons from JellyBean on.
            String[] notifyActions = {  getString(R.string.label_notify_snooze),
                                        getString(R.string.label_notify_dismiss),
                                        getString(R.string.title_notify_action_3)};
            showActionList(notifyTitle,notifyActions,new ScheduleAlarmItemClickListener(this,this,schedule));
        }
        else if(notifyAction.equals("com.galnolio.scheduler.action.NOTIFY_INSTANT") && instantTitle != null){
            String[] notifyActions = {getString(R.string.title_notify_action_1),
                    getString(R.string.title_notify_action_2),
                    getString(R.string.title_notify_action_3)};
            // The instant title also serves as the dialog title, and no schedule is passed to the
            // listener.
            showActionList(instantTitle,notifyActions,new InstantMuteItemClickListener(this,this));
        }
    }
}
