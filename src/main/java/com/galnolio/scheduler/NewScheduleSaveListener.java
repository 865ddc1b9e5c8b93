/*
 * Saves a new schedule from the title dialog. It sets the title and panel flags, inserts the
 * schedule at the top of the adapter's list, then scrolls there and shows a toast.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class NewScheduleSaveListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final Dialog dialog;
	final EditText text;
	final ScheduleInstance instance;

	NewScheduleSaveListener(ScheduleAdapter adapter, Dialog dialog,
			EditText text, ScheduleInstance instance) {
		this.adapter = adapter;
		this.dialog = dialog;
		this.text = text;
		this.instance = instance;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		String title = text.getText().toString();

		instance.setTitle(title, adapter.context);
		adapter.setPanelVisibility(instance);

		adapter.schedules.add(0, instance);

		// The view at child 0 is flagged dirty, so getView inflates a fresh row for the new first
		// item instead of reusing that view.
		View itemView = adapter.listView.getChildAt(0);
		if (itemView != null) {
			ScheduleViewHolder holder = (ScheduleViewHolder)itemView.getTag();
			holder.isDirty = true;
		}

		// This makes animateRowEntry play the bump animation on position 0 during the coming
		// redraw.
		adapter.bumpPending = true;
		adapter.notifyDataSetChanged();
		// Places position 0 at 100 pixels below the list's top edge.
		adapter.listView.setSelectionFromTop(0, 100);
		Toast.makeText(adapter.context, R.string.toast_new_schedule,
				Toast.LENGTH_SHORT).show();
	}
}
