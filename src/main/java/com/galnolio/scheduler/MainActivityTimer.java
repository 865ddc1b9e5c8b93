package com.galnolio.scheduler;

import android.os.CountDownTimer;

/**
 * exitAdShown is true from the first tick until the countdown finishes, then false.
 */
class MainActivityTimer extends CountDownTimer
{
    final MainActivity activity;

    MainActivityTimer(MainActivity activity, long duration, long interval)
    {
        super(duration, interval);
        this.activity = activity;
    }

    @Override
    public void onTick(long l)
    {
        activity.exitAdShown = true;
    }

    @Override
    public void onFinish()
    {
        activity.exitAdShown = false;
    }
}
