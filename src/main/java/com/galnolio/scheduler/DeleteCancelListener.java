/*
 * Closes the single-row delete confirmation by cancelling its dialog; the schedule and its row
 * stay as they were.
 */
package com.galnolio.scheduler;

import android.view.View;

class DeleteCancelListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final AlertDialogBuilder builder;

	DeleteCancelListener(ScheduleAdapter adapter, AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.cancel();
	}
}
