/*
 * Drives the Schedules list through MainActivity as a user does: the add dialog, row edits,
 * switches, deletion, selection mode, the master switch, edge gestures and saving. An alarm is
 * identified by the request code of its PendingIntent: the schedule's id for its start, id + 1 for
 * its end, and 20 for the repeat service, as the assertions show. Alarm work queued on the
 * adapter's executor is awaited with waitForTasks. UI work is run with idle(), which by default
 * advances the main looper two seconds so that delayed posts and animations finish. After a
 * recreate, attach() refreshes the activity, fragment and list fields, since the old ones belong
 * to the destroyed activity.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

/** The Schedules list jobs, driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListJobsTest {
    /**
     * The application context gives the alarm and audio services and the stored preferences and
     * files the tests inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so tests can pause, stop, destroy or recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScheduleListFragment fragment;
    private ListView list;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        attach();
    }

    /**
     * Idles first so the list has its adapter and laid-out children before the fragment and list
     * are read.
     */
    private void attach() {
        idle();
        fragment = activity.getScheduleFragment();
        list = fragment.getListView();
    }

    /**
     * Two seconds of looper time by default, enough for the delayed steps these tests wait on.
     */
    private static void idle() { idle(2000); }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * New schedules go on top, so position 0 is the most recently added.
     */
    private ScheduleInstance item(int position) { return (ScheduleInstance) fragment.getAdapter().getItem(position); }

    /** A view of the first row. */
    private <T extends View> T row(int id) {
        // Idling first lets the list lay out again after a change, so the child read belongs to
        // the current data.
        idle();
        // Always the first row; the caller's type parameter must match the view, or the cast fails
        // where the view is used.
        return (T) list.getChildAt(0).findViewById(id);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event time are both now; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The touch goes to the list at its horizontal middle and the row's vertical middle, in list
     * coordinates.
     */
    private void longPress(int position) {
        View row = list.getChildAt(position);
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the tap timeout plus the long-press timeout, with 100 ms to spare, makes
        // the list treat the touch as a long press.
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * The most recently shown dialog, which is the one just opened by a click.
     */
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so the dialog's result, such as a toast or list change, has landed.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** A tap: the view is pressed while its click runs. */
    private static void tap(View view) {
        // The pressed state is set before the click and cleared after, as it would be for a finger
        // tap.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    private void menu(int id) {
        // Reads actionMode directly, so selection mode must already be started.
        fragment.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void waitForTasks() throws Exception {
        // Blocks on the Future of an empty task sent to the adapter's executor; the tests call it
        // after changes whose alarm work runs there.
        fragment.getAdapter().getExecutor().submit(new Runnable() { public void run() { } }).get();
    }

    private void addSchedule(String title) {
        // Opens the title dialog from the add button, enters the title and confirms.
        fragment.getAddButton().performClick();
        ((EditText) dialog().findViewById(R.id.sTitleBox)).setText(title);
        click(dialog(), R.id.okButton);
    }

    private void setTime(int viewId, Calendar at) {
        // The time picker opens from the row's start or end time view; seconds are not carried
        // over, only hour and minute.
        row(viewId).performClick();
        TimePicker picker = (TimePicker) dialog().findViewById(R.id.timePicker);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        click(dialog(), R.id.doneButton);
    }

    /** Sets the first row to run from [from] to [to] minutes from now and switches it on. */
    private int switchOn(int from, int to) throws Exception {
        // Times are relative to now: switchOn(60, 150) sets the start an hour ahead and the end 90
        // minutes after that.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, from);
        setTime(R.id.scheduleStartTime, start);
        // The end is derived from the start by to - from, so both use the same base moment.
        start.add(Calendar.MINUTE, to - from);
        setTime(R.id.scheduleEndTime, start);
        tap(row(R.id.isScheduleOn));
        waitForTasks();
        // The returned id is also the start alarm's request code, and id + 1 is the end alarm's.
        return item(0).getId();
    }

    /**
     * The shadow of the application's alarm manager, holding every alarm the app set.
     */
    private ShadowAlarmManager alarms() { return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)); }

    /** Whether an alarm with this request code is set. */
    private boolean alarm(int code) {
        // Alarms set without a PendingIntent have no operation and are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == code) return true;
        }
        return false;
    }

    /** The title dialog (hint); OK puts the schedule on top, panel open, toast; cancel or back adds nothing. */
    @Test
    public void addScheduleOnTopAndCancelAddsNothing() throws Exception {
        // A new schedule gets equal start and end times, so switching it on cannot set it.
        launch();
        fragment.getAddButton().performClick();
        EditText title = (EditText) dialog().findViewById(R.id.sTitleBox);
        assertEquals(context.getString(R.string.hint_new_schedule_title), title.getHint().toString());
        title.setText("Work");
        click(dialog(), R.id.okButton);
        assertEquals(2, list.getCount());
        assertEquals("Work", item(0).getTitle());
        assertEquals(View.VISIBLE, row(R.id.subView).getVisibility());
        assertEquals(context.getString(R.string.toast_new_schedule), ShadowToast.getTextOfLatestToast());
        // Its times are equal: switched on, it is not set and the list switches it back off.
        tap(row(R.id.isScheduleOn));
        assertEquals(context.getString(R.string.text_toast_schedule_not_set), ShadowToast.getTextOfLatestToast());
        waitForTasks();
        idle();
        assertFalse(item(0).isOn());
        // The id of the schedule switched back off is stored under ScheduleID in the
        // ScheduleOnOffState preferences.
        assertEquals(item(0).getId(), context.getSharedPreferences("com.galnolio.scheduler.Preferences.ScheduleOnOffState", 0)
                .getInt("com.galnolio.scheduler.ScheduleID", 0));

        // Both Cancel and the back key close the dialog without adding, leaving two schedules.
        fragment.getAddButton().performClick();
        click(dialog(), R.id.cancelButton);
        fragment.getAddButton().performClick();
        dialog().onBackPressed();
        idle();
        assertEquals(2, list.getCount());
    }

    /** Title (empty allowed), start and end time (task, toast), reply message back to the default. */
    @Test
    public void editRowTitleTimesAndMessage() throws Exception {
        // An empty title is accepted as it is.
        launch();
        addSchedule("Gym");
        row(R.id.scheduleTitle).performClick();
        assertEquals("Gym", text(dialog(), R.id.sTitleBox));
        ((EditText) dialog().findViewById(R.id.sTitleBox)).setText("");
        click(dialog(), R.id.okButton);
        assertEquals("", item(0).getTitle());
        assertEquals(context.getString(R.string.label_end_alarm), ((TextView) row(R.id.isEndAlarmOn)).getText().toString());

        // 150 - 60 is 90 minutes, shown in the toast as 1 hour and 30 minutes.
        int id = switchOn(60, 150);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(": 1 hour and 30 minutes, from"));
        // Moving the end to 120 minutes from now leaves 60 minutes, or 61 if the clock passed into
        // a new minute since the start was set.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 120);
        setTime(R.id.scheduleEndTime, end);
        waitForTasks();
        assertEquals(end.get(Calendar.MINUTE), item(0).getEndMinute());
        assertEquals(item(0).getEndTimeText(context), ((TextView) row(R.id.scheduleEndTime)).getText().toString());
        assertTrue(alarm(id) && alarm(id + 1));
        String toast = ShadowToast.getTextOfLatestToast();
        // The optional "and 1 minute" covers that clock tick.
        assertTrue(toast, toast.matches(".*: 1 hour( and 1 minute)?, from .*" + item(0).getEndTimeText(context)));

        // Reply is switched on first, then the message is set and afterwards emptied.
        tap(row(R.id.isReplyToCaller));
        row(R.id.messageToReply).performClick();
        ((EditText) dialog().findViewById(R.id.messageBox)).setText("Busy");
        click(dialog(), R.id.okButton);
        assertEquals("Busy", item(0).getReplyMessage(context));
        row(R.id.messageToReply).performClick();
        ((EditText) dialog().findViewById(R.id.messageBox)).setText("");
        click(dialog(), R.id.okButton);
        // An emptied message falls back to the default built from the schedule's end time.
        String expected = "I am in a meeting until " + item(0).getEndTimeText(context) + ". I will call you back.";
        assertEquals(expected, ((TextView) row(R.id.messageToReply)).getText().toString());
    }

    /** On/off sets and cancels the alarms, repeat (daily service) with days, reply, end alarm, row tap. */
    @Test
    public void rowSwitchesChangeScheduleAndAlarms() throws Exception {
        launch();
        addSchedule("Class");
        int id = switchOn(60, 120);
        assertTrue(item(0).isOn());
        assertTrue(alarm(id) && alarm(id + 1));

        // Repeat starts with every day and sets the alarm with request code 20.
        tap(row(R.id.isRepeat));
        waitForTasks();
        assertTrue(item(0).isRepeating() && item(0).isEveryDay());
        assertTrue(alarm(20));
        assertEquals(View.VISIBLE, row(R.id.days_container).getVisibility());
        // Calendar days start at SUNDAY = 1, so Monday sits at index MONDAY - 1 of the repeat
        // days.
        tap(row(R.id.isMonday));
        assertFalse(item(0).getRepeatDays()[Calendar.MONDAY - 1]);
        tap(row(R.id.isReplyToCaller));
        tap(row(R.id.isEndAlarmOn));
        assertTrue(item(0).isReplyToCaller() && item(0).hasEndAlarm());

        // Switching off cancels the start, end and repeat alarms together.
        tap(row(R.id.isScheduleOn));
        waitForTasks();
        assertFalse(item(0).isOn());
        assertFalse(alarm(id) || alarm(id + 1) || alarm(20));
        // Rebinding the rows (getView's own setChecked calls) changes nothing.
        fragment.getAdapter().notifyDataSetChanged();
        idle();
        assertFalse(item(0).isOn());
        assertTrue(item(0).isRepeating() && item(0).isReplyToCaller() && item(0).hasEndAlarm());

        // A row click toggles its detail panel: open after adding, then closed, then open again.
        list.performItemClick(list.getChildAt(0), 0, item(0).getId());
        assertEquals(View.GONE, row(R.id.subView).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, item(0).getId());
        assertEquals(View.VISIBLE, row(R.id.subView).getVisibility());
    }

    /** Delete asks; cancel keeps the row; OK removes it after its animation, cancels its alarms, ringer back. */
    @Test
    public void deleteRowAfterConfirming() throws Exception {
        launch();
        addSchedule("Nap");
        // Start half an hour ago, end half an hour ahead, so the schedule is running now.
        int id = switchOn(-30, 30);
        // The start alarm fires as Android fires it: the schedule runs and mutes the phone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Only the start alarm is fired; firing it records the service intent without running
            // the service.
            if (shadowOf(alarm.operation).getRequestCode() == id) alarms().fireAlarm(alarm);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built and its onHandleIntent called directly with that intent, which
        // mutes the ringer.
        Robolectric.buildService(ScheduleStartService.class, started).create().get().onHandleIntent(started);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // The delete button asks first; Cancel leaves both rows.
        row(R.id.scheduleDelete).performClick();
        assertEquals(context.getString(R.string.message_dialog_delete), text(dialog(), R.id.alertMessage));
        click(dialog(), R.id.cancelButton);
        assertEquals(2, list.getCount());
        row(R.id.scheduleDelete).performClick();
        // After OK only the sample schedule stays, its alarms are cancelled and the ringer is
        // normal again.
        click(dialog(), R.id.okButton);
        assertEquals(1, list.getCount());
        assertEquals(context.getString(R.string.text_default_schedule_title), item(0).getTitle());
        assertFalse(alarm(id) || alarm(id + 1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    /** Long press starts selection; select all, delete selected, delete all, with counts. */
    @Test
    public void selectionModeSelectAllDeleteSelectedAndDeleteAll() {
        // Three adds give the order C, B, A, then the sample.
        launch();
        addSchedule("A");
        addSchedule("B");
        addSchedule("C");
        // Long-pressing position 1 selects B only.
        longPress(1);
        assertTrue(fragment.isInActionMode());
        assertEquals("1 selected", fragment.actionMode.getTitle().toString());
        // The confirmation names the count; Cancel keeps the one selection.
        menu(R.id.action_delete_selected_schedule);
        assertEquals("Delete 1 schedule?", text(dialog(), R.id.alertMessage));
        click(dialog(), R.id.cancelButton);
        assertEquals(1, list.getCheckedItemCount());

        // Select all checks all four rows; unchecking C and the sample leaves B and A.
        menu(R.id.action_selectall_schedule);
        assertEquals("4 selected", fragment.actionMode.getTitle().toString());
        list.setItemChecked(0, false);
        list.setItemChecked(3, false);
        menu(R.id.action_delete_selected_schedule);
        assertEquals("Delete 2 schedules?", text(dialog(), R.id.alertMessage));
        // Deleting B and A leaves C on top and the sample below it.
        click(dialog(), R.id.okButton);
        assertEquals(2, list.getCount());
        assertEquals("C", item(0).getTitle());
        assertEquals(context.getString(R.string.text_default_schedule_title), item(1).getTitle());

        longPress(0);
        menu(R.id.action_deleteall_schedule);
        assertEquals("Delete 2 schedules?", text(dialog(), R.id.alertMessage));
        click(dialog(), R.id.okButton);
        // Delete all empties the list, ends the action mode and shows the empty-list view.
        assertEquals(0, list.getCount());
        assertNull(fragment.actionMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noSchedules).getVisibility());
    }

    /** The master switch keeps the list aside and cancels alarms, then brings it back re-armed. */
    @Test
    public void masterSwitchOffAndOn() throws Exception {
        // The framework's clock (DateUtils.isToday) follows the wall clock, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Without this flag the first launch opens the drawer, as LaunchTest shows.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("navigation_drawer_learned", true).commit();
        launch();
        addSchedule("Work");
        int id = switchOn(60, 120);

        // The master switch is a ToggleButton in the action bar, on while schedules are enabled.
        ToggleButton master = (ToggleButton) activity.findViewById(R.id.action_switch_schedule);
        assertTrue(master.isChecked());
        // Off: the enabled flag is stored as false, the list is hidden with a state text shown
        // instead, the add button goes away and alarms are cancelled.
        tap(master);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedulesEnabledState).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.schedulesContainer).getVisibility());
        assertEquals(View.GONE, fragment.getAddButton().getVisibility());
        assertEquals(0, list.getCount());
        assertFalse(alarm(id));
        // Both schedules, Work and the sample, are set aside in the disabled file.
        assertEquals(2, ((ArrayList) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled")).size());

        // Closing the drawer rebuilds the menu: the switch still shows off.
        NavigationTest.drawer(activity).openDrawer();
        NavigationTest.frames(activity);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        NavigationTest.frames(activity);
        master = (ToggleButton) activity.findViewById(R.id.action_switch_schedule);
        assertFalse(master.isChecked());

        // On again: the disabled file is removed, the list comes back in its old order and the
        // alarms are set again.
        tap(master);
        // Frames are drawn so the list's layout animation runs to its end before the rows are
        // counted.
        drawFrames();
        assertEquals(View.GONE, activity.findViewById(R.id.schedulesEnabledState).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedulesContainer).getVisibility());
        assertEquals(2, list.getCount());
        assertEquals("Work", item(0).getTitle());
        assertNull(StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled"));
        assertTrue(alarm(id) && alarm(id + 1));

        // Off, then recreated as a rotation does (no entry animation): on again re-arms.
        tap(master);
        assertFalse(alarm(id));
        // After recreating, attach() picks up the new fragment and list, and turning schedules on
        // again still re-arms Work.
        controller.recreate();
        activity = controller.get();
        attach();
        tap(activity.findViewById(R.id.action_switch_schedule));
        drawFrames();
        assertEquals(2, list.getCount());
        assertTrue(alarm(id) && alarm(id + 1));
    }

    /** Draws a second of frames, each at its own time as the screen would, so the list's layout animation ends. */
    private void drawFrames() {
        // Each frame stamps the view tree's drawing time with the current uptime, so animations
        // see time pass between draws.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(canvas);
            // 50 frames 20 ms apart give about a second.
            idle(20);
        }
    }

    /** Dragging the add button onto the trailing edge hides it; a swipe in from the edge shows it. */
    @Test
    public void edgeGesturesHideAndShowAddButton() {
        // The add button, dragged to the list's trailing edge, hides itself, and isSwipeEnabled
        // then reports false.
        launch();
        View add = fragment.getAddButton();
        // The touch starts near the button's left edge and is released at its far right, inside
        // the button.
        touch(add, MotionEvent.ACTION_DOWN, 2, 10);
        touch(add, MotionEvent.ACTION_UP, add.getWidth() - 1, 10);
        idle();
        assertEquals(View.GONE, add.getVisibility());
        assertFalse(fragment.isSwipeEnabled());

        int width = list.getWidth();
        // Starting two pixels from the list's right edge and moving to its middle counts as a
        // swipe in from the edge.
        touch(list, MotionEvent.ACTION_DOWN, width - 2, 10);
        touch(list, MotionEvent.ACTION_MOVE, width / 2, 10);
        touch(list, MotionEvent.ACTION_UP, width / 2, 10);
        idle();
        // The button shows again and isSwipeEnabled reports true.
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(fragment.isSwipeEnabled());
    }

    /** The list is written on pause and read back on the next launch; checked rows survive recreation. */
    @Test
    public void listSavedOnPauseAndCheckedRowsSurviveRecreation() {
        launch();
        addSchedule("Saved");
        addSchedule("Other");
        // Taking the activity through pause writes the three schedules to the SchedulesList file.
        controller.pause().stop().destroy();
        assertEquals(3, ((ArrayList) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList")).size());

        // The next launch reads the saved list back, newest first.
        launch();
        assertEquals(3, list.getCount());
        assertEquals("Other", item(0).getTitle());
        assertEquals("Saved", item(1).getTitle());
        // Row 0 comes from the long press and row 2 from setItemChecked; both checks survive
        // recreation, and row 1 stays unchecked.
        longPress(0);
        list.setItemChecked(2, true);
        controller.recreate();
        activity = controller.get();
        attach();
        assertTrue(list.isItemChecked(0) && !list.isItemChecked(1) && list.isItemChecked(2));
    }
}
