package com.galnolio.scheduler;

import android.os.CountDownTimer;

/**
 * exitPromptActive is true from the first tick until the countdown finishes, then false.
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
    public void onTick(long millisUntilFinished)
    {
        activity.exitPromptActive = true;
    }

    @Override
    public void onFinish()
    {
        activity.exitPromptActive = false;
    }
}
