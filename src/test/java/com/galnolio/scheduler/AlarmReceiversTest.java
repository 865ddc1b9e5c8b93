package com.galnolio.scheduler;

import static com.galnolio.scheduler.AlarmServicesTest.LIST;
import static com.galnolio.scheduler.AlarmServicesTest.alarmFor;
import static com.galnolio.scheduler.AlarmServicesTest.schedule;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void alignHostClock() {
        // The framework (DateUtils.isToday) reads the host's clock; set it to the wall clock the
        // app's own code reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static InstantMute runningInstantMute(Context context) {
        InstantMute instant = new InstantMute(context, AudioManager.RINGER_MODE_SILENT, TimeUnit.MINUTES.toMillis(30));
        instant.startTimer();
        instant.save(context);
        InstantMute.saveActiveState(context, true);
        return instant;
    }

    @Test
    public void bootAndTimeChangeRestoreRingerReArmAndResumeInstantMute() {
        ScheduleInstance later = schedule(app, "Later", 60, 120);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(later);
        StorageUtils.writeObject(app, LIST, list);
        prefs.edit().putInt("com.galnolio.scheduler.UserRingerMode", AudioManager.RINGER_MODE_VIBRATE).apply();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(later.getNextStartCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleStartService.class, later.getId()).triggerAtTime);
        assertEquals(later.getEndCalendarFromNow().getTimeInMillis(),
                alarmFor(alarms, ScheduleEndService.class, later.getId() + 1).triggerAtTime);
        assertNull(shadowOf(notifications).getNotification(0));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(InstantMuteWidget.class, R.layout.instant_mute_widget);
        runningInstantMute(app);
        send(Intent.ACTION_TIME_CHANGED);
        assertEquals(app.getResources().getQuantityString(R.plurals.text_minutes, 30, 30),
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.appwidget_min_text)).getText().toString());
        assertTrue(InstantMute.isActive(app));
        assertNotNull(shadowOf(notifications).getNotification(10));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNotNull(shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).isBroadcast() && shadowOf(a.operation).getRequestCode() == 7)
                .findFirst().orElse(null));
    }

    @Test
    public void shutdownRecordsTimeAndBootBehindItPostsDateError() {
        ScheduleInstance later = schedule(app, "Later", 60, 120);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(later);
        StorageUtils.writeObject(app, LIST, list);
        long before = System.currentTimeMillis();
        send(Intent.ACTION_SHUTDOWN);
        long recorded = Utils.getDateTimeHistory(app);
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis());

        // The clock comes back a day behind the recorded time.
        prefs.edit().putLong("com.galnolio.scheduler.DateTimeHistory", before + TimeUnit.DAYS.toMillis(1)).apply();
        runningInstantMute(app);
        send(Intent.ACTION_BOOT_COMPLETED);
        Notification error = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.text_notify_content_date_error),
                error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(alarmFor(alarms, ScheduleStartService.class, later.getId()));
        assertFalse(InstantMute.isActive(app));
        assertNull(shadowOf(notifications).getNotification(10));
    }

    @Test
    public void packageReplacedRenumbersReArmsReloadsListAndRefreshesInstantMute() {
        ScheduleUtils.nextUniqueId(app); // 21 is taken by a schedule deleted since
        ScheduleInstance first = schedule(app, "First", 60, 120);
        ScheduleInstance second = schedule(app, "Second", 90, 150);
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(first);
        list.add(second);
        StorageUtils.writeObject(app, LIST, list);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.rescheduleAlarms(app, alarms, list, false);
        second.rescheduleAlarms(app, alarms, list, false);
        runningInstantMute(app);

        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(0, app.getSharedPreferences("com.galnolio.scheduler.Preferences.UpdatedApp", 0)
                .getInt("com.galnolio.scheduler.UpdatedAppInstalled", 1));
        ArrayList stored = (ArrayList) StorageUtils.readObject(app, LIST);
        assertEquals(21, ((ScheduleInstance) stored.get(0)).getId());
        assertEquals(36, ((ScheduleInstance) stored.get(1)).getId());
        assertEquals(first.getNextStartCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleStartService.class, 21).triggerAtTime);
        assertEquals(second.getNextStartCalendar().getTimeInMillis(),
                alarmFor(alarms, ScheduleStartService.class, 36).triggerAtTime);
        assertNull(alarmFor(alarms, ScheduleStartService.class, 51));
        ScheduleAdapter shown = activity.getScheduleFragment().getAdapter();
        assertEquals(21, ((ScheduleInstance) shown.getItem(0)).getId());
        assertEquals(36, ((ScheduleInstance) shown.getItem(1)).getId());
        assertNotNull(shadowOf(notifications).getNotification(10));
    }
}
