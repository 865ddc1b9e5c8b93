/*
 * Closes the new-schedule dialog by cancelling it, which runs its NotifyOnCancelListener; the
 * schedule built for the dialog is not added to the list.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class NewScheduleCancelListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final Dialog dialog;

	NewScheduleCancelListener(ScheduleAdapter adapter, Dialog dialog) {
		this.adapter = adapter;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.cancel();
	}
}
