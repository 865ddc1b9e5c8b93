/*
 * Drives the instant-mute feature end to end under Robolectric: the main activity's Instant
 * section opened with the notification intent, the ringer, the end alarm, the ongoing notification
 * with id 10, and two home-screen widgets made by the shadow widget manager. setUp resets the
 * ringer to normal before each test. Each test then acts through clicks or direct broadcasts and
 * reads back the ringer mode, the delay of the next alarm, the notification and the icons. Clicks
 * that post work need idle() before the check, because their results land only when the main
 * looper's queued messages run. Timer checks use a window rather than an exact value: a 15-minute
 * mute must end more than 14 and at most 15 minutes ahead, since a little time passes between
 * arming the alarm and reading it.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Instant screen, starting and ending from it, and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class InstantMuteJobsTest {
    /**
     * One minute in milliseconds, the unit that InstantMute durations and alarm delays are
     * compared in.
     */
    private static final long MINUTE = 60000L;
    private Context context;
    private AudioManager audio;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The application context also backs the default preferences and the notifications read
        // later, so every test sees the same stores.
        context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal gives a mute a mode to change and a mode to restore; the vibrate
        // test checks that this normal mode is what gets saved.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs every message already queued on the main looper, so posted view updates and broadcast
     * handling finish before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Instant section the way the instant notification does. */
    private MainActivity openInstant() {
        // The intent from buildMainActivityIntent makes the activity show the Instant section
        // first; setup() takes it through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                InstantMute.buildMainActivityIntent(context)).setup().get();
        idle();
        return activity;
    }

    /**
     * Casts to TextView, so the id must name a TextView or a subclass such as Button or CheckBox.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the most recent dialog shown; if the click opened none, this is an older dialog or
     * null.
     */
    private static Dialog clickForDialog(View root, int id) {
        root.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The resource id the drawable was created from is how the tests tell a lit mode icon from an
     * unlit one.
     */
    private static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Delay until the next scheduled alarm in milliseconds, or -1 when none is set.
     */
    private long endAlarmIn() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // For example, an alarm set 15 minutes ahead and read a few milliseconds later gives just
        // under 900000.
        return alarm == null ? -1 : alarm.getTriggerAtMs() - System.currentTimeMillis();
    }

    /**
     * Steps and the jump use the Instant screen's own buttons and dialogs; all values here start
     * from the 15-minute default.
     */
    @Test
    public void instantScreenStepsJumpMinutesTitleAndReply() {
        MainActivity activity = openInstant();
        View root = activity.findViewById(R.id.container);
        // At 15 minutes the hour part is blank and only the minute part shows.
        assertEquals("", text(root, R.id.appwidget_hr_text));
        assertEquals("15 minutes", text(root, R.id.appwidget_min_text));
        assertEquals("15", text(root, R.id.jumpMinutes));

        // Traced: 15 plus one hour is 75 minutes; minus the 15-minute jump is 60, so the minute
        // text goes blank.
        root.findViewById(R.id.appwidget_hr_inc).performClick();
        assertEquals("1 hour", text(root, R.id.appwidget_hr_text));
        root.findViewById(R.id.appwidget_min_dec).performClick();
        assertEquals("", text(root, R.id.appwidget_min_text));
        root.findViewById(R.id.appwidget_hr_dec).performClick(); // would leave nothing: refused
        assertEquals("1 hour", text(root, R.id.appwidget_hr_text));

        // The jump dialog's OK is enabled for the current 15, and turns off for any entry outside
        // 1 to 59 or not a number.
        Dialog dialog = clickForDialog(root, R.id.jumpMinutes);
        EditText box = (EditText) dialog.findViewById(R.id.sTitleBox);
        Button ok = (Button) dialog.findViewById(R.id.okButton);
        assertTrue(ok.isEnabled());
        for (String wrong : new String[] {"0", "60", "", "x"}) {
            box.setText(wrong);
            assertFalse(wrong, ok.isEnabled());
        }
        box.setText("20");
        ok.performClick();
        assertEquals("20", text(root, R.id.jumpMinutes));
        // With the jump now 20, min_inc takes 60 to 80 minutes, shown as 1 hour and 20 minutes.
        root.findViewById(R.id.appwidget_min_inc).performClick();
        assertEquals("20 minutes", text(root, R.id.appwidget_min_text));

        // The same title dialog layout, sTitleBox and okButton, serves the mute's title.
        dialog = clickForDialog(root, R.id.instantTitle);
        ((EditText) dialog.findViewById(R.id.sTitleBox)).setText("class");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("class", text(root, R.id.instantTitle));

        // The reply message row stays hidden until the reply checkbox is on.
        CheckBox reply = (CheckBox) root.findViewById(R.id.isReplyToCaller);
        TextView message = (TextView) root.findViewById(R.id.messageToReply);
        assertEquals(View.GONE, message.getVisibility());
        // The checkbox is marked pressed before the click, as a finger on the screen would leave
        // it.
        reply.setPressed(true);
        reply.performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        // The default message is built from the title and the formatted duration, here "class" and
        // 1 hour and 20 minutes.
        String defaultText = "I am in class until 1 hour and 20 minutes. I will call you back.";
        assertEquals(defaultText, message.getText().toString());

        dialog = clickForDialog(root, R.id.messageToReply);
        ((EditText) dialog.findViewById(R.id.messageBox)).setText("Busy");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("Busy", message.getText().toString());
        // Saving an empty message brings back the default text rather than leaving the row blank.
        dialog = clickForDialog(root, R.id.messageToReply);
        ((EditText) dialog.findViewById(R.id.messageBox)).setText("");
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(defaultText, message.getText().toString());
    }

    /**
     * The vibrate button starts a mute of the default 15 minutes; pressing it again while lit ends
     * the mute.
     */
    @Test
    public void silentOrVibrateStartsAndTheLitButtonEnds() {
        MainActivity activity = openInstant();
        View root = activity.findViewById(R.id.container);
        root.findViewById(R.id.appwidget_vibrate).performClick();
        idle();

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // The mode in force before the start, normal from setUp, is saved under the UserRingerMode
        // key; -1 would mean nothing was saved.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("com.galnolio.scheduler.UserRingerMode", -1));
        long in = endAlarmIn();
        assertTrue("" + in, in > 14 * MINUTE && in <= 15 * MINUTE);
        // Notification 10 is ongoing and has Dismiss then Clear as its actions; the widget test
        // sends them by these indexes.
        Notification shown = shadowOf(notifications).getNotification(10);
        assertEquals("Instant Mute Vibrate", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("for 15 minutes", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Dismiss", shown.actions[0].title.toString());
        assertEquals("Clear", shown.actions[1].title.toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Instant Mute: Vibrate for 15 minutes", ShadowToast.getTextOfLatestToast());
        // Only the started mode's icon is lit; the silent icon shows its off drawable.
        assertEquals(R.drawable.ic_vibrate_mode_on, imageOf(root, R.id.appwidget_vibrate));
        assertEquals(R.drawable.ic_silent_mode_off, imageOf(root, R.id.appwidget_silent));

        // Traced: 15 minutes plus the 15-minute jump is 30, and the new alarm is measured from
        // now, not from the first start.
        root.findViewById(R.id.appwidget_min_inc).performClick(); // restarts the timer at 30 minutes
        in = endAlarmIn();
        assertTrue("" + in, in > 29 * MINUTE && in <= 30 * MINUTE);

        // The lit button ends the mute: ringer back to normal, no end alarm, notification gone and
        // the icon unlit.
        root.findViewById(R.id.appwidget_vibrate).performClick();
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(-1, endAlarmIn());
        assertNull(shadowOf(notifications).getNotification(10));
        assertFalse(InstantMute.isActive(context));
        assertEquals(R.drawable.ic_vibrate_mode_off, imageOf(root, R.id.appwidget_vibrate));
    }

    /**
     * Both widgets share one stored InstantMute, so a step or start made on one shows on the
     * other.
     */
    @Test
    public void widgetShowsDurationAndModeAndItsButtonsAct() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Creating the widgets stores a default InstantMute: silent mode and 15 minutes.
        int[] ids = shadowOf(manager).createWidgets(InstantMuteWidget.class, R.layout.instant_mute_widget, 2);
        InstantMute stored = InstantMute.find(context);
        assertEquals(AudioManager.RINGER_MODE_SILENT, stored.getRingerMode());
        assertEquals(15 * MINUTE, stored.getDuration());
        View first = shadowOf(manager).getViewFor(ids[0]);
        // At zero hours the widget's hour text reads "hours", unlike the blank text on the Instant
        // screen.
        assertEquals("hours", text(first, R.id.appwidget_hr_text));
        assertEquals("15 minutes", text(first, R.id.appwidget_min_text));

        // Traced through the steps in order: 15 plus 60 is 75, plus the 15 jump is 90, minus 15 is
        // 75, minus 60 is 15.
        int[] steps = {R.id.appwidget_hr_inc, R.id.appwidget_min_inc, R.id.appwidget_min_dec, R.id.appwidget_hr_dec};
        long[] after = {75, 90, 75, 15};
        for (int i = 0; i < steps.length; i++) {
            shadowOf(manager).getViewFor(ids[0]).findViewById(steps[i]).performClick();
            idle();
            assertEquals(after[i] * MINUTE, InstantMute.find(context).getDuration());
        }
        // The second widget's view shows the 15 minutes left by the first widget's steps.
        View second = shadowOf(manager).getViewFor(ids[1]);
        assertEquals("15 minutes", text(second, R.id.appwidget_min_text));

        second.findViewById(R.id.appwidget_vibrate).performClick();
        idle();
        assertTrue(InstantMute.isActive(context));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Starting from the second widget also lights the vibrate icon on the first.
        assertEquals(R.drawable.ic_vibrate_mode_on, imageOf(shadowOf(manager).getViewFor(ids[0]), R.id.appwidget_vibrate));

        // The action intents are held from the notification object, so Dismiss can still be sent
        // after Clear has removed the notification.
        Notification shown = shadowOf(notifications).getNotification(10);
        shown.actions[1].actionIntent.send(); // clear: notification gone, mute goes on
        idle();
        assertNull(shadowOf(notifications).getNotification(10));
        assertTrue(InstantMute.isActive(context));
        shown.actions[0].actionIntent.send(); // dismiss
        idle();
        assertFalse(InstantMute.isActive(context));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(R.drawable.ic_vibrate_mode_off, imageOf(shadowOf(manager).getViewFor(ids[1]), R.id.appwidget_vibrate));

        for (int i = 0; i < 3; i++) { // silent, then the lit silent button dismisses, then silent again
            // i % 2 alternates widgets 0, 1, 0, so the mute started from one widget is ended from
            // the other's lit button.
            shadowOf(manager).getViewFor(ids[i % 2]).findViewById(R.id.appwidget_silent).performClick();
            idle();
            // Active after the first and third clicks; the second, on the lit silent button, ends
            // the mute.
            assertEquals(i != 1, InstantMute.isActive(context));
            assertEquals(i != 1 ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        }
        // Sending the alarm's PendingIntent directly ends the mute just as reaching the end time
        // would, removing the notification as well.
        shadowOf(alarms).getNextScheduledAlarm().operation.send(); // the end alarm fires
        idle();
        assertFalse(InstantMute.isActive(context));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(shadowOf(notifications).getNotification(10));
    }

    @Test
    public void receiverIgnoresARefusedStepAndAMissingInstantMute() {
        InstantMuteReceiver receiver = new InstantMuteReceiver();
        // With no stored InstantMute, a step broadcast is ignored and creates none.
        receiver.onReceive(context, new Intent("com.galnolio.scheduler.action.INCREMENT_MINUTE"));
        assertNull(InstantMute.find(context));

        // load stores the default mute, so the following steps work on 15 minutes.
        InstantMute.load(context);
        // Taking 15 minutes from 15 would leave nothing, so the step is refused and the duration
        // stays 15.
        receiver.onReceive(context, new Intent("com.galnolio.scheduler.action.DECREMENT_MINUTE"));
        assertEquals(15 * MINUTE, InstantMute.find(context).getDuration());
        receiver.onReceive(context, new Intent("com.galnolio.scheduler.action.START_INSTANT"));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode()); // no mode extra: silent
        // Taking an hour from 15 minutes is refused; the running alarm stays in its 15-minute
        // window.
        receiver.onReceive(context, new Intent("com.galnolio.scheduler.action.DECREMENT_HOUR"));
        long in = endAlarmIn();
        assertTrue("" + in, in > 14 * MINUTE && in <= 15 * MINUTE);
    }
}
