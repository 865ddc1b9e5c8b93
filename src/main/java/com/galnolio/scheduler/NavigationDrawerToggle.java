/*
 * Drawer callbacks for the navigation drawer. On open, it first backs out of any selection or
 * action mode in the schedule screen, logging rather than throwing any failure. Then, if the
 * fragment is added, it records once in the default preferences that the drawer has been learned
 * and rebuilds the options menu. On close, it tells the fragment to dispatch the selected item and
 * posts a menu rebuild through DrawerOpenRunnable.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

class NavigationDrawerToggle extends ActionBarDrawerToggle
{
    final NavigationDrawerFragment drawerFragment;

    NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes)
    {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.drawerFragment = fragment;
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);

        try
        {
            MainActivity activity = (MainActivity) drawerFragment.getActivity();

            // A back press ends the selection or action mode. The try block catches errors such as
            // a host that is not MainActivity, so the rest of the open handling still runs.
            if(ScheduleUtils.hasSelectionOrActionMode(activity.getScheduleFragment()))
                activity.onBackPressed();
        }
        catch (Exception e)
        {
            Utils.logError("Schedule Fragment error", e);
        }


        // The steps below run only when isAdded() is true.
        if (!drawerFragment.isAdded()) {
            return;
        }

        if (!drawerFragment.userLearnedDrawer)
        {
            // Remember that the drawer has been learned.
            drawerFragment.userLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(drawerFragment.getActivity());
            sp.edit().putBoolean("navigation_drawer_learned", true).apply();
        }

        drawerFragment.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);

        if (!drawerFragment.isAdded()) {
            return;
        }

        drawerFragment.dispatchItemSelected();

        // The Handler is tied to the current thread's looper, so the menu rebuild runs after this
        // callback returns rather than inside it.
        new Handler().post(new DrawerOpenRunnable(this));
    }
}
