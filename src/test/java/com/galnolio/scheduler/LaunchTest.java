/*
 * Launches the main activity with no extras and checks the first-run state: the Schedules section
 * attached with a single sample schedule bearing the default title, and the navigation drawer open
 * with Schedules as its first row.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSchedulesWithSampleScheduleAndOpensDrawer() {
        // setup() takes the activity through create, start and resume, so fragments are attached
        // and lists are filled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ScheduleListFragment schedules = activity.getScheduleFragment();
        assertTrue(schedules.isAdded());
        ListView list = schedules.getListView();
        assertEquals(1, list.getAdapter().getCount());
        ScheduleInstance sample = (ScheduleInstance) list.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.text_default_schedule_title), sample.getTitle());

        // With nothing stored yet, the drawer starts open.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        assertTrue(drawer.isDrawerOpen());
        ListView entries = (ListView) activity.findViewById(R.id.nav_list);
        // getView with no recycled view builds the first drawer row just to read its text.
        assertEquals(activity.getString(R.string.title_section_schedules),
                ((TextView) entries.getAdapter().getView(0, null, entries)).getText().toString());
    }
}
