/*
 * Saves the dialog's text as the schedule's title, refreshes the list so the row shows it, and
 * then submits the schedule to the adapter.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class TitleSaveListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final Dialog dialog;
	final EditText text;
	final ScheduleInstance instance;

	TitleSaveListener(ScheduleAdapter adapter, Dialog dialog,
			EditText text, ScheduleInstance instance) {
		this.adapter = adapter;
		this.dialog = dialog;
		this.text = text;
		this.instance = instance;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		// An empty box gives an empty title, and getView then shows the plain end-alarm label for
		// that schedule.
		String title = text.getText().toString();
		instance.setTitle(title, adapter.context);
		adapter.notifyDataSetChanged();
		instance.submitTo(adapter);
	}
}
