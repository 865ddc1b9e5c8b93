package com.galnolio.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {
    static final String LIST = "com.galnolio.scheduler.Files.SchedulesList";
    Application app;
    AlarmManager alarms;
    AudioManager audio;
    NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A schedule running from startOffset to endOffset minutes from now, switched on. */
    static ScheduleInstance schedule(Context context, String title, int startOffset, int endOffset) {
        ScheduleInstance s = new ScheduleInstance(context, ScheduleUtils.nextUniqueId(context));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, startOffset);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, endOffset);
        s.setTitle(title, context);
        s.setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        s.setEndTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), context);
        s.setOn(true);
        return s;
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(AlarmManager am, Class<?> service, int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                return a;
        }
        return null;
    }

    /** Fires the alarm's PendingIntent as Android would and returns the intent the service got. */
    static Intent fire(Application app, PendingIntent operation) throws Exception {
        operation.send();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startAlarmActivatesSchedule() throws Exception {
        ScheduleInstance s = schedule(app, "Work", -60, 60);
        s.setReplyToCaller(true, app);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(s);
        StorageUtils.writeObject(app, LIST, list);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.galnolio.scheduler.Settings.RingerMode", "1").apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        s.rescheduleAlarms(app, alarms, list, true);

        ShadowAlarmManager.ScheduledAlarm start = alarmFor(alarms, ScheduleStartService.class, s.getId());
        assertNotNull(start);
        Intent intent = fire(app, start.operation);
        ScheduleStartService service = Robolectric.buildIntentService(ScheduleStartService.class, intent).create().get();
        service.onHandleIntent(intent);

        Notification n = shadowOf(notifications).getNotification(s.getId());
        assertNotNull(n);
        assertEquals(app.getString(R.string.label_notify_dismiss), n.actions[0].title);
        assertEquals(app.getString(R.string.label_notify_clear), n.actions[1].title);
        assertTrue(s.isAlarmActive(app, false));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("com.galnolio.scheduler.UserRingerMode", -1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, PhoneStateReceiver.class)));
    }

    /** Arms the schedule as the list does and fires its start alarm through ScheduleStartService. */
    void start(ScheduleInstance s, ArrayList<ScheduleInstance> list) throws Exception {
        start(app, alarms, s, list);
    }

    static void start(Application app, AlarmManager alarms, ScheduleInstance s, ArrayList<ScheduleInstance> list)
            throws Exception {
        s.rescheduleAlarms(app, alarms, list, true);
        Intent intent = fire(app, alarmFor(alarms, ScheduleStartService.class, s.getId()).operation);
        Robolectric.buildIntentService(ScheduleStartService.class, intent).create().get().onHandleIntent(intent);
    }

    void end(PendingIntent operation) throws Exception {
        Intent intent = fire(app, operation);
        Robolectric.buildIntentService(ScheduleEndService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ScheduleInstance stored(Context context, int id) {
        for (Object o : (ArrayList) StorageUtils.readObject(context, LIST))
            if (((ScheduleInstance) o).getId() == id) return (ScheduleInstance) o;
        return null;
    }

    @Test
    public void endAlarmRestoresRingerSwitchesOneOffOffAndStartsEndAlarm() throws Exception {
        ScheduleInstance once = schedule(app, "Once", -60, 60);
        once.setEndAlarmOn(true);
        ScheduleInstance weekly = schedule(app, "Weekly", -60, 60);
        weekly.setRepeat(true);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(once);
        list.add(weekly);
        StorageUtils.writeObject(app, LIST, list);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start(once, list);
        start(weekly, list);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        shadowOf(app).clearStartedServices();
        end(alarmFor(alarms, ScheduleEndService.class, weekly.getId() + 1).operation);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(stored(app, weekly.getId()).isOn());
        assertNull(shadowOf(app).peekNextStartedService());

        end(alarmFor(alarms, ScheduleEndService.class, once.getId() + 1).operation);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(stored(app, once.getId()).isOn());
        assertNull(shadowOf(notifications).getNotification(once.getId()));
        ScheduleInstance shown = (ScheduleInstance) activity.getScheduleFragment().getAdapter().getItem(0);
        assertEquals(once.getId(), shown.getId());
        assertFalse(shown.isOn());
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleEndAlarmService.class.getName(), alarm.getComponent().getClassName());
        assertEquals("com.galnolio.scheduler.action.PLAY_ALARM", alarm.getAction());
    }

    @Test
    public void notificationClearAndDismissActions() throws Exception {
        ScheduleInstance cleared = schedule(app, "A", -30, 30);
        ScheduleInstance dismissed = schedule(app, "B", -30, 30);
        dismissed.setEndAlarmOn(true);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(cleared);
        list.add(dismissed);
        StorageUtils.writeObject(app, LIST, list);
        start(cleared, list);
        start(dismissed, list);

        end(shadowOf(notifications).getNotification(cleared.getId()).actions[1].actionIntent);
        assertNull(shadowOf(notifications).getNotification(cleared.getId()));
        assertTrue(cleared.isAlarmActive(app, false));
        assertTrue(stored(app, cleared.getId()).isOn());

        shadowOf(app).clearStartedServices();
        end(shadowOf(notifications).getNotification(dismissed.getId()).actions[0].actionIntent);
        assertNull(shadowOf(notifications).getNotification(dismissed.getId()));
        assertFalse(dismissed.hasAnyPendingAlarm(app));
        assertNull(alarmFor(alarms, ScheduleEndService.class, dismissed.getId() + 1));
        assertFalse(stored(app, dismissed.getId()).isOn());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void dailyRepeatReArmsTodaysSchedulesAndCrossMidnightPair() throws Exception {
        ScheduleInstance later = schedule(app, "Later", 60, 120);
        later.setRepeat(true);
        // Started yesterday, ends in two minutes: its run crosses midnight.
        ScheduleInstance night = schedule(app, "Night", 3, 2);
        night.setRepeat(true);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(later);
        list.add(night);
        StorageUtils.writeObject(app, LIST, list);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        start(night, list);

        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(alarms, ScheduleRepeatService.class, 20);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        assertEquals(Utils.getTomorrowMidnight().getTimeInMillis(), daily.triggerAtTime);
        Intent intent = fire(app, daily.operation);
        Robolectric.buildIntentService(ScheduleRepeatService.class, intent).create().get().onHandleIntent(intent);

        assertEquals(later.getStartCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleStartService.class, later.getId()).triggerAtTime);
        assertEquals(night.getStartCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleStartService.class, night.getId() + 4).triggerAtTime);
        assertEquals(night.getNextEndCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleEndService.class, night.getId() + 5).triggerAtTime);
        assertNull(alarmFor(alarms, ScheduleStartService.class, later.getId() + 4));
        assertTrue(night.isAlarmActive(app, false));
        assertNotNull(stored(app, night.getId()).getCurrentEndTime(app));
    }

    @Test
    public void endAlarmPlaysSnoozesDismissesAndReArmsWhenLeftAlone() throws Exception {
        ScheduleInstance s = schedule(app, "Gym", -60, 0);
        s.setEndAlarmOn(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        s.startEndAlarmService(app);
        Intent play = shadowOf(app).getNextStartedService();
        ScheduleEndAlarmService service =
                Robolectric.buildService(ScheduleEndAlarmService.class, play).create().startCommand(0, 1).get();
        ShadowMediaPlayer player = shadowOf(service.mediaPlayer);
        assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, player.getSourceUri());
        assertTrue(service.mediaPlayer.isLooping());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.mediaPlayer.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(s.getId(), shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.label_notify_snooze), n.actions[0].title);
        assertEquals(app.getString(R.string.label_notify_dismiss), n.actions[1].title);

        // Left alone for two minutes, it re-arms in five.
        long before = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowAlarmManager.ScheduledAlarm again = alarmFor(alarms, ScheduleEndAlarmService.class, s.getId() + 8);
        assertEquals("com.galnolio.scheduler.action.PLAY_ALARM", shadowOf(again.operation).getSavedIntent().getAction());
        assertEquals(5, Math.round((again.triggerAtTime - before) / 60000.0));

        // Snooze re-arms PLAY_ALARM ten minutes on and stops; dismiss stops.
        Intent snooze = fire(app, n.actions[0].actionIntent);
        assertEquals("com.galnolio.scheduler.action.SNOOZE_ALARM", snooze.getAction());
        before = System.currentTimeMillis();
        assertTrue(shadowOf(Robolectric.buildService(ScheduleEndAlarmService.class, snooze)
                .create().startCommand(0, 1).get()).isStoppedBySelf());
        again = alarmFor(alarms, ScheduleEndAlarmService.class, s.getId() + 8);
        assertEquals("com.galnolio.scheduler.action.PLAY_ALARM", shadowOf(again.operation).getSavedIntent().getAction());
        assertEquals(10, Math.round((again.triggerAtTime - before) / 60000.0));
        Intent dismiss = fire(app, n.actions[1].actionIntent);
        assertEquals("com.galnolio.scheduler.action.DISMISS_ALARM", dismiss.getAction());
        assertTrue(shadowOf(Robolectric.buildService(ScheduleEndAlarmService.class, dismiss)
                .create().startCommand(0, 1).get()).isStoppedBySelf());
    }
}
