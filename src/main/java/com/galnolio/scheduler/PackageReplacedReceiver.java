package com.galnolio.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Purpose - Package Replaced receiver - to reset the scheduler on upgradation of apps
public class PackageReplacedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.logDebug("Updating & Resetting");
        // Configuration is applied before schedules and instant mute are reloaded after the app
        // update.
        Utils.applyConfiguration(context);
        Utils.toggleUpdatedAppFlag(context);
        Utils.computeWeekDays(context);
        ScheduleUtils.reloadSchedules(context,null);
        InstantMute.refresh(context);
    }
}
