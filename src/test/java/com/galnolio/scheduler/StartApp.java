/*
 * Resolves the launch intent from the package manager, builds whichever activity it names and runs
 * it to resumed. It then prints the action bar title, each navigation drawer entry, and each
 * schedule with its start and end times.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: does the host's part, launching the app as the launcher would through
 * the manifest's MAIN/LAUNCHER entry, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null when the manifest has no launcher entry, which would fail on the next line.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, launch).setup();
        // The launcher activity is taken to be MainActivity; any other class fails this cast.
        MainActivity activity = (MainActivity) controller.get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.nav_list);
        // Entries print through the toString of the drawer adapter's items.
        for (int i = 0; i < drawer.getCount(); i++) {
            System.out.println("Drawer: " + drawer.getItemAtPosition(i));
        }
        ScheduleAdapter adapter = activity.getScheduleFragment().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every item of the schedule adapter is taken as a ScheduleInstance, and its times are
            // formatted with the activity as context.
            ScheduleInstance schedule = (ScheduleInstance) adapter.getItem(i);
            System.out.println("Schedule: " + schedule.getTitle() + ", " + schedule.getStartTimeText(activity)
                    + " to " + schedule.getEndTimeText(activity));
        }
    }
}
