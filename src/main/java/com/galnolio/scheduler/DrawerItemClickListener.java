/*
 * Routes taps on the navigation drawer's list to NavigationDrawerFragment.selectPosition. A tap on
 * the position already recorded in the fragment's previousPosition is ignored.
 */
package com.galnolio.scheduler;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The drawer fragment whose previousPosition is compared against and whose selectPosition is
     * called on each tap.
     */
    final NavigationDrawerFragment drawerFragment;

    DrawerItemClickListener(NavigationDrawerFragment fragment) {
        this.drawerFragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        if(position != drawerFragment.previousPosition) //If we select the same one then do nothing
        {
            drawerFragment.selectPosition(position, true);
        }
    }
}
