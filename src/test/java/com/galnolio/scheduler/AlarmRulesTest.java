package com.galnolio.scheduler;

import static com.galnolio.scheduler.AlarmServicesTest.LIST;
import static com.galnolio.scheduler.AlarmServicesTest.alarmFor;
import static com.galnolio.scheduler.AlarmServicesTest.schedule;
import static com.galnolio.scheduler.AlarmServicesTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    int state(Class<?> receiver) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    static ArrayList<ScheduleInstance> listOf(ScheduleInstance... schedules) {
        return new ArrayList<>(Arrays.asList(schedules));
    }

    @Test
    public void requestCodesKeepEachScheduleAndPairApartAndLookupsFindThem() {
        ScheduleInstance a = schedule(app, "A", -30, 30);
        ScheduleInstance b = schedule(app, "B", -30, 30);
        assertEquals(a.getId() + 15, b.getId());
        int[] codes = {
                shadowOf(ScheduleUtils.createStartPendingIntent(app, a, false, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createEndPendingIntent(app, a, false, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createCancelPendingIntent(app, a, false, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createClearNotifyPendingIntent(app, a, false, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createStartPendingIntent(app, a, true, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createEndPendingIntent(app, a, true, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createCancelPendingIntent(app, a, true, 0)).getRequestCode(),
                shadowOf(ScheduleUtils.createClearNotifyPendingIntent(app, a, true, 0)).getRequestCode()};
        for (int i = 0; i < codes.length; i++)
            assertEquals(a.getId() + i, codes[i]);
        ScheduleUtils.cancelStartAlarm(app, a, true, true);
        ScheduleUtils.cancelEndAlarm(app, a, true, true);

        // isAlarmActive: nothing armed, both armed, start fired (running), end gone.
        assertFalse(a.isAlarmActive(app, false));
        ArrayList<ScheduleInstance> list = listOf(a, b);
        a.rescheduleAlarms(app, alarms, list, false);
        b.rescheduleAlarms(app, alarms, list, false);
        assertFalse(a.isAlarmActive(app, false));
        ScheduleUtils.cancelStartAlarm(app, a, false, false);
        assertTrue(a.isAlarmActive(app, false));
        assertFalse(a.isAlarmActive(app, true));
        assertFalse(b.isAlarmActive(app, false));
        assertNotNull(alarmFor(alarms, ScheduleEndService.class, a.getId() + 1));
        ScheduleUtils.cancelEndAlarm(app, a, false, true);
        assertFalse(a.hasAnyPendingAlarm(app));
        assertNull(alarmFor(alarms, ScheduleEndService.class, a.getId() + 1));
        assertNotNull(alarmFor(alarms, ScheduleEndService.class, b.getId() + 1));

        // The daily repeat alarm (code 20) is found again and cancelled once nothing repeats.
        b.setRepeat(true);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        assertNotNull(alarmFor(alarms, ScheduleRepeatService.class, 20));
        b.setOn(false);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        assertNull(alarmFor(alarms, ScheduleRepeatService.class, 20));
    }

    @Test
    public void nextScheduleIsTheRunningReplyingOneThatEndsFirst() throws Exception {
        ScheduleInstance late = schedule(app, "Late", -60, 90);
        ScheduleInstance tie1 = schedule(app, "Tie1", -60, 30);
        ScheduleInstance tie2 = schedule(app, "Tie2", -60, 30);
        ScheduleInstance quiet = schedule(app, "Quiet", -60, 10);
        ScheduleInstance notYet = schedule(app, "NotYet", 5, 15);
        for (ScheduleInstance s : listOf(late, tie1, tie2, notYet))
            s.setReplyToCaller(true, app);
        ArrayList<ScheduleInstance> list = listOf(late, quiet, notYet);
        StorageUtils.writeObject(app, LIST, list);
        assertNull(ScheduleUtils.getNextSchedule(app, list));
        assertNull(ScheduleUtils.getNextSchedule(app, null));
        for (ScheduleInstance s : list)
            start(app, alarms, s, list);
        notYet.rescheduleAlarms(app, alarms, list, false);
        assertSame(late, ScheduleUtils.getNextSchedule(app, list));

        list = listOf(late, tie1, tie2);
        StorageUtils.writeObject(app, LIST, list);
        start(app, alarms, tie1, list);
        start(app, alarms, tie2, list);
        assertSame(tie1, ScheduleUtils.getNextSchedule(app, list));
        assertSame(tie2, ScheduleUtils.getNextSchedule(app, listOf(late, tie2, tie1)));
    }

    @Test
    public void validNumbersAndAllowedCallerOptions() {
        assertTrue(Utils.isValidNumber("123456789"));
        assertTrue(Utils.isValidNumber("+4915112345678"));
        assertFalse(Utils.isValidNumber("12345678"));
        assertFalse(Utils.isValidNumber("555-123-4567"));
        assertFalse(Utils.isValidNumber(null));

        Robolectric.setupContentProvider(CallReplyTest.Contacts.class, ContactsContract.AUTHORITY);
        assertFalse(Utils.isAllowedCaller(app, "5550002222"));
        prefs.edit().putString("com.galnolio.scheduler.Settings.EnforceRinger", "1").apply();
        assertTrue(Utils.isAllowedCaller(app, "5550001111"));
        assertFalse(Utils.isAllowedCaller(app, "5559999999"));
        assertFalse(Utils.isAllowedCaller(app, "1111"));
        prefs.edit().putString("com.galnolio.scheduler.Settings.EnforceRinger", "2").apply();
        assertFalse(Utils.isAllowedCaller(app, "5550001111"));
        assertTrue(Utils.isAllowedCaller(app, "5550002222"));
    }

    @Test
    public void bootReceiverFollowsScheduledSchedulesAndInstantMute() {
        ScheduleInstance off = schedule(app, "Off", 60, 120);
        off.setOn(false);
        Utils.updateBootReceiver(app, listOf(off));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootCompletedReceiver.class));
        Utils.updateBootReceiver(app, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(BootCompletedReceiver.class));
        Utils.updateBootReceiver(app, listOf(off, schedule(app, "On", 60, 120)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootCompletedReceiver.class));
        InstantMute.saveActiveState(app, true);
        Utils.updateBootReceiver(app, listOf(off));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(BootCompletedReceiver.class));
    }

    @Test
    public void phoneStateReceiverFollowsRepliesEnforcedRingerAndSetting() throws Exception {
        ScheduleInstance quiet = schedule(app, "Quiet", -60, 60);
        ScheduleInstance replying = schedule(app, "Replying", -60, 60);
        replying.setReplyToCaller(true, app);
        ArrayList<ScheduleInstance> list = listOf(quiet, replying);
        StorageUtils.writeObject(app, LIST, list);
        start(app, alarms, quiet, list);
        Utils.updatePhoneStateReceiver(app, list);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PhoneStateReceiver.class));
        start(app, alarms, replying, list);
        Utils.updatePhoneStateReceiver(app, list);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PhoneStateReceiver.class));
        prefs.edit().putBoolean("com.galnolio.scheduler.Settings.ReplyToCaller", true).apply();
        Utils.updatePhoneStateReceiver(app, list);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PhoneStateReceiver.class));
        prefs.edit().putString("com.galnolio.scheduler.Settings.EnforceRinger", "1").apply();
        Utils.updatePhoneStateReceiver(app, listOf(quiet));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PhoneStateReceiver.class));
        Utils.updatePhoneStateReceiver(app, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PhoneStateReceiver.class));

        // Instant mute that replies, with enforced ringer off and replies on.
        prefs.edit().putString("com.galnolio.scheduler.Settings.EnforceRinger", "0")
                .putBoolean("com.galnolio.scheduler.Settings.ReplyToCaller", false).apply();
        InstantMute instant = new InstantMute(app, AudioManager.RINGER_MODE_SILENT, TimeUnit.MINUTES.toMillis(30));
        instant.setReplyToCaller(app, true);
        Utils.updatePhoneStateReceiver(app, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(PhoneStateReceiver.class));
        InstantMute.saveActiveState(app, true);
        Utils.updatePhoneStateReceiver(app, null);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(PhoneStateReceiver.class));
    }

    @Test
    public void userRingerIsStoredOnlyByTheFirstScheduleAndNeverSilent() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ScheduleInstance first = schedule(app, "First", -60, 60);
        ScheduleInstance second = schedule(app, "Second", -30, 60);
        ArrayList<ScheduleInstance> list = listOf(first, second);
        StorageUtils.writeObject(app, LIST, list);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        start(app, alarms, first, list);
        assertEquals(-1, prefs.getInt("com.galnolio.scheduler.UserRingerMode", -1));

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        start(app, alarms, second, list);
        assertEquals(-1, prefs.getInt("com.galnolio.scheduler.UserRingerMode", -1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }
}
