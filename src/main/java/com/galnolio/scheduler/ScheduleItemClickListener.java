package com.galnolio.scheduler;

import android.view.View;
import android.widget.AdapterView;

class ScheduleItemClickListener implements AdapterView.OnItemClickListener {
	final ScheduleListFragment fragment;

	ScheduleItemClickListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	        long itemId) {
		// In emulated selection mode a tap only changes the selection. When hasEmptySelection
		// holds, the selection is reset. Otherwise the title and rows are refreshed.
		if (Utils.isPreHoneycomb() && ScheduleUtils.hasSelectionOrActionMode(fragment)) {
			if (ScheduleUtils.hasEmptySelection(fragment)) {
				ScheduleUtils.resetListChoices(fragment);
			} else {
				fragment.updateActionModeTitle();
				fragment.adapter.notifyDataSetChanged();
			}
		} else {
			Utils.logDebug("Item Click Performed");
			
			// The row index comes from the subView tag, not from position. The tag must be an
			// Integer.
			final int itemTag = (Integer) view.findViewById(R.id.subView).getTag();
			final ScheduleInstance schedule = 
					(ScheduleInstance) fragment.adapter.getItem(itemTag);
	        
			fragment.adapter.setPanelVisibility(schedule);		
			fragment.adapter.notifyDataSetChanged();
		}
	}
}
