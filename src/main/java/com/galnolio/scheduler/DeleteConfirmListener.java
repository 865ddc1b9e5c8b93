/*
 * Confirms deleting one row by starting the slide-out and collapse animations on the stored view.
 * The schedule itself is removed only when that animation ends, in DeleteAnimationListener.
 */
package com.galnolio.scheduler;

import android.view.View;

class DeleteConfirmListener implements View.OnClickListener {
	final ScheduleAdapter adapter;
	final View view;
	final int position;
	final AlertDialogBuilder builder;

	DeleteConfirmListener(ScheduleAdapter adapter, View view, int position,
			AlertDialogBuilder builder) {
		this.adapter = adapter;
		this.view = view;
		this.position = position;
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		adapter.deleteWithAnimation(view, position);
		builder.dismiss();
	}
}
