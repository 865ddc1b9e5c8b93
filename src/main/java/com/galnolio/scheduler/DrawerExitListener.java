package com.galnolio.scheduler;

import android.view.View;

/**
 * Exit button: calls finish() on the activity from drawerFragment.getActivity().
 */
class DrawerExitListener implements View.OnClickListener {
    final NavigationDrawerFragment drawerFragment;

    DrawerExitListener(NavigationDrawerFragment fragment) {
        this.drawerFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        drawerFragment.getActivity().finish();
    }
}
