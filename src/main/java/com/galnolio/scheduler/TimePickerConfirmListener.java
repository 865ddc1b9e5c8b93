/*
 * Handles the OK button of a time-picker dialog. It sets the instance's end time from the picker's
 * hour and minute, closes the dialog, submits the instance to the adapter, shows the schedule
 * toast, and then refreshes the list.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.TimePicker;

class TimePickerConfirmListener implements View.OnClickListener {

    final ScheduleAdapter adapter;
    final ScheduleInstance instance;
    final TimePicker picker;
    final Dialog dialog;

    TimePickerConfirmListener(ScheduleAdapter adapter, ScheduleInstance instance, TimePicker picker, Dialog dialog) {
        this.adapter = adapter;
        this.instance = instance;
        this.picker = picker;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // getCurrentHour returns 0 to 23 whether the picker shows 12-hour or 24-hour time.
        instance.setEndTime(picker.getCurrentHour(), picker.getCurrentMinute(), adapter.context);
        dialog.dismiss();
        instance.submitTo(adapter);
        instance.showScheduleToast(adapter.context);
        adapter.notifyDataSetChanged();
    }

}
