/*
 * Starts the emulated selection mode on a long press, which the fragment installs only before
 * Honeycomb. It switches the list to multiple choice, checks the pressed row, hides the add
 * button, rebuilds the options menu and sets the title to the checked count.
 */
package com.galnolio.scheduler;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class ScheduleItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ScheduleListFragment fragment;

	ScheduleItemLongClickListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {					
		fragment.inActionMode = true;
		fragment.schedulesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		fragment.schedulesList.setItemChecked(position, true);
		Utils.hideView(fragment.context, fragment.addButton);
		
		fragment.getActivity().supportInvalidateOptionsMenu();
		fragment.updateActionModeTitle();
		
		// Returning true consumes the long press, so no item click follows it.
		return true;
	}		
}
