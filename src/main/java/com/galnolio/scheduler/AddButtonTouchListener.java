/*
 * Forwards each touch on the add button to the fragment's swipe-to-edge handler and returns
 * whether that handler consumed the event.
 */
package com.galnolio.scheduler;

import android.view.MotionEvent;
import android.view.View;

class AddButtonTouchListener implements View.OnTouchListener {
	final ScheduleListFragment fragment;

	AddButtonTouchListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return fragment.handleSwipeToEdgeTouch(v, event);
	}
}
