/*
 * Closes the delete-selected confirmation by cancelling its dialog, leaving the checked rows and
 * their schedules as they were.
 */
package com.galnolio.scheduler;

import android.view.View;

class DeleteSelectedCancelListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final AlertDialogBuilder builder;

	DeleteSelectedCancelListener(ScheduleAdapter adapter,
			AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.cancel();
	}
}
