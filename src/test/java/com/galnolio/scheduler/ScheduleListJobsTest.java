package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The Schedules list jobs (JOBS.md 6 to 13), driven through MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListJobsTest {
    private Context context;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ScheduleListFragment fragment;
    private ListView list;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        attach();
    }

    private void attach() {
        idle();
        fragment = activity.getScheduleFragment();
        list = fragment.getListView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private ScheduleAdapter adapter() {
        return fragment.getAdapter();
    }

    private ScheduleInstance item(int position) {
        return (ScheduleInstance) adapter().getItem(position);
    }

    private <T extends View> T rowView(int position, int id) {
        idle();
        return (T) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    private void longPress(int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
        idle();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** A tap: the view is pressed while its click runs. */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
        idle();
    }

    private void waitForTasks() throws Exception {
        adapter().getExecutor().submit(new Runnable() { public void run() { } }).get();
    }

    private void addSchedule(String title) {
        fragment.getAddButton().performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.sTitleBox)).setText(title);
        click(dialog, R.id.okButton);
    }

    private void setTime(int position, int viewId, Calendar at) {
        rowView(position, viewId).performClick();
        Dialog dialog = dialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.timePicker);
        picker.setCurrentHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(at.get(Calendar.MINUTE));
        click(dialog, R.id.doneButton);
    }

    private static Calendar fromNow(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private Set<Integer> alarmCodes() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Set<Integer> codes = new HashSet<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null) codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    private Set<Integer> codes(int... values) {
        Set<Integer> codes = new HashSet<Integer>();
        for (int value : values) codes.add(value);
        return codes;
    }

    /** Job 6: add button, title dialog with hint, OK puts the schedule on top; cancel or back adds nothing. */
    @Test
    public void addScheduleSavesOnTopAndCancelAddsNothing() {
        launch();
        fragment.getAddButton().performClick();
        Dialog dialog = dialog();
        EditText title = (EditText) dialog.findViewById(R.id.sTitleBox);
        assertEquals(context.getString(R.string.hint_new_schedule_title), title.getHint().toString());
        title.setText("Work");
        click(dialog, R.id.okButton);

        assertEquals(2, adapter().getCount());
        assertEquals("Work", item(0).getTitle());
        assertEquals(View.VISIBLE, rowView(0, R.id.subView).getVisibility());
        assertEquals(context.getString(R.string.toast_new_schedule), ShadowToast.getTextOfLatestToast());

        fragment.getAddButton().performClick();
        click(dialog(), R.id.cancelButton);
        fragment.getAddButton().performClick();
        dialog().onBackPressed();
        idle();
        assertEquals(2, adapter().getCount());
        assertEquals("Work", item(0).getTitle());
    }

    /** Job 7: title, start and end time (toast, alarms through the task), reply message back to default. */
    @Test
    public void editRowTitleTimesAndMessage() throws Exception {
        launch();
        addSchedule("Gym");

        rowView(0, R.id.scheduleTitle).performClick();
        Dialog dialog = dialog();
        assertEquals("Gym", ((EditText) dialog.findViewById(R.id.sTitleBox)).getText().toString());
        ((EditText) dialog.findViewById(R.id.sTitleBox)).setText("");
        click(dialog, R.id.okButton);
        assertEquals("", item(0).getTitle());
        assertEquals(context.getString(R.string.label_end_alarm),
                ((TextView) rowView(0, R.id.isEndAlarmOn)).getText().toString());

        Calendar start = fromNow(60);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 90);
        setTime(0, R.id.scheduleStartTime, start);
        setTime(0, R.id.scheduleEndTime, end);
        tap(rowView(0, R.id.isScheduleOn));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("1 hour and 30 minutes"));
        end.add(Calendar.MINUTE, -30);
        setTime(0, R.id.scheduleEndTime, end);
        waitForTasks();
        assertEquals(start.get(Calendar.HOUR_OF_DAY), item(0).getStartHour());
        assertEquals(end.get(Calendar.MINUTE), item(0).getEndMinute());
        assertEquals(item(0).getEndTimeText(context), ((TextView) rowView(0, R.id.scheduleEndTime)).getText().toString());
        assertTrue(alarmCodes().contains(item(0).getId()));
        toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains(": 1 hour, from"));
        assertTrue(toast, toast.contains(item(0).getStartTimeText(context)));

        tap(rowView(0, R.id.isReplyToCaller));
        rowView(0, R.id.messageToReply).performClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.messageBox)).setText("Busy");
        click(dialog, R.id.okButton);
        assertEquals("Busy", item(0).getReplyMessage(context));
        rowView(0, R.id.messageToReply).performClick();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.messageBox)).setText("");
        click(dialog, R.id.okButton);
        String expected = "I am in a meeting until " + item(0).getEndTimeText(context) + ". I will call you back.";
        assertEquals(expected, item(0).getReplyMessage(context));
        assertEquals(expected, ((TextView) rowView(0, R.id.messageToReply)).getText().toString());
    }

    /** Job 8: on/off sets and cancels the alarms, repeat with days, reply, end alarm, row tap toggles the panel. */
    @Test
    public void rowSwitchesChangeScheduleAndAlarms() throws Exception {
        launch();
        addSchedule("Class");
        setTime(0, R.id.scheduleStartTime, fromNow(60));
        setTime(0, R.id.scheduleEndTime, fromNow(120));
        int id = item(0).getId();

        tap(rowView(0, R.id.isScheduleOn));
        waitForTasks();
        assertTrue(item(0).isOn());
        assertTrue(alarmCodes().containsAll(codes(id, id + 1)));

        tap(rowView(0, R.id.isRepeat));
        assertTrue(item(0).isRepeating() && item(0).isEveryDay());
        assertEquals(View.VISIBLE, rowView(0, R.id.days_container).getVisibility());
        tap(rowView(0, R.id.isMonday));
        assertFalse(item(0).getRepeatDays()[Calendar.MONDAY - 1]);
        tap(rowView(0, R.id.isReplyToCaller));
        assertTrue(item(0).isReplyToCaller());
        tap(rowView(0, R.id.isEndAlarmOn));
        assertTrue(item(0).hasEndAlarm());

        tap(rowView(0, R.id.isScheduleOn));
        waitForTasks();
        assertFalse(item(0).isOn());
        assertFalse(alarmCodes().contains(id));
        assertFalse(alarmCodes().contains(id + 1));

        // Rebinding the rows (getView's setChecked calls) changes nothing.
        adapter().notifyDataSetChanged();
        idle();
        assertFalse(item(0).isOn());
        assertTrue(item(0).isReplyToCaller() && item(0).hasEndAlarm());

        View row = list.getChildAt(0);
        list.performItemClick(row, 0, adapter().getItemId(0));
        assertEquals(View.GONE, rowView(0, R.id.subView).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, adapter().getItemId(0));
        assertEquals(View.VISIBLE, rowView(0, R.id.subView).getVisibility());
    }

    /** Job 9: delete asks; cancel keeps the row, OK removes it after its animation and cancels its alarms. */
    @Test
    public void deleteRowAfterConfirming() throws Exception {
        launch();
        addSchedule("Nap");
        setTime(0, R.id.scheduleStartTime, fromNow(60));
        setTime(0, R.id.scheduleEndTime, fromNow(90));
        tap(rowView(0, R.id.isScheduleOn));
        waitForTasks();
        int id = item(0).getId();
        assertTrue(alarmCodes().contains(id));

        rowView(0, R.id.scheduleDelete).performClick();
        Dialog dialog = dialog();
        assertEquals(context.getString(R.string.message_dialog_delete),
                ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString());
        click(dialog, R.id.cancelButton);
        assertEquals(2, adapter().getCount());

        rowView(0, R.id.scheduleDelete).performClick();
        click(dialog(), R.id.okButton);
        idle();
        assertEquals(1, adapter().getCount());
        assertEquals(context.getString(R.string.text_default_schedule_title), item(0).getTitle());
        assertFalse(alarmCodes().contains(id));
        assertFalse(alarmCodes().contains(id + 1));
    }

    /** Job 10: long press starts selection; select all, delete selected and delete all with counts. */
    @Test
    public void selectionModeSelectAllDeleteSelectedAndDeleteAll() {
        launch();
        addSchedule("A");
        addSchedule("B");
        addSchedule("C");

        longPress(1);
        assertNotNull(fragment.actionMode);
        assertEquals("1 selected", fragment.actionMode.getTitle().toString());
        assertTrue(fragment.isInActionMode());

        fragment.actionMode.getMenu().performIdentifierAction(R.id.action_selectall_schedule, 0);
        idle();
        assertEquals(4, list.getCheckedItemCount());
        assertEquals("4 selected", fragment.actionMode.getTitle().toString());

        list.setItemChecked(0, false);
        list.setItemChecked(3, false);
        assertEquals("2 selected", fragment.actionMode.getTitle().toString());
        fragment.actionMode.getMenu().performIdentifierAction(R.id.action_delete_selected_schedule, 0);
        Dialog dialog = dialog();
        assertEquals("Delete 2 schedules?", ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString());
        click(dialog, R.id.cancelButton);
        assertEquals(4, adapter().getCount());
        fragment.actionMode.getMenu().performIdentifierAction(R.id.action_delete_selected_schedule, 0);
        click(dialog(), R.id.okButton);
        assertEquals(2, adapter().getCount());
        assertEquals("C", item(0).getTitle());
        assertEquals(context.getString(R.string.text_default_schedule_title), item(1).getTitle());

        longPress(0);
        fragment.actionMode.getMenu().performIdentifierAction(R.id.action_deleteall_schedule, 0);
        dialog = dialog();
        assertEquals("Delete 2 schedules?", ((TextView) dialog.findViewById(R.id.alertMessage)).getText().toString());
        click(dialog, R.id.okButton);
        assertEquals(0, adapter().getCount());
        assertNull(fragment.actionMode);
    }

    /** Job 11: the master switch keeps the list aside and cancels alarms, then brings it back re-armed. */
    @Test
    public void masterSwitchOffAndOn() throws Exception {
        // The framework's clock (DateUtils.isToday) follows the wall clock, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("navigation_drawer_learned", true).commit();
        launch();
        addSchedule("Work");
        setTime(0, R.id.scheduleStartTime, fromNow(60));
        setTime(0, R.id.scheduleEndTime, fromNow(120));
        tap(rowView(0, R.id.isScheduleOn));
        waitForTasks();
        int id = item(0).getId();

        ToggleButton master = (ToggleButton) activity.findViewById(R.id.action_switch_schedule);
        assertTrue(master.isChecked());
        tap(master);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedulesEnabledState).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.schedulesContainer).getVisibility());
        assertEquals(View.GONE, fragment.getAddButton().getVisibility());
        assertEquals(0, adapter().getCount());
        assertFalse(alarmCodes().contains(id));
        ArrayList kept = (ArrayList) StorageUtils.readObject(context,
                "com.galnolio.scheduler.Files.SchedulesListDisabled");
        assertEquals(2, kept.size());

        tap(master);
        // Robolectric draws no frames, so the list's layout animation end is delivered here as
        // the framework delivers it after the last frame.
        list.getLayoutAnimationListener().onAnimationEnd(list.getLayoutAnimation().getAnimation());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.schedulesEnabledState).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.schedulesContainer).getVisibility());
        assertEquals(2, adapter().getCount());
        assertEquals("Work", item(0).getTitle());
        assertNull(StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled"));
        assertTrue(alarmCodes().containsAll(codes(id, id + 1)));
    }

    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Job 12: dragging the add button onto the trailing edge hides it; a swipe in from the edge shows it. */
    @Test
    public void edgeGesturesHideAndShowAddButton() {
        launch();
        Button add = fragment.getAddButton();
        int width = add.getWidth();
        assertTrue(width > 0);
        touch(add, MotionEvent.ACTION_DOWN, 2);
        touch(add, MotionEvent.ACTION_UP, width - 1);
        assertEquals(View.GONE, add.getVisibility());
        assertFalse(fragment.isSwipeEnabled());

        int listWidth = list.getWidth();
        touch(list, MotionEvent.ACTION_DOWN, listWidth - 2);
        touch(list, MotionEvent.ACTION_MOVE, listWidth / 2);
        touch(list, MotionEvent.ACTION_UP, listWidth / 2);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(fragment.isSwipeEnabled());
    }

    /** Job 13: the list is written on pause and read back on the next launch; checked rows survive recreation. */
    @Test
    public void listSavedOnPauseAndCheckedRowsSurviveRecreation() {
        launch();
        addSchedule("Saved");
        addSchedule("Other");
        controller.pause().stop().destroy();
        ArrayList stored = (ArrayList) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        assertEquals(3, stored.size());

        launch();
        assertEquals(3, adapter().getCount());
        assertEquals("Other", item(0).getTitle());
        assertEquals("Saved", item(1).getTitle());

        longPress(0);
        list.setItemChecked(2, true);
        idle();
        controller.recreate();
        activity = controller.get();
        attach();
        assertTrue(list.isItemChecked(0));
        assertFalse(list.isItemChecked(1));
        assertTrue(list.isItemChecked(2));
        assertEquals(3, adapter().getCount());
    }
}
