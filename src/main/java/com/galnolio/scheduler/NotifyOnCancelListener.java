/*
 * Refreshes the list when the dialog it is attached to is cancelled, so that rows are redrawn from
 * the current schedules.
 */
package com.galnolio.scheduler;

import android.content.DialogInterface;

class NotifyOnCancelListener implements DialogInterface.OnCancelListener {
	final ScheduleAdapter adapter;

	NotifyOnCancelListener(ScheduleAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		adapter.notifyDataSetChanged();
	}
}
