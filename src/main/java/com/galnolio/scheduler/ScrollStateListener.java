/*
 * Forwards each list scroll-state change to the adapter's scrollState, which animateRowEntry and
 * RowCheckChangeListener consult. Per-scroll position callbacks are ignored.
 */
package com.galnolio.scheduler;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener {
	final ScheduleAdapter adapter;

	ScrollStateListener(ScheduleAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		adapter.setScrollState(scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
}
