/*
 * Deletes the checked rows once the user confirms, then resets the list choices and refreshes the
 * list. If any schedule was enabled beforehand, it also reapplies the user's ringer mode.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseBooleanArray;
import android.view.View;

class DeleteSelectedConfirmListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final AlertDialogBuilder builder;

	DeleteSelectedConfirmListener(ScheduleAdapter adapter,
			AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.dismiss();

		boolean hasOn = ScheduleUtils.hasEnabledSchedule(adapter.context, adapter.schedules);
		SparseBooleanArray selectedSchedules = adapter.listView
				.getCheckedItemPositions();
		// SparseBooleanArray keeps its keys ascending, so this loop removes positions from highest
		// to lowest. With rows 1 and 3 checked, row 3 goes first and row 1 keeps its index;
		// entries whose value is false are skipped.
		for (int i = selectedSchedules.size() - 1; i >= 0; i--) {
			if (selectedSchedules.valueAt(i))
				adapter.deleteItem(selectedSchedules.keyAt(i),
						adapter.listView.getChildAt(selectedSchedules.keyAt(i)));
		}
		ScheduleUtils.resetListChoices(adapter.host);
		adapter.notifyDataSetChanged();

		if (hasOn) {
			AudioManager audioManager = (AudioManager) adapter.context
					.getSystemService(Context.AUDIO_SERVICE);
			Utils.applyUserRingerMode(adapter.context, audioManager, adapter.schedules);
		}
	}
}
