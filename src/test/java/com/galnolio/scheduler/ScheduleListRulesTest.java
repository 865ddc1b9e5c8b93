/*
 * Robolectric tests that pin down the rules the schedules list relies on: when a schedule's
 * current or next run starts and ends, what its toast says, when equal times count as unset, how
 * repeat days decide today and read in week order for each locale, how unique ids step, and where
 * edge swipes on the add button and the list begin and end. Each test builds ScheduleInstance
 * objects through setStartTime, setEndTime, setOn and the repeat setters, then checks getters and
 * the latest toast. setUp forces the US locale and recomputes week days before any test, since day
 * texts depend on both, and tearDown puts the locale back.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** The rules the Schedules list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleListRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Locale in force before setUp changed it; tearDown restores it so later tests are not left in
     * US or German.
     */
    private Locale defaultLocale;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // Week day names and order are worked out from the current locale, so they must be
        // recomputed after every locale change, as repeatDaysDecideTodayAndText does again after
        // switching to Germany.
        Utils.computeWeekDays(context);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
    }

    /** A switched-on schedule from [from] to [to] minutes after now. */
    private ScheduleInstance schedule(Calendar now, int from, int to) {
        // Every helper schedule gets id 21, the first value nextUniqueId returns in
        // uniqueIdsStepByFifteenAndRestartWhenCleared.
        ScheduleInstance schedule = new ScheduleInstance(context, 21);
        Calendar start = at(now, from);
        Calendar end = at(now, to);
        // Only hour and minute reach the schedule, so the day is dropped: an offset of -60 at
        // 00:30 gives 23:30, and the schedule itself decides which day the run falls on.
        schedule.setStartTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        schedule.setEndTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), context);
        schedule.setOn(true);
        return schedule;
    }

    private static Calendar at(Calendar now, int minutes) {
        // Cloned so the shared now calendar stays unchanged across all cases of one test.
        Calendar calendar = (Calendar) now.clone();
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    private String dayWord(Calendar now, Calendar day) {
        // Year times 400 plus day of year orders days because a day of year never exceeds 366: the
        // last day of year Y gives 400Y+365 and the first day of Y+1 gives 400Y+401, so the new
        // year still compares greater.
        int diff = Integer.compare(day.get(Calendar.YEAR) * 400 + day.get(Calendar.DAY_OF_YEAR),
                now.get(Calendar.YEAR) * 400 + now.get(Calendar.DAY_OF_YEAR));
        // Only the sign is used, so any earlier day reads as yesterday and any later day as
        // tomorrow; that is enough because every case here lies within a day of now.
        return context.getString(diff < 0 ? R.string.text_yesterday : diff == 0 ? R.string.text_today : R.string.text_tomorrow);
    }

    /**
     * Running, ended and upcoming schedules: the start of the current or next run and its end, at
     * any time of day (across midnight too), and the toast naming their days and duration.
     */
    @Test
    public void nextStartAndEndFollowTheRunAndToastNamesTheDays() {
        // The checks below compare milliseconds while schedules keep only hours and minutes, so
        // now must sit on a whole minute for them to match.
        Calendar now = Utils.getCurrentMinuteCalendar();
        // Minute offsets from now: running (an hour ago to an hour ahead), already ended (two
        // hours ago to one hour ago) and upcoming (one hour to two and a half hours ahead).
        int[][] cases = {{-60, 60}, {-120, -60}, {60, 150}};
        for (int[] c : cases) {
            ScheduleInstance schedule = schedule(now, c[0], c[1]);
            // An ended run only comes back tomorrow, so both ends move a day on: -120 and -60
            // become 1320 and 1380 minutes from now. A running schedule keeps today's start, so
            // its next start lies in the past.
            int shift = c[1] <= 0 ? 24 * 60 : 0;
            Calendar start = at(now, c[0] + shift);
            Calendar end = at(now, c[1] + shift);
            assertEquals(start.getTimeInMillis(), schedule.getNextStartCalendar().getTimeInMillis());
            assertEquals(end.getTimeInMillis(), schedule.getEndCalendarFromNow().getTimeInMillis());
            assertFalse(schedule.isSameStartAndEnd());

            schedule.showScheduleToast(context);
            // The spans are 120, 60 and 90 minutes, which the next line maps to the English
            // duration text.
            int minutes = c[1] - c[0];
            String duration = minutes == 60 ? "1 hour" : minutes == 120 ? "2 hours" : "1 hour and 30 minutes";
            // The toast takes an empty first argument, the duration, the start day and time, then
            // the end day and time; the end day is left blank when the run ends on the day it
            // starts, so an upcoming run from 10:00 to 11:30 names its day only once.
            String expected = context.getString(R.string.text_toast_schedule_set, "", duration,
                    dayWord(now, start), schedule.getStartTimeText(context),
                    dayWord(start, end).equals(context.getString(R.string.text_today)) ? "" : dayWord(now, end), schedule.getEndTimeText(context));
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
    }

    /** Equal times (as a new schedule has) never count as set, and the toast says so. */
    @Test
    public void sameStartAndEndIsNotSet() {
        // A new schedule's start and end are equal, so it begins unset.
        ScheduleInstance fresh = new ScheduleInstance(context, 21);
        assertTrue(fresh.isSameStartAndEnd());
        fresh.setStartTime(9, 30);
        assertFalse(fresh.isSameStartAndEnd());
        fresh.setEndTime(9, 30, context);
        assertTrue(fresh.isSameStartAndEnd());
        fresh.setOn(true);
        // Even when switched on, a schedule with equal times is not scheduled.
        assertFalse(fresh.shouldBeScheduled(context));
        fresh.showScheduleToast(context);
        assertEquals(context.getString(R.string.text_toast_schedule_not_set), ShadowToast.getTextOfLatestToast());

    }

    /** Repeat: all days when none was chosen, today's day decides, and the days text in week order. */
    @Test
    public void repeatDaysDecideTodayAndText() {
        ScheduleInstance schedule = schedule(Utils.getCurrentMinuteCalendar(), 60, 120);
        assertFalse(schedule.isRepeating());
        schedule.setRepeat(true);
        // Turning repeat on with no day picked counts as every day.
        assertTrue(schedule.isEveryDay());
        assertEquals(context.getString(R.string.text_repeat_every_day), schedule.getRepeatDaysText(context));
        schedule.showScheduleToast(context);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(": every day, from"));

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the same range the loop walks.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            schedule.setRepeatDay(day, day == today);
        }
        assertTrue(schedule.isRepeatingToday(context));
        assertTrue(schedule.shouldBeScheduled(context));
        schedule.setRepeatDay(today, false);
        // today % 7 + 1 is the next weekday, wrapping Saturday (7) to Sunday (1), so exactly one
        // other day stays picked and today no longer qualifies.
        schedule.setRepeatDay(today % 7 + 1, true);
        assertFalse(schedule.isRepeatingToday(context));
        assertFalse(schedule.shouldBeScheduled(context));
        schedule.setRepeat(false);
        assertFalse(schedule.isRepeating());
        // With repeat off the days text is empty.
        assertEquals("", schedule.getRepeatDaysText(context));

        schedule.setRepeat(true);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            schedule.setRepeatDay(day, day == Calendar.SUNDAY || day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
        }
        assertEquals("Sun, Mon, Wed", schedule.getRepeatDaysText(context));
        // Java's calendar for Germany starts the week on Monday, so after recomputing, the same
        // picks read with Sunday last.
        Locale.setDefault(Locale.GERMANY);
        Utils.computeWeekDays(context);
        assertEquals("Mon, Wed, Sun", schedule.getRepeatDaysText(context));
        // commit writes at once, so the next read sees Arabic as the app language; order and names
        // stay the same and only the separator changes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.galnolio.scheduler.Settings.Language", "ar").commit();
        assertEquals("Mon\u060c Wed\u060c Sun", schedule.getRepeatDaysText(context));
    }

    /** Ids start at 21 and step by 15, so request codes (id + 0 to 7) never overlap; clearing restarts them. */
    @Test
    public void uniqueIdsStepByFifteenAndRestartWhenCleared() {
        // Ids differ by 15 while request codes span id to id + 7, so 21..28 and 36..43 leave a
        // gap.
        assertEquals(21, ScheduleUtils.nextUniqueId(context));
        assertEquals(36, ScheduleUtils.nextUniqueId(context));
        assertEquals(51, ScheduleUtils.nextUniqueId(context));
        ScheduleUtils.clearUniqueId(context);
        assertEquals(21, ScheduleUtils.nextUniqueId(context));
    }

    /**
     * Builds a one-pointer event at y 5 and routes it: touches on the add button go to
     * handleSwipeToEdgeTouch, touches on any other view to handleEdgeSwipeTouch together with the
     * add button, whose visibility the tests then read. The result is whether the handler consumed
     * the event.
     */
    private static boolean touch(ScheduleListFragment fragment, View view, int action, int x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
        return view == fragment.getAddButton() ? fragment.handleSwipeToEdgeTouch(view, event)
                : fragment.handleEdgeSwipeTouch(view, event, fragment.getAddButton());
    }

    /** Edge gestures: drags that miss the edge keep the button; only the trailing 4% starts a swipe-in, past 67% shows. */
    @Test
    public void edgeGestureThresholds() {
        // setup creates, starts and resumes the activity; idling the main looper lets posted
        // layout and fragment work finish so the views have widths.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ScheduleListFragment f = activity.getScheduleFragment();
        View add = f.getAddButton();
        int width = add.getWidth();
        // Drags that must not hide the button: one starting at x 0, a short backward drag near the
        // right edge, and one from x 1 that stops a pixel short of 96% of the width.
        int[][] misses = {{0, width}, {width - 1, width - 2}, {1, width * 96 / 100 - 1}};
        for (int[] drag : misses) {
            touch(f, add, MotionEvent.ACTION_DOWN, drag[0]);
            assertFalse(touch(f, add, MotionEvent.ACTION_UP, drag[1]));
        }
        assertEquals(View.VISIBLE, add.getVisibility());
        touch(f, add, MotionEvent.ACTION_DOWN, 1);
        // From x 1 to exactly 96% of the width hides the button; a 500 px button needs the lift at
        // x 480.
        assertTrue(touch(f, add, MotionEvent.ACTION_UP, width * 96 / 100));
        assertEquals(View.GONE, add.getVisibility());

        ListView list = f.getListView();
        width = list.getWidth();
        // A down at exactly 96% of the list width is not taken; one pixel further right starts the
        // swipe-in, and every move until the lift is then consumed.
        assertFalse(touch(f, list, MotionEvent.ACTION_DOWN, width * 96 / 100));
        assertFalse(touch(f, list, MotionEvent.ACTION_MOVE, 0));
        assertTrue(touch(f, list, MotionEvent.ACTION_DOWN, width * 96 / 100 + 1));
        // At 67% the button stays hidden and one pixel left of it shows: x 335 against 334 on a
        // 500 px list.
        assertTrue(touch(f, list, MotionEvent.ACTION_MOVE, width * 67 / 100));
        assertEquals(View.GONE, add.getVisibility());
        assertTrue(touch(f, list, MotionEvent.ACTION_MOVE, width * 67 / 100 - 1));
        assertEquals(View.VISIBLE, add.getVisibility());
        assertTrue(touch(f, list, MotionEvent.ACTION_UP, 0));
        // A second lift with no swipe under way is not consumed.
        assertFalse(touch(f, list, MotionEvent.ACTION_UP, 0));
        // Once an item is checked, even a down on the last pixel starts no swipe.
        list.setItemChecked(0, true);
        assertFalse(touch(f, list, MotionEvent.ACTION_DOWN, width - 1));
    }
}
