package com.galnolio.scheduler;

/**
 * When run, calls syncState() on the fragment's drawer toggle.
 */
class DrawerRefreshRunnable implements Runnable
{
    final NavigationDrawerFragment drawerFragment;

    DrawerRefreshRunnable(NavigationDrawerFragment fragment) {
        this.drawerFragment = fragment;
    }

    @Override
    public void run()
    {
        drawerFragment.drawerToggle.syncState();
    }
}
