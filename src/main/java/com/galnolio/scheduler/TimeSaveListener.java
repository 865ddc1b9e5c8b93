package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.TimePicker;

class TimeSaveListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final ScheduleInstance instance;
	final TimePicker picker;
	final Dialog dialog;

	TimeSaveListener(ScheduleAdapter adapter, ScheduleInstance instance,
			TimePicker picker, Dialog dialog) {
		this.adapter = adapter;
		this.instance = instance;
		this.picker = picker;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The start time is stored before submitTo and the toast, so both use the new time.
		instance.setStartTime(picker.getCurrentHour().intValue(), picker
				.getCurrentMinute().intValue());
		dialog.dismiss();
		instance.submitTo(adapter);

		instance.showScheduleToast(adapter.context);
		adapter.notifyDataSetChanged();
	}
}
