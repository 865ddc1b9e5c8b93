package com.galnolio.scheduler;

/**
 * Runs the call that NavigationDrawerToggle.onDrawerClosed posts, on the handler's thread.
 */
class DrawerOpenRunnable implements Runnable
{
    final NavigationDrawerToggle toggle;

    DrawerOpenRunnable(NavigationDrawerToggle toggle) {
        this.toggle = toggle;
    }

    @Override
    public void run()
    {
        toggle.drawerFragment.getActivity().supportInvalidateOptionsMenu();
    }
}
