/*
 * Closes the title dialog by cancelling it, so the schedule keeps its old title.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class TitleCancelListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final Dialog dialog;

	TitleCancelListener(ScheduleAdapter adapter, Dialog dialog) {
		this.adapter = adapter;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.cancel();
	}
}
