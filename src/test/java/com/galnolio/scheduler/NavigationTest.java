/*
 * Drives MainActivity's navigation drawer: picking entries, the highlighted row, the action bar
 * title, the back-press exit rule, the options menu and the notification intent. The static
 * helpers frames, drawer, section and pick are shared with ScheduleListJobsTest. Opening and
 * closing the drawer animate, so frames() draws the window and advances the looper until the slide
 * settles. pick() then asserts that choosing an entry closed the drawer.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Window;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** Draws frames so the drawer's slide finishes, as the screen would. */
    static void frames(Activity activity) {
        // DrawerLayout moves its panel from computeScroll, which runs while drawing, so advancing
        // the looper alone would not finish the slide.
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A 480 by 800 bitmap only gives draw() somewhere to paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        android.view.View panel = activity.findViewById(R.id.navigation_drawer);
        // At least two frames always run, and at most 50 (about a second at 20 ms each); the loop
        // stops early once the panel is hidden, or is open at left 0.
        for (int i = 0; i < 2 || i < 50 && layout.isDrawerVisible(panel)
                && !(panel.getLeft() == 0 && layout.isDrawerOpen(panel)); i++) {
            // Drawing the decor view reaches the DrawerLayout, and the 20 ms idle moves the clock
            // between frames.
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The drawer fragment sits in the navigation_drawer container and the current section in the
     * container view.
     */
    static NavigationDrawerFragment drawer(MainActivity activity) {
        return (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    }

    static Fragment section(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The drawer is opened first so the click happens as a user's would, on a visible list.
     */
    static void pick(MainActivity activity, int position) {
        drawer(activity).openDrawer();
        frames(activity);
        ListView entries = (ListView) activity.findViewById(R.id.nav_list);
        // The row view is null and the id equals the position.
        entries.performItemClick(null, position, position);
        frames(activity);
        // Every entry handled by pick closes the drawer, including Settings and More.
        assertFalse(drawer(activity).isDrawerOpen());
    }

    /** The drawer row drawn with the selected background. */
    static int highlighted(MainActivity activity) {
        // Only laid-out children are scanned; adding the first visible position maps the child
        // back to its adapter position, and -1 means no row has the selected background.
        ListView entries = (ListView) activity.findViewById(R.id.nav_list);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (shadowOf(entries.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.drawer_list_item_selected)
                return entries.getFirstVisiblePosition() + i;
        }
        return -1;
    }

    /**
     * Sections, their titles, and the entries that show no section of their own: Settings and
     * More.
     */
    @Test
    public void drawerEntriesShowTheirSectionsSettingsAndMoreKeepTheSectionExitFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Arrays are indexed by drawer position; Settings at 3 has no section, so its null and 0
        // are never read by the first loop.
        Class<?>[] pages = {ScheduleListFragment.class, InstantMuteFragment.class, ProfileFragment.class, null,
                HelpFragment.class, AboutFragment.class};
        int[] titles = {R.string.title_section_schedules, R.string.title_section_instant, R.string.text_coming_soon, 0,
                R.string.title_section_help, R.string.title_section_about};
        // Schedules is picked last, so the second loop starts with it shown.
        for (int position : new int[]{1, 2, 4, 5, 0}) {
            pick(activity, position);
            assertSame(pages[position], section(activity).getClass());
            assertEquals(position, highlighted(activity));
            assertEquals(activity.getString(titles[position]), activity.getSupportActionBar().getTitle());
        }
        // Settings opens its screen each time it is picked, and the schedules stay shown;
        // More toasts that no ad is there, and the section stays.
        for (int position : new int[]{3, 3, 6}) {
            // The section is compared by identity, showing that the fragment is not replaced or
            // recreated.
            Fragment shown = section(activity);
            pick(activity, position);
            assertSame(shown, section(activity));
            assertEquals(0, highlighted(activity));
            assertEquals(activity.getString(R.string.title_section_schedules), activity.getSupportActionBar().getTitle());
            // getNextStartedActivity takes the intent off the queue, so each Settings pick is
            // checked on its own; More starts nothing.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (position == 3) assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            else {
                assertNull(started);
                assertEquals(activity.getString(R.string.text_no_connection), ShadowToast.getTextOfLatestToast());
            }
        }
        // The section picked after settings is shown.
        pick(activity, 1);
        assertSame(InstantMuteFragment.class, section(activity).getClass());

        // The drawer's exit row finishes the activity.
        activity.findViewById(R.id.nav_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOpensDrawerWithToastAndASecondPressWithinTwoSecondsLeaves() {
        // The first back press opens the drawer with the exit hint; only a second press within two
        // seconds finishes the activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, 1);
        activity.onBackPressed();
        frames(activity);
        assertTrue(drawer(activity).isDrawerOpen());
        assertEquals(activity.getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Later than two seconds the press only shows the hint again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // The toast record is cleared, so the next assertion proves a new hint toast was shown.
        ShadowToast.reset();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_exit_app), ShadowToast.getTextOfLatestToast());

        // This press comes one second after the previous one, within the two-second window, so the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensSettingsAndExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, 1);
        // The home button opens the drawer.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        frames(activity);
        assertTrue(drawer(activity).isDrawerOpen());
        // A fresh MenuBuilder filled by onCreateOptionsMenu lets the items be found by id and
        // selected directly.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());

        // Selecting an item returns true when handled; Settings starts its activity and leaves
        // this one running.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        // Exit finishes the activity.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_exit)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void instantNotificationIntentOpensOnInstant() {
        // The same intent the instant notification builds opens the activity on the Instant
        // section.
        Intent intent = InstantMute.buildMainActivityIntent(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment shown = section(activity);
        assertSame(InstantMuteFragment.class, shown.getClass());
        // Picking the entry already shown leaves the drawer open and the page as it is.
        ((ListView) activity.findViewById(R.id.nav_list)).performItemClick(null, 1, 1);
        frames(activity);
        assertTrue(drawer(activity).isDrawerOpen());
        assertSame(shown, section(activity));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        frames(activity);
        assertEquals(activity.getString(R.string.title_section_instant), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerOpenedWhileSelectingEndsTheSelectionAndStays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Schedules is reached through the drawer here, not as the launch section.
        pick(activity, 1);
        pick(activity, 0);
        ListView rows = activity.getScheduleFragment().getListView();
        // Checking a row starts the list's action mode.
        rows.setItemChecked(0, true);
        assertTrue(activity.getScheduleFragment().isInActionMode());
        drawer(activity).openDrawer();
        frames(activity);
        assertFalse(activity.isFinishing());
        // Opening the drawer ends the action mode and clears the checks, and the activity keeps
        // running.
        assertFalse(activity.getScheduleFragment().isInActionMode());
        assertEquals(0, rows.getCheckedItemCount());
    }
}
