/*
 * Robolectric tests for the settings screens and the jobs they start: summaries that follow each
 * choice, leaving settings to re-apply the ringer to a running schedule, a language change that
 * restarts the app, and backup and restore of schedule lists on external storage. Helpers build
 * schedules an hour ahead, store one and run it as its start alarm would, tap rows of the settings
 * list and pick dialog items, and read stored lists back by file key. Restarting and restoring end
 * in System.exit, so exits traps that call on the test thread, letting the test confirm the exit
 * and then inspect what was saved.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Prefix of the app's preference keys; summary and the tests append a setting name to it.
     */
    static final String KEY = "com.galnolio.scheduler.Settings.";

    /**
     * Thrown from checkExit so a System.exit call unwinds back into exits instead of ending the
     * test JVM.
     */
    static class Exit extends SecurityException {}

    /** Runs r and tells whether it called System.exit, which is trapped for this thread only. */
    static boolean exits(Runnable r) {
        // Only the test thread is trapped; checkExit does not throw for any other thread, so an
        // exit there proceeds.
        final Thread me = Thread.currentThread();
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so installing this manager blocks nothing but the
            // exit; finally puts the old manager back whether r returns or exits.
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int status) { if (Thread.currentThread() == me) throw new Exit(); }
        });
        try { r.run(); return false; } catch (Exit e) { return true; } finally { System.setSecurityManager(old); }
    }

    static void idle() {
        // Runs main-looper tasks due within the next 100 ms of fake time, so posted work and short
        // delays complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static SettingsFragment fragment(Activity activity) {
        // Returns the first SettingsFragment attached to the activity, or null when there is none.
        for (android.app.Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        return null;
    }

    /** Taps a row of the settings list; for a list row, then taps the given choice. */
    static void choose(ListView rows, int row, int choice) {
        // The position doubles as the row id; rows count from 0 in screen order: 0 language, 1
        // ringer mode, 2 enforce ringer, 3 reply to caller, 4 backup, 5 restore.
        rows.performItemClick(null, row, row);
        idle();
        // A negative choice suits rows that toggle or open their own dialog, which the caller then
        // handles.
        if (choice >= 0) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
            idle();
        }
    }

    /** A schedule that is on, from an hour to two hours from now. */
    static ScheduleInstance schedule(Context context, int id) {
        ScheduleInstance schedule = new ScheduleInstance(context, id);
        Calendar now = Calendar.getInstance();
        // Adding hours carries into the next day, so near midnight the times wrap: at 23:20 the
        // schedule runs from 00:20 to 01:20.
        now.add(Calendar.HOUR_OF_DAY, 1);
        schedule.setStartTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        now.add(Calendar.HOUR_OF_DAY, 1);
        schedule.setEndTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), context);
        schedule.setOn(true);
        return schedule;
    }

    /** Stores one schedule and runs it as its start alarm would. */
    static ScheduleInstance runningSchedule(Context context) {
        // In a fresh app the counter gives 21 here.
        ScheduleInstance schedule = schedule(context, ScheduleUtils.nextUniqueId(context));
        ArrayList<ScheduleInstance> list = new ArrayList<ScheduleInstance>();
        list.add(schedule);
        // Alarms for the list are armed first, then the schedule is activated as its start alarm
        // would do it.
        schedule.rescheduleAlarms(context, (AlarmManager) context.getSystemService(Context.ALARM_SERVICE), list, true);
        schedule.activateSchedule(context, false);
        return schedule;
    }

    static CharSequence summary(SettingsFragment settings, String name) {
        // findPreference returns null for an unknown key, so a renamed key fails the test here
        // with a NullPointerException.
        return settings.findPreference(KEY + name).getSummary();
    }

    static int receiverState(Context context) {
        // Whether PhoneStateReceiver is switched on or off in the package manager, which the
        // running schedule and the settings change.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, PhoneStateReceiver.class));
    }

    @Test
    public void settingsShowSummariesThatFollowTheChoiceAndLeavingReappliesRinger() {
        Application app = RuntimeEnvironment.getApplication();
        runningSchedule(app);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A running schedule with default settings silences the ringer and leaves
        // PhoneStateReceiver disabled.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(app));

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment settings = fragment(screen.get());
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        // Before any choice each summary is its description; the language row names the device
        // language.
        assertEquals("Device language", summary(settings, "Language"));
        assertEquals(app.getString(R.string.pref_desc_ringer_mode), summary(settings, "RingerMode"));
        assertEquals(app.getString(R.string.pref_desc_enforce_ringer), summary(settings, "EnforceRinger"));

        // Choice 1 in the ringer mode list is vibrate.
        choose(rows, 1, 1);
        assertEquals(app.getString(R.string.ringer_mode_vibrate), summary(settings, "RingerMode"));
        // In the enforce-ringer list choice 2 shows as favourite contacts and choice 1 as
        // contacts, as the old screen confirms later.
        choose(rows, 2, 2);
        assertEquals("Favourite contacts", summary(settings, "EnforceRinger"));
        // The first choice shows the description again.
        choose(rows, 2, 0);
        assertEquals(app.getString(R.string.pref_desc_enforce_ringer), summary(settings, "EnforceRinger"));
        choose(rows, 2, 1);
        // Row 3 is a checkbox, so a tap turns reply-to-caller on with no dialog.
        choose(rows, 3, -1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(KEY + "ReplyToCaller", false));

        // Home finishes the screen; pausing it re-applies settings to the running schedule, so the
        // ringer becomes vibrate and PhoneStateReceiver is enabled after the choices above.
        assertTrue(screen.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.get().isFinishing());
        screen.pause();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(app));

        // The old-device screen is built from the same preferences.
        SettingsActivityGB old = Robolectric.buildActivity(SettingsActivityGB.class).setup().get();
        assertEquals(app.getString(R.string.ringer_mode_vibrate), old.findPreference(KEY + "RingerMode").getSummary());
        assertEquals("Contacts", old.findPreference(KEY + "EnforceRinger").getSummary());
        // Restore stays off because no backup file exists yet.
        assertFalse(old.findPreference(KEY + "RestoreSchedules").isEnabled());
    }

    @Test
    public void languageChangeRestartsTheAppInItWithNotificationsShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        ScheduleInstance schedule = runningSchedule(app);
        // An instant mute is started, activated and saved beside the running schedule, so both
        // have a notification to bring back.
        InstantMute instant = InstantMute.load(app);
        instant.startTimer();
        instant.activate(app, false);
        instant.save(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared so the later checks prove the restart posted notifications again.
        notifications.cancelAll();

        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = fragment(activity);
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        // Row 0 opens the language dialog; item 2 picks the language asserted below.
        choose(rows, 0, -1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        // Applying the language exits once the looper runs; the test survives the exit and checks
        // the state left behind.
        assertTrue(exits(new Runnable() { public void run() { idle(); } }));

        assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("العربية", summary(settings, "Language"));
        // Notification 10 and the one under the schedule's id are both posted again.
        assertNotNull(shadowOf(notifications).getNotification(10));
        assertNotNull(shadowOf(notifications).getNotification(schedule.getId()));
    }

    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString();
    }

    static ArrayList<ScheduleInstance> stored(Context context, String name) {
        return (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files." + name);
    }

    @Test
    public void backupAsksBeforeReplacingAndRestoreRenumbersRearmsAndRestarts() {
        // Android's clock here starts in 1970; set it to now, as on a phone, for DateUtils.isToday.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // Ids 100 and 200 do not come from the counter, so the restore below can be seen to
        // renumber them.
        ArrayList<ScheduleInstance> list = new ArrayList<ScheduleInstance>(Arrays.asList(schedule(app, 100), schedule(app, 200)));
        StorageUtils.writeObject(app, "com.galnolio.scheduler.Files.SchedulesList", list);

        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment settings = fragment(screen.get());
        ListView rows = (ListView) settings.getView().findViewById(android.R.id.list);
        Preference restore = settings.findPreference(KEY + "RestoreSchedules");
        assertFalse(restore.isEnabled());

        // With no file yet, backup writes at once and shows a done dialog ending in the file path.
        choose(rows, 4, -1);
        File backup = new File(Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler/schedules_backup");
        assertTrue(backup.exists());
        assertEquals(app.getString(R.string.pref_done_message_backup) + "\n" + backup.getPath(), message(ShadowDialog.getLatestDialog()));
        assertTrue(restore.isEnabled());

        // With a backup there, it asks first: cancel keeps the old one, OK writes again.
        StorageUtils.writeObject(app, "com.galnolio.scheduler.Files.SchedulesList", new ArrayList<ScheduleInstance>());
        // The stored list is now empty, so a backup after asking writes 0 schedules: cancel keeps
        // the 2 from before and OK replaces them with 0.
        for (int button : new int[]{R.id.cancelButton, R.id.okButton}) {
            choose(rows, 4, -1);
            android.app.Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.pref_confirm_message_backup), message(ask));
            ask.findViewById(button).performClick();
            assertFalse(ask.isShowing());
            assertEquals(button == R.id.okButton ? 0 : 2, ((ArrayList) StorageUtils.readExternalObject(app, "schedules_backup")).size());
        }
        // The two-schedule backup goes back so the restore steps have something to read.
        StorageUtils.writeExternalObject(app, "schedules_backup", list);

        // Cancelling the restore leaves the empty stored list alone.
        choose(rows, 5, -1);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pref_confirm_message_restore), message(ask));
        ask.findViewById(R.id.cancelButton).performClick();
        assertEquals(0, stored(app, "SchedulesList").size());

        choose(rows, 5, -1);
        final android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // OK restores and restarts the app through System.exit.
        assertTrue(exits(new Runnable() { public void run() { confirm.findViewById(R.id.okButton).performClick(); } }));
        ArrayList<ScheduleInstance> restored = stored(app, "SchedulesList");
        assertEquals(2, restored.size());
        // Restored schedules take fresh ids from the counter, 21 then 36, and each has its start
        // alarm armed, which FLAG_NO_CREATE finds without creating one.
        assertEquals(21, restored.get(0).getId());
        assertEquals(36, restored.get(1).getId());
        for (ScheduleInstance schedule : restored)
            assertNotNull(ScheduleUtils.createStartPendingIntent(app, schedule, false, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void backupAndRestoreUseTheDisabledListWhileSchedulesAreOffAndToastWhenNothingIsThere() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView rows = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        // With nothing stored, backup only shows an error toast.
        choose(rows, 4, -1);
        assertEquals(app.getString(R.string.pref_error_message_backup), ShadowToast.getTextOfLatestToast());

        // While schedules are switched off, backup reads the disabled list file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galnolio.scheduler.AreSchedulesEnabled", false).apply();
        ArrayList<ScheduleInstance> list = new ArrayList<ScheduleInstance>();
        list.add(schedule(app, 100));
        StorageUtils.writeObject(app, "com.galnolio.scheduler.Files.SchedulesListDisabled", list);
        choose(rows, 4, -1);
        assertEquals(1, ((ArrayList) StorageUtils.readExternalObject(app, "schedules_backup")).size());

        StorageUtils.writeObject(app, "com.galnolio.scheduler.Files.SchedulesListDisabled", new ArrayList<ScheduleInstance>());
        // A restore while off writes into the disabled list and arms no alarm, and the enabled
        // list file is never created.
        rows.performItemClick(null, 5, 5);
        final android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(exits(new Runnable() { public void run() { confirm.findViewById(R.id.okButton).performClick(); } }));
        ArrayList<ScheduleInstance> restored = stored(app, "SchedulesListDisabled");
        assertEquals(21, restored.get(0).getId());
        assertNull(ScheduleUtils.createStartPendingIntent(app, restored.get(0), false, PendingIntent.FLAG_NO_CREATE));
        assertNull(stored(app, "SchedulesList"));

        // The backup went away while the screen was open.
        new File(Environment.getExternalStorageDirectory(), "Galnolio/MuteScheduler/schedules_backup").delete();
        // The dialog still opens, but with the file gone OK shows an error toast and does not
        // exit.
        rows.performItemClick(null, 5, 5);
        final android.app.Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(exits(new Runnable() { public void run() { again.findViewById(R.id.okButton).performClick(); } }));
        assertEquals(app.getString(R.string.pref_error_message_restore), ShadowToast.getTextOfLatestToast());

        // Schedules on, with no list saved here yet: the restore still goes through.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true).apply();
        // The restore goes through although the enabled list file was never written.
        StorageUtils.writeExternalObject(app, "schedules_backup", list);
        rows.performItemClick(null, 5, 5);
        final android.app.Dialog on = ShadowDialog.getLatestDialog();
        assertTrue(exits(new Runnable() { public void run() { on.findViewById(R.id.okButton).performClick(); } }));
        assertEquals(1, stored(app, "SchedulesList").size());

        // A backup file that holds something other than schedules is not read.
        StorageUtils.writeExternalObject(app, "schedules_backup", new ArrayList<Object>(Arrays.asList(new java.util.Date())));
        // Reset so the check below can only see a toast from this restore.
        ShadowToast.reset();
        rows.performItemClick(null, 5, 5);
        final android.app.Dialog foreign = ShadowDialog.getLatestDialog();
        // A list of dates is refused: no exit, and the same error toast as for a missing file.
        assertFalse(exits(new Runnable() { public void run() { foreign.findViewById(R.id.okButton).performClick(); } }));
        assertEquals(app.getString(R.string.pref_error_message_restore), ShadowToast.getTextOfLatestToast());
    }
}
