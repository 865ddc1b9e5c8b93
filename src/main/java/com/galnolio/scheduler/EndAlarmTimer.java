/*
 * A countdown whose ticks do nothing. When the time given at construction runs out, it calls back
 * into the end-alarm service to schedule an alarm for the stored intent and schedule instance,
 * passing a fixed 5L.
 */
package com.galnolio.scheduler;

import android.content.Intent;
import android.os.CountDownTimer;

class EndAlarmTimer extends CountDownTimer {		
	final ScheduleEndAlarmService service;
	final Intent intent;
	final ScheduleInstance instance;
	
	EndAlarmTimer(ScheduleEndAlarmService service, long millisInFuture, long countDownInterval, 
			Intent intent, ScheduleInstance instance) {
		super(millisInFuture, countDownInterval);
		this.service = service;
		this.intent = intent;
		this.instance = instance;
	}

	@Override
	public void onFinish() {
		service.scheduleAlarm(intent, instance, 5L);
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
