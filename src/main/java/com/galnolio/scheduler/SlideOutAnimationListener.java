/*
 * Links the two stages of the delete animation. When the slide-out ends, it keeps the row out of
 * sight and starts the collapse animation it was given, whose own listener finishes the deletion.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;

class SlideOutAnimationListener implements Animation.AnimationListener {
	final ScheduleAdapter adapter;
	final View view;
	final Animation animation;

	SlideOutAnimationListener(ScheduleAdapter adapter, View view,
			Animation animation) {
		this.adapter = adapter;
		this.view = view;
		this.animation = animation;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onAnimationEnd(Animation animation) {
		// setTranslationX exists only from Honeycomb on, so older devices hide the row by zeroing
		// its width instead. Either way the row stays hidden, because the slide animation did not
		// move the view itself.
		if (Utils.isPreHoneycomb()) {
			view.getLayoutParams().width = 0;
			view.requestLayout();
		} else {
			view.setTranslationX(-view.getWidth());
		}
		view.startAnimation(this.animation);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
