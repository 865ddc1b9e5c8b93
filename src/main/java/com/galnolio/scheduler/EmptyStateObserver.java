/*
 * Keeps the empty-list text in step with the adapter. On every data change it shows the text when
 * the schedule list is empty and hides it otherwise, using the fragment's setTextViewVisible.
 */
package com.galnolio.scheduler;

import android.database.DataSetObserver;
import android.widget.TextView;

class EmptyStateObserver extends DataSetObserver {
	final ScheduleListFragment fragment;
	final TextView emptyView;

	EmptyStateObserver(ScheduleListFragment fragment, TextView emptyView) {
		this.fragment = fragment;
		this.emptyView = emptyView;
	}

	@Override
	public void onChanged() {
		super.onChanged();
		fragment.setTextViewVisible(fragment.adapter.getSchedules().isEmpty(),
		        emptyView);
	}
}
