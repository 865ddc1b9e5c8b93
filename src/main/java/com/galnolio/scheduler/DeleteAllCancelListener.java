/*
 * Closes the delete-all confirmation by cancelling its dialog, and leaves every schedule and every
 * row check as it was.
 */
package com.galnolio.scheduler;

import android.view.View;

class DeleteAllCancelListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final AlertDialogBuilder builder;

	DeleteAllCancelListener(ScheduleAdapter adapter, AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.cancel();
	}
}
