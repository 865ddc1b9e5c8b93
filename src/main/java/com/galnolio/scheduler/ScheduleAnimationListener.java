/*
 * Waits for a list's layout animation to finish, then queues a ScheduleRefreshRunnable. That
 * runnable reads this listener's adapter and context fields directly.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;

final class ScheduleAnimationListener implements Animation.AnimationListener
{
    final ScheduleAdapter adapter;
    final Context context;

    ScheduleAnimationListener(ScheduleAdapter adapter, Context context)
    {
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // A Handler created with no arguments binds to the calling thread's Looper, so the refresh
        // runs later on that same thread, after this callback has returned.
        Handler handler = new Handler();
        handler.post(new ScheduleRefreshRunnable(this));
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
