/*
 * Handles a click on the add button. It first hides the empty-list text if that text is not
 * already gone, then asks the fragment's adapter to open the new-schedule dialog.
 */
package com.galnolio.scheduler;

import android.view.View;
import android.widget.TextView;

class AddScheduleClickListener implements View.OnClickListener {
	final ScheduleListFragment fragment;
	final TextView emptyView;

	AddScheduleClickListener(ScheduleListFragment fragment, TextView emptyView) {
		this.fragment = fragment;
		this.emptyView = emptyView;
	}


	@Override
	public void onClick(View view) {
		if (emptyView.getVisibility() != View.GONE) {
			emptyView.setVisibility(View.GONE);
		}
		fragment.adapter.showNewScheduleDialog();
	}
}
