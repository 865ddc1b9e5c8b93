/*
 * A Runnable that reschedules one schedule's alarms through its adapter. When rescheduleAlarms
 * returns false, it saves the id of a schedule whose start equals its end and refreshes the
 * phone-state receiver. In every case it then updates the repeating service.
 */
package com.galnolio.scheduler;

class ScheduleStartTask implements Runnable {
	final ScheduleInstance instance;
	final ScheduleAdapter adapter;

	ScheduleStartTask(ScheduleInstance instance, ScheduleAdapter adapter) {
		this.instance = instance;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		final boolean isScheduled = instance.rescheduleAlarms(adapter.getContext(), 
				adapter.getAlarmManager(), adapter.getSchedules(), true);		
		
		if (!isScheduled) {
			if (instance.isSameStartAndEnd()) {					
				ScheduleUtils.saveScheduleId(adapter.getContext(), instance.getId());
			}			
			Utils.updatePhoneStateReceiver(adapter.getContext(), adapter.getSchedules());
		}
		
		ScheduleUtils.updateRepeatingService(adapter.getContext(), adapter.getAlarmManager(), 
				adapter.getSchedules());
	}
}
