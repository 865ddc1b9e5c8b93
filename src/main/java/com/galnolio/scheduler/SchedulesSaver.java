/*
 * A Runnable that writes the schedule list to the disabled-schedules file, clears all schedules
 * through ScheduleUtils and then writes the same list to the main schedules file. The copy in the
 * disabled file exists before clearAllSchedules runs.
 */
package com.galnolio.scheduler;

import android.content.Context;

import java.util.ArrayList;

final class SchedulesSaver implements Runnable {
	final Context context;
	final ArrayList schedules;
	final ScheduleListFragment fragment;

	SchedulesSaver(Context context, ArrayList schedules, ScheduleListFragment fragment) {
		this.context = context;
		this.schedules = schedules;
		this.fragment = fragment;
	}
	
	@Override
	public void run() {		
		StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled", schedules);
		
		ScheduleUtils.clearAllSchedules(context, fragment);
		
		StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedules);
	}
}
