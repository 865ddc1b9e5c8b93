/*
 * Routes a click on a row control to the matching adapter dialog. The control's id picks the
 * dialog, and the row position comes from the tag that getView stored on the control.
 */
package com.galnolio.scheduler;

import android.view.View;

class RowButtonClickListener implements View.OnClickListener {
	final ScheduleViewHolder holder;
	final View view;

	RowButtonClickListener(ScheduleViewHolder holder, View view) {
		this.holder = holder;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		Integer position = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.scheduleEndTime:
			holder.adapter.showEndTimeDialog(position);
			break;

		case R.id.scheduleStartTime:
			holder.adapter.showStartTimeDialog(position);
			break;

		case R.id.scheduleDelete:
			// Passes the view given at construction rather than the clicked button, so the delete
			// animation runs on that view.
			holder.adapter.showDeleteDialog(view, position);
			break;

		case R.id.scheduleTitle:
			holder.adapter.showTitleDialog(position);
			break;

		case R.id.messageToReply:
			holder.adapter.showMessageDialog(position);
			break;
		}
	}
}
