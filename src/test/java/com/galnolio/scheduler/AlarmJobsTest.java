/*
 * Drives the schedule alarms end to end under Robolectric. Static helpers build switched-on
 * schedules relative to the current minute and save them to the list file. They then find armed
 * alarms in the shadow AlarmManager by target class and request code, send their PendingIntents
 * and run the started services by hand. Each test fires alarms in the order the system would, then
 * checks notifications, ringer mode, stored on/off state, component enablement and follow-up
 * alarms. CallReplyTest reuses the helpers, and the request-code arithmetic used throughout is
 * checked on its own in requestCodesKeepSchedulesAndPairsApartAndLookupsFindThem.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The schedule services, system-event receivers and notification dialog, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * Name of the stored schedules list. store writes it and stored reads it back, so assertions
     * see what the services persisted rather than the test's in-memory objects.
     */
    static final String LIST = "com.galnolio.scheduler.Files.SchedulesList";
    static final String PKG = "com.galnolio.scheduler.", ACTION = PKG + "action.";
    static final int SILENT = AudioManager.RINGER_MODE_SILENT, VIBRATE = AudioManager.RINGER_MODE_VIBRATE,
            NORMAL = AudioManager.RINGER_MODE_NORMAL, ENABLED = PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            DISABLED = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    /**
     * Robolectric gives every test a fresh application, so these services, the preferences and the
     * notification list start empty for each test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void alignHostClock() {
        // The framework (DateUtils.isToday) reads the host's clock; set it to the wall clock the
        // app's own code reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A switched-on schedule from startOffset to endOffset minutes from now. */
    static ScheduleInstance schedule(String title, int startOffset, int endOffset) {
        // Only hour and minute are kept, so the offsets can wrap across midnight. With start
        // offset 3 and end offset 2, the end clock time falls one minute before the start clock
        // time, which makes a schedule that runs through midnight. Ids come from nextUniqueId, and
        // consecutive calls differ by 15 as a later test asserts.
        ScheduleInstance s = new ScheduleInstance(app(), ScheduleUtils.nextUniqueId(app()));
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.MINUTE, startOffset);
        end.add(Calendar.MINUTE, endOffset);
        s.setTitle(title, app());
        s.setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        s.setEndTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), app());
        s.setOn(true);
        return s;
    }

    /** Stores the schedules as the list saves them. */
    static ArrayList<ScheduleInstance> store(ScheduleInstance... schedules) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and some tests later remove
        // and re-add items in the returned list.
        ArrayList<ScheduleInstance> list = new ArrayList<>(Arrays.asList(schedules));
        StorageUtils.writeObject(app(), LIST, list);
        return list;
    }

    static ScheduleInstance stored(int id) {
        // Reads the list from storage on every call and returns null when no stored schedule has
        // the id.
        for (Object o : (List) StorageUtils.readObject(app(), LIST))
            if (((ScheduleInstance) o).getId() == id) return (ScheduleInstance) o;
        return null;
    }

    static ScheduledAlarm alarmFor(Class<?> target, int requestCode) {
        // Matches the target class as well as the request code, because different components reuse
        // nearby numbers (start alarm at the id, ScheduleEndService at id+1,
        // ScheduleEndAlarmService at id+8). Returns null when nothing is armed, which the
        // assertNull checks rely on.
        for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == requestCode && shadowOf(a.operation).getSavedIntent()
                    .getComponent().getClassName().equals(target.getName()))
                return a;
        return null;
    }

    /** Sends the PendingIntent as Android would; returns the service intent it started. */
    static Intent fire(PendingIntent operation) throws Exception {
        // getNextStartedService takes the oldest start from the shadow's queue and returns null if
        // the intent started nothing, so each call consumes one started service.
        operation.send();
        return shadowOf(app()).getNextStartedService();
    }

    /** Arms the schedule as the list does and fires its start alarm into ScheduleStartService. */
    static void start(ScheduleInstance s, ArrayList<ScheduleInstance> list) throws Exception {
        // The start alarm must be armed under the schedule's plain id, or alarmFor returns null
        // and .operation throws. onHandleIntent then runs directly on the test thread, so the
        // service's work is finished when start returns.
        s.rescheduleAlarms(app(), (AlarmManager) app().getSystemService(Context.ALARM_SERVICE), list, true);
        Intent intent = fire(alarmFor(ScheduleStartService.class, s.getId()).operation);
        Robolectric.buildIntentService(ScheduleStartService.class, intent).create().get().onHandleIntent(intent);
    }

    void end(PendingIntent operation) throws Exception {
        // The main looper is idled after the handler so broadcasts and posted UI updates land
        // before the caller asserts.
        Intent intent = fire(operation);
        Robolectric.buildIntentService(ScheduleEndService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    ScheduleEndAlarmService endAlarm(Intent intent) {
        // Flags 0 and start id 1, as for the first start of the service; later direct
        // onStartCommand calls use ids 2 and 3.
        return Robolectric.buildService(ScheduleEndAlarmService.class, intent).create().startCommand(0, 1).get();
    }

    static int minutesFrom(long before, ScheduledAlarm alarm) {
        // Rounded to whole minutes so test running time doesn't matter: 299,990 ms gives 4.9998,
        // which rounds to 5.
        return Math.round((alarm.triggerAtTime - before) / 60000f);
    }

    /**
     * With ringer setting "1", starting a schedule is expected to switch the phone to vibrate and
     * save the prior NORMAL mode as UserRingerMode. It should also show a notification whose
     * actions are dismiss and then clear. PhoneStateReceiver is enabled because this schedule
     * replies to callers.
     */
    @Test
    public void startAlarmShowsNotificationStoresAndSetsRingerAndEnablesCalls() throws Exception {
        ScheduleInstance s = schedule("Work", -60, 60);
        s.setReplyToCaller(true, app);
        prefs.edit().putString(PKG + "Settings.RingerMode", "1").apply();
        audio.setRingerMode(NORMAL);
        start(s, store(s));

        Notification n = shadowOf(notifications).getNotification(s.getId());
        assertEquals(app.getString(R.string.label_notify_dismiss), n.actions[0].title);
        assertEquals(app.getString(R.string.label_notify_clear), n.actions[1].title);
        assertTrue(s.isAlarmActive(app, false));
        assertEquals(NORMAL, prefs.getInt(PKG + "UserRingerMode", -1));
        assertEquals(VIBRATE, audio.getRingerMode());
        assertEquals(ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, PhoneStateReceiver.class)));
    }

    /**
     * Three schedules run at once, and the ringer is restored only when the last one ends.
     */
    @Test
    public void endRestoresRingerSwitchesOneOffOffStartsEndAlarmAndNotificationActionsWork() throws Exception {
        ScheduleInstance once = schedule("Once", -60, 60), weekly = schedule("Weekly", -60, 60);
        ScheduleInstance dismissed = schedule("Dismissed", -60, 60);
        once.setEndAlarmOn(true);
        dismissed.setEndAlarmOn(true);
        weekly.setRepeat(true);
        ArrayList<ScheduleInstance> list = store(once, weekly, dismissed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio.setRingerMode(NORMAL);
        for (ScheduleInstance s : list)
            start(s, list);

        // Clear removes only the notification; dismiss ends the schedule without the end alarm.
        end(shadowOf(notifications).getNotification(weekly.getId()).actions[1].actionIntent);
        assertNull(shadowOf(notifications).getNotification(weekly.getId()));
        assertTrue(weekly.isAlarmActive(app, false));
        end(shadowOf(notifications).getNotification(dismissed.getId()).actions[0].actionIntent);
        assertNull(shadowOf(notifications).getNotification(dismissed.getId()));
        // Dismissing also removes the pending end alarm at id+1 and switches the schedule off in
        // storage.
        assertNull(alarmFor(ScheduleEndService.class, dismissed.getId() + 1));
        assertFalse(stored(dismissed.getId()).isOn());

        // Weekly ends while once still runs, so the ringer stays SILENT and the repeating schedule
        // stays on. No service is started because weekly has no end alarm, and the dismissed
        // schedule did not start one either.
        end(alarmFor(ScheduleEndService.class, weekly.getId() + 1).operation);
        assertEquals(SILENT, audio.getRingerMode());
        assertTrue(stored(weekly.getId()).isOn());
        assertNull(shadowOf(app).peekNextStartedService());

        // Once is the last to end, so the ringer returns to the saved NORMAL mode and the one-off
        // schedule is switched off. The open activity's adapter reflects that, and its end alarm
        // starts ScheduleEndAlarmService with PLAY_ALARM.
        end(alarmFor(ScheduleEndService.class, once.getId() + 1).operation);
        assertEquals(NORMAL, audio.getRingerMode());
        assertFalse(stored(once.getId()).isOn());
        assertNull(shadowOf(notifications).getNotification(once.getId()));
        assertFalse(((ScheduleInstance) activity.getScheduleFragment().getAdapter().getItem(0)).isOn());
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleEndAlarmService.class.getName(), alarm.getComponent().getClassName());
        assertEquals(ACTION + "PLAY_ALARM", alarm.getAction());
    }

    @Test
    public void dailyRepeatReArmsTodaysSchedulesAndCrossMidnightPair() throws Exception {
        ScheduleInstance later = schedule("Later", 60, 120);
        // start(night, list) fires its start alarm, so night is running when the daily re-arm
        // happens.
        ScheduleInstance night = schedule("Night", 3, 2); // began yesterday, ends in 2 minutes
        later.setRepeat(true);
        night.setRepeat(true);
        ArrayList<ScheduleInstance> list = store(later, night);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        start(night, list);

        // The daily repeat sits at request code 20, first due at tomorrow's midnight and repeating
        // every day.
        ScheduledAlarm daily = alarmFor(ScheduleRepeatService.class, 20);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        assertEquals(Utils.getTomorrowMidnight().getTimeInMillis(), daily.triggerAtTime);
        Intent intent = fire(daily.operation);
        Robolectric.buildIntentService(ScheduleRepeatService.class, intent).create().get().onHandleIntent(intent);

        // After the repeat service runs, later keeps its start under its own id and has nothing at
        // id+4. Night's start and end pair is armed at id+4 and id+5 with its start and next-end
        // times.
        assertEquals(later.getStartCalendar().getTimeInMillis(),
                alarmFor(ScheduleStartService.class, later.getId()).triggerAtTime);
        assertNull(alarmFor(ScheduleStartService.class, later.getId() + 4));
        assertEquals(night.getStartCalendar().getTimeInMillis(),
                alarmFor(ScheduleStartService.class, night.getId() + 4).triggerAtTime);
        assertEquals(night.getNextEndCalendar().getTimeInMillis(),
                alarmFor(ScheduleEndService.class, night.getId() + 5).triggerAtTime);
    }

    @Test
    public void endAlarmPlaysSnoozesDismissesAndReArmsWhenLeftAlone() throws Exception {
        ScheduleInstance s = schedule("Gym", -60, 0);
        s.setEndAlarmOn(true);
        // Gives the default ringtone a 600000 ms duration so the shadow MediaPlayer can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        s.startEndAlarmService(app);
        ScheduleEndAlarmService service = endAlarm(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(service.mediaPlayer).getTheAudioStreamType());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(service.mediaPlayer).getSourceUri());
        assertTrue(service.mediaPlayer.isLooping());
        assertTrue(service.mediaPlayer.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(s.getId(), shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.label_notify_snooze), n.actions[0].title);
        assertEquals(app.getString(R.string.label_notify_dismiss), n.actions[1].title);

        long before = System.currentTimeMillis();
        // After two minutes of unanswered ringing, the service stops itself and arms PLAY_ALARM
        // again at id+8, five minutes past the time before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        ScheduledAlarm again = alarmFor(ScheduleEndAlarmService.class, s.getId() + 8);
        assertEquals(ACTION + "PLAY_ALARM", shadowOf(again.operation).getSavedIntent().getAction());
        assertEquals(5, minutesFrom(before, again));

        // The notification's snooze action re-arms PLAY_ALARM ten minutes out and stops the
        // service; dismiss also stops it.
        Intent snooze = fire(n.actions[0].actionIntent);
        assertEquals(ACTION + "SNOOZE_ALARM", snooze.getAction());
        before = System.currentTimeMillis();
        assertTrue(shadowOf(endAlarm(snooze)).isStoppedBySelf());
        again = alarmFor(ScheduleEndAlarmService.class, s.getId() + 8);
        assertEquals(ACTION + "PLAY_ALARM", shadowOf(again.operation).getSavedIntent().getAction());
        assertEquals(10, minutesFrom(before, again));
        Intent dismiss = fire(n.actions[1].actionIntent);
        assertEquals(ACTION + "DISMISS_ALARM", dismiss.getAction());
        assertTrue(shadowOf(endAlarm(dismiss)).isStoppedBySelf());

        // Another schedule's alarm while one rings takes its place; a sticky restart brings no intent.
        ScheduleInstance other = schedule("Run", -60, 0);
        other.setEndAlarmOn(true);
        s.startEndAlarmService(app);
        service = endAlarm(shadowOf(app).getNextStartedService());
        MediaPlayer first = service.mediaPlayer;
        // One minute into the first ring, the second alarm releases the first player (state END).
        // Ninety seconds later (2.5 minutes after the first alarm but 1.5 after the second) the
        // service is still running, so the two-minute limit starts again with the new alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        other.startEndAlarmService(app);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(other.getId(), shadowOf(service).getLastForegroundNotificationId());
        // The call passes if a sticky restart with a null intent does not throw.
        service.onStartCommand(null, 0, 3);
    }

    /** Opens the dialog, checks its rows and taps one. */
    NotificationDialog tap(Intent intent, int row, int... rows) {
        // Each row click is expected to finish the dialog, checked before returning it.
        NotificationDialog dialog = Robolectric.buildActivity(NotificationDialog.class, intent).setup().get();
        ListView list = (ListView) dialog.findViewById(R.id.notify_actions_list);
        assertEquals(rows.length, list.getCount());
        for (int i = 0; i < rows.length; i++)
            assertEquals(app.getString(rows[i]), list.getItemAtPosition(i));
        shadowOf(list).performItemClick(row);
        assertTrue(dialog.isFinishing());
        return dialog;
    }

    void assertOpens(NotificationDialog dialog, int section) {
        // The FragmentPosition extra chooses the screen: -1 from the schedule and end-alarm
        // dialogs, 1 from the instant-mute one.
        Intent main = shadowOf(dialog).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(section, main.getIntExtra(PKG + "FragmentPosition", -1));
    }

    @Test
    public void notificationDialogListsAndTheirRows() throws Exception {
        ScheduleInstance s = schedule("Class", -30, 30);
        start(s, store(s));
        // The schedule's notify PendingIntent opens the dialog in its schedule form. Row 0 clears
        // the notification and starts a SNOOZE_ALARM service, row 2 opens the main screen, and row
        // 1 cancels every alarm and switches the schedule off.
        Intent open = shadowOf(ScheduleUtils.createNotifyPendingIntent(app, s, false, 0)).getSavedIntent();
        int[] rows = {R.string.title_notify_action_1, R.string.title_notify_action_2, R.string.title_notify_action_3};
        NotificationDialog dialog = tap(open, 0, rows);
        assertEquals(app.getString(R.string.text_title_schedule_alerts, "Class"), dialog.getTitle().toString());
        assertNull(shadowOf(notifications).getNotification(s.getId()));
        assertEquals(ACTION + "SNOOZE_ALARM", shadowOf(app).getNextStartedService().getAction());
        assertOpens(tap(open, 2, rows), -1);
        tap(open, 1, rows);
        assertFalse(s.hasAnyPendingAlarm(app));
        assertFalse(stored(s.getId()).isOn());

        // The NOTIFY_ALARM form is for a ringing end alarm: its title names the schedule, and its
        // rows snooze, dismiss or open the app.
        open = new Intent(app, NotificationDialog.class).setAction(ACTION + "NOTIFY_ALARM")
                .putExtra(PKG + "ScheduleInstance", s);
        int[] alarmRows = {R.string.label_notify_snooze, R.string.label_notify_dismiss, R.string.title_notify_action_3};
        dialog = tap(open, 0, alarmRows);
        assertEquals(app.getString(R.string.title_notify_end_alarm, "Class"), dialog.getTitle().toString());
        assertEquals(ACTION + "SNOOZE_ALARM", shadowOf(app).getNextStartedService().getAction());
        tap(open, 1, alarmRows);
        assertEquals(ACTION + "DISMISS_ALARM", shadowOf(app).getNextStartedService().getAction());
        assertOpens(tap(open, 2, alarmRows), -1);

        // The NOTIFY_INSTANT form takes its title from the InstantTitle extra. Row 1 broadcasts
        // CLEAR_INSTANT and then DISMISS_INSTANT, the latter addressed to InstantMuteReceiver, so
        // they are the last two broadcasts in that order.
        open = new Intent(app, NotificationDialog.class).setAction(ACTION + "NOTIFY_INSTANT")
                .putExtra(PKG + "InstantTitle", "Instant Mute Silent");
        assertEquals("Instant Mute Silent", tap(open, 0, rows).getTitle().toString());
        tap(open, 1, rows);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ACTION + "CLEAR_INSTANT", sent.get(sent.size() - 2).getAction());
        assertEquals(ACTION + "DISMISS_INSTANT", sent.get(sent.size() - 1).getAction());
        assertEquals(InstantMuteReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
        assertOpens(tap(open, 2, rows), 1);
    }

    void send(String action) {
        // Idling lets the receivers registered for the action, and anything they post, finish
        // before send returns.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runningInstantMute(Context context) {
        // A 30-minute silent instant mute, started, saved and marked active as the running state
        // the receivers are expected to pick up.
        InstantMute instant = new InstantMute(context, SILENT, TimeUnit.MINUTES.toMillis(30));
        instant.startTimer();
        instant.save(context);
        InstantMute.saveActiveState(context, true);
    }

    long startAlarm(int requestCode) {
        // Throws NullPointerException when no start alarm is armed under the code, so call it only
        // where one is expected.
        return alarmFor(ScheduleStartService.class, requestCode).triggerAtTime;
    }

    @Test
    public void bootAndTimeChangeRestoreRingerReArmAndResumeInstantMute() {
        ScheduleInstance later = schedule("Later", 60, 120);
        store(later);
        // The saved user ringer is VIBRATE while the phone is silent. Boot restores it and arms
        // later's next start and its end from now.
        prefs.edit().putInt(PKG + "UserRingerMode", VIBRATE).apply();
        audio.setRingerMode(SILENT);

        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(VIBRATE, audio.getRingerMode());
        assertEquals(later.getNextStartCalendar().getTimeInMillis(), startAlarm(later.getId()));
        assertEquals(later.getEndCalendarFromNow().getTimeInMillis(),
                alarmFor(ScheduleEndService.class, later.getId() + 1).triggerAtTime);

        // The widget is created before the time change so its text gets refreshed. The change
        // resumes the instant mute: still active, notification 10 shown, phone silent,
        // InstantMuteReceiver alarm at 7, and the widget showing 30 minutes.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(InstantMuteWidget.class, R.layout.instant_mute_widget);
        runningInstantMute(app);
        send(Intent.ACTION_TIME_CHANGED);
        assertTrue(InstantMute.isActive(app));
        assertNotNull(shadowOf(notifications).getNotification(10));
        assertEquals(SILENT, audio.getRingerMode());
        assertNotNull(alarmFor(InstantMuteReceiver.class, 7));
        assertEquals(app.getResources().getQuantityString(R.plurals.text_minutes, 30, 30),
                ((TextView) widgets.getViewFor(widget).findViewById(R.id.appwidget_min_text)).getText().toString());
    }

    @Test
    public void shutdownRecordsTimeAndBootBehindItPostsDateError() {
        ScheduleInstance later = schedule("Later", 60, 120);
        store(later);
        long before = System.currentTimeMillis();
        // Shutdown records the current time as the date history.
        send(Intent.ACTION_SHUTDOWN);
        long recorded = Utils.getDateTimeHistory(app);
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis());

        // The clock comes back a day behind the recorded time.
        prefs.edit().putLong(PKG + "DateTimeHistory", before + TimeUnit.DAYS.toMillis(1)).apply();
        runningInstantMute(app);
        send(Intent.ACTION_BOOT_COMPLETED);
        // Booting behind the recorded time posts notification 0 with the date-error text, arms no
        // schedule and ends the running instant mute.
        Notification error = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.text_notify_content_date_error),
                error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(alarmFor(ScheduleStartService.class, later.getId()));
        assertFalse(InstantMute.isActive(app));
    }

    @Test
    public void packageReplacedRenumbersReArmsReloadsListAndRefreshesInstantMute() {
        ScheduleUtils.nextUniqueId(app); // 21 belonged to a schedule deleted since
        // With 21 taken, first gets 36 and second 51. After the package is replaced they are
        // stored and re-armed as 21 and 36, the old start at 51 is gone, and the open list shows
        // the new ids in order.
        ScheduleInstance first = schedule("First", 60, 120), second = schedule("Second", 90, 150);
        second.setRepeat(true);
        ArrayList<ScheduleInstance> list = store(first, second);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        first.rescheduleAlarms(app, alarms, list, false);
        second.rescheduleAlarms(app, alarms, list, false);
        runningInstantMute(app);
        Arrays.fill(Utils.weekDays, 0); // the update starts a new process

        send(Intent.ACTION_MY_PACKAGE_REPLACED);
        // getInt defaults to 1 here, so reading 0 proves the receiver wrote the flag.
        assertEquals(0, app.getSharedPreferences(PKG + "Preferences.UpdatedApp", 0)
                .getInt(PKG + "UpdatedAppInstalled", 1));
        assertEquals("First", stored(21).getTitle());
        assertEquals("Second", stored(36).getTitle());
        assertEquals(first.getNextStartCalendar().getTimeInMillis(), startAlarm(21));
        assertEquals(second.getNextStartCalendar().getTimeInMillis(), startAlarm(36));
        assertNull(alarmFor(ScheduleStartService.class, 51));
        ScheduleAdapter shown = activity.getScheduleFragment().getAdapter();
        assertEquals(21, ((ScheduleInstance) shown.getItem(0)).getId());
        assertEquals(36, ((ScheduleInstance) shown.getItem(1)).getId());
        assertNotNull(shadowOf(notifications).getNotification(10));
    }

    @Test
    public void requestCodesKeepSchedulesAndPairsApartAndLookupsFindThem() {
        ScheduleInstance a = schedule("A", -30, 30), b = schedule("B", -30, 30);
        // Ids step by 15 so each schedule's codes never overlap the next one's: id to id+3
        // normally, id+4 to id+7 for the repeated variants, and id+8 for the end alarm.
        assertEquals(a.getId() + 15, b.getId());
        for (int repeated = 0; repeated < 2; repeated++) {
            boolean r = repeated == 1;
            int base = a.getId() + 4 * repeated;
            assertEquals(base, shadowOf(ScheduleUtils.createStartPendingIntent(app, a, r, 0)).getRequestCode());
            assertEquals(base + 1, shadowOf(ScheduleUtils.createEndPendingIntent(app, a, r, 0)).getRequestCode());
            assertEquals(base + 2, shadowOf(ScheduleUtils.createCancelPendingIntent(app, a, r, 0)).getRequestCode());
            assertEquals(base + 3, shadowOf(ScheduleUtils.createClearNotifyPendingIntent(app, a, r, 0)).getRequestCode());
            a.cancelAlarms(app, r);
        }

        // isAlarmActive: nothing armed, both armed, start fired (running), end gone.
        assertFalse(a.isAlarmActive(app, false));
        ArrayList<ScheduleInstance> list = store(a, b);
        a.rescheduleAlarms(app, alarms, list, false);
        b.rescheduleAlarms(app, alarms, list, false);
        // With both alarms armed, the schedule isn't active. Once its start alarm is cancelled, as
        // happens when it fires, it counts as active with false but not with true. B is
        // unaffected, and cancelling a's end leaves a with no pending alarm while b's end stays
        // armed.
        assertFalse(a.isAlarmActive(app, false));
        ScheduleUtils.cancelStartAlarm(app, a, false, false);
        assertTrue(a.isAlarmActive(app, false));
        assertFalse(a.isAlarmActive(app, true));
        assertFalse(b.isAlarmActive(app, false));
        ScheduleUtils.cancelEndAlarm(app, a, false, true);
        assertFalse(a.hasAnyPendingAlarm(app));
        assertNull(alarmFor(ScheduleEndService.class, a.getId() + 1));
        assertNotNull(alarmFor(ScheduleEndService.class, b.getId() + 1));

        // The daily repeat (code 20) is found again and cancelled once nothing repeats.
        b.setRepeat(true);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        assertNotNull(alarmFor(ScheduleRepeatService.class, 20));
        b.setOn(false);
        ScheduleUtils.updateRepeatingService(app, alarms, list);
        assertNull(alarmFor(ScheduleRepeatService.class, 20));
    }

    @Test
    public void bootReceiverFollowsScheduledSchedulesAndInstantMute() {
        ComponentName boot = new ComponentName(app, BootCompletedReceiver.class);
        PackageManager pm = app.getPackageManager();
        ScheduleInstance off = schedule("Off", 60, 120);
        off.setOn(false);
        Utils.updateBootReceiver(app, store(off));
        assertEquals(DISABLED, pm.getComponentEnabledSetting(boot));
        // A schedule switched on enables it again once the schedules screen goes away.
        store(off, schedule("On", 60, 120));
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(ENABLED, pm.getComponentEnabledSetting(boot));
        Utils.updateBootReceiver(app, null);
        assertEquals(DISABLED, pm.getComponentEnabledSetting(boot));
        InstantMute.saveActiveState(app, true);
        Utils.updateBootReceiver(app, null);
        assertEquals(ENABLED, pm.getComponentEnabledSetting(boot));
    }

    @Test
    public void userRingerIsStoredOnlyByTheFirstRunningScheduleAndNeverSilent() throws Exception {
        ScheduleInstance first = schedule("First", -60, 60), second = schedule("Second", -30, 60);
        ArrayList<ScheduleInstance> list = store(first, second);
        audio.setRingerMode(SILENT);
        start(first, list);
        audio.setRingerMode(VIBRATE);
        start(second, list);
        assertEquals(-1, prefs.getInt(PKG + "UserRingerMode", -1));
        assertEquals(SILENT, audio.getRingerMode());
    }
}
