/*
 * Reacts to the master on/off switch in the options menu. A user change stores the new state in
 * default preferences, copies it into the fragment, updates the enabled or disabled screen state
 * and passes it to ScheduleUtils.toggleSchedules.
 */
package com.galnolio.scheduler;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

class EnabledSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final ScheduleListFragment fragment;

	EnabledSwitchListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// isPressed is true only while the user is touching the switch, so checked changes made
		// from code are ignored here.
		if (buttonView.isPressed()) {									
			SharedPreferences prefs = 
					PreferenceManager.getDefaultSharedPreferences(fragment.context);
			prefs.edit().putBoolean("com.galnolio.scheduler.AreSchedulesEnabled", isChecked).apply();
			fragment.schedulesEnabled = isChecked;
			
			fragment.updateEmptyState(isChecked);
			ScheduleUtils.toggleSchedules(fragment.context, isChecked, 
					fragment);
		}
	}
}
