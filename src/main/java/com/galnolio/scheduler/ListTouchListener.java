/*
 * Forwards each touch on the schedule list to the fragment's edge-swipe handler, together with the
 * add button that a completed swipe shows.
 */
package com.galnolio.scheduler;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener {
	final ScheduleListFragment fragment;

	ListTouchListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {					
		return fragment.handleEdgeSwipeTouch(v, event, fragment.addButton); 
	}
}
