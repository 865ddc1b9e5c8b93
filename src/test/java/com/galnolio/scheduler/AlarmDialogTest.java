package com.galnolio.scheduler;

import static com.galnolio.scheduler.AlarmServicesTest.schedule;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmDialogTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Opens the dialog with the intent and taps a row; returns the dialog. */
    NotificationDialog tap(Intent intent, int row, String... rows) {
        NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        ListView list = (ListView) dialog.findViewById(R.id.notify_actions_list);
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], list.getAdapter().getItem(i));
        shadowOf(list).performItemClick(row);
        assertTrue(dialog.isFinishing());
        return dialog;
    }

    @Test
    public void dialogListsForScheduleAlarmAndInstantAndTheirRows() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScheduleInstance s = schedule(app, "Class", -30, 30);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(s);
        StorageUtils.writeObject(app, AlarmServicesTest.LIST, list);
        s.rescheduleAlarms(app, alarms, list, true);
        s.activateSchedule(app, false);
        String[] rows = {app.getString(R.string.title_notify_action_1),
                app.getString(R.string.title_notify_action_2), app.getString(R.string.title_notify_action_3)};
        Intent open = shadowOf(ScheduleUtils.createNotifyPendingIntent(app, s, false,
                PendingIntent.FLAG_UPDATE_CURRENT)).getSavedIntent();

        NotificationDialog dialog = tap(open, 0, rows);
        assertEquals(app.getString(R.string.text_title_schedule_alerts, "Class"), dialog.getTitle().toString());
        assertNull(shadowOf(notifications).getNotification(s.getId()));
        Intent snooze = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleEndAlarmService.class.getName(), snooze.getComponent().getClassName());
        assertEquals("com.galnolio.scheduler.action.SNOOZE_ALARM", snooze.getAction());

        dialog = tap(open, 2, rows);
        assertEquals(MainActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        tap(open, 1, rows);
        assertFalse(s.hasAnyPendingAlarm(app));
        assertFalse(AlarmServicesTest.stored(app, s.getId()).isOn());
        assertNull(shadowOf(app).peekNextStartedService());

        // End-alarm list (the Jelly Bean notification's snooze and dismiss are in AlarmServicesTest).
        open = new Intent(app, NotificationDialog.class)
                .setAction("com.galnolio.scheduler.action.NOTIFY_ALARM")
                .putExtra("com.galnolio.scheduler.ScheduleInstance", s);
        String[] alarmRows = {app.getString(R.string.label_notify_snooze),
                app.getString(R.string.label_notify_dismiss), app.getString(R.string.title_notify_action_3)};

        dialog = tap(open, 0, alarmRows);
        assertEquals(app.getString(R.string.title_notify_end_alarm, "Class"), dialog.getTitle().toString());
        snooze = shadowOf(app).getNextStartedService();
        assertEquals("com.galnolio.scheduler.action.SNOOZE_ALARM", snooze.getAction());
        assertEquals(s.getId(), ((ScheduleInstance) snooze.getSerializableExtra(
                "com.galnolio.scheduler.ScheduleInstance")).getId());
        tap(open, 1, alarmRows);
        assertEquals("com.galnolio.scheduler.action.DISMISS_ALARM", shadowOf(app).getNextStartedService().getAction());
        dialog = tap(open, 2, alarmRows);
        assertEquals(MainActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        // Instant mute list.
        open = new Intent(app, NotificationDialog.class)
                .setAction("com.galnolio.scheduler.action.NOTIFY_INSTANT")
                .putExtra("com.galnolio.scheduler.InstantTitle", "Instant Mute Silent");
        dialog = tap(open, 0, rows);
        assertEquals("Instant Mute Silent", dialog.getTitle().toString());
        tap(open, 1, rows);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.galnolio.scheduler.action.CLEAR_INSTANT", sent.get(sent.size() - 2).getAction());
        assertEquals("com.galnolio.scheduler.action.DISMISS_INSTANT", sent.get(sent.size() - 1).getAction());
        assertEquals(InstantMuteReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());

        dialog = tap(open, 2, rows);
        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getIntExtra("com.galnolio.scheduler.FragmentPosition", -1));
    }
}
