/*
 * Runs when a row's collapse animation ends. It removes that schedule from the adapter and, if the
 * schedule had any pending alarm, reapplies the user's ringer mode from the schedules that are
 * left.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.Animation;

class DeleteAnimationListener implements Animation.AnimationListener {
	final ScheduleAdapter adapter;
	final int position;
	final View view;

	DeleteAnimationListener(ScheduleAdapter adapter, int position, View view) {
		this.adapter = adapter;
		this.position = position;
		this.view = view;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ScheduleInstance schedule = (ScheduleInstance) adapter.getItem(position);
		// This is checked before deleteItem, which cancels the schedule's alarms, so it reflects
		// the alarms as they stood before the delete.
		boolean hasOn = schedule.hasAnyPendingAlarm(adapter.context);
		adapter.deleteItem(position, view);
		adapter.notifyDataSetChanged();
		if (hasOn) {
			AudioManager audioManager = (AudioManager) adapter.context
					.getSystemService(Context.AUDIO_SERVICE);
			Utils.applyUserRingerMode(adapter.context, audioManager, adapter.schedules);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
