/*
 * Confirms deleting every schedule: it closes the dialog, unchecks all rows, and then posts a
 * DeleteAllRefreshTask that clears the schedules through ScheduleUtils.
 */
package com.galnolio.scheduler;

import android.os.Handler;
import android.view.View;

class DeleteAllConfirmListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final AlertDialogBuilder builder;

	DeleteAllConfirmListener(ScheduleAdapter adapter, AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		builder.dismiss();
		adapter.setAllChecked(false);
		// Posting runs the clearing after this click has been handled.
		new Handler().post(new DeleteAllRefreshTask(this));
	}
}
