/*
 * Drives the list's framework multi-choice action mode. Creating the mode inflates the selection
 * menu, records the mode in the fragment and hides the add button. Destroying it clears those
 * fields, rebuilds the options menu and shows the button again only when swipeEnabled is set. Each
 * checked-state change retitles the mode with the current checked count, and action items are
 * handed to the adapter's delete and select-all operations.
 */
package com.galnolio.scheduler;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

class ScheduleActionModeListener implements AbsListView.MultiChoiceModeListener {
	final ScheduleListFragment fragment;

	ScheduleActionModeListener(ScheduleListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Starts as handled, so only unknown item ids fall through to the default branch and
		// report false.
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.action_delete_selected_schedule:
				fragment.adapter.showDeleteSelectedDialog();
				break;
			case R.id.action_selectall_schedule:
				fragment.adapter.setAllChecked(true);				
				break;
			case R.id.action_deleteall_schedule:					
				fragment.adapter.showDeleteAllDialog();						
				break;
			default:
				handled = false;
				break;					
		}
		return handled;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Utils.logDebug("on Create Action Mode");
		
		mode.getMenuInflater().inflate(R.menu.menu_schedule_selection, menu);					
		mode.setTitle(fragment.context.getString(R.string.text_title_action_mode, 
				ScheduleUtils.getCheckedCount(fragment.schedulesList)));
		
		// Kept on the fragment so that onDestroy can finish a mode that is still open.
		fragment.actionMode = mode;
		fragment.inActionMode = true;
		Utils.hideView(fragment.context, fragment.addButton);
		
		return true;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Utils.logDebug("on Destroy Action Mode");
		
		fragment.inActionMode = false;
		fragment.getActivity().supportInvalidateOptionsMenu();
		
		if (fragment.swipeEnabled) {
			Utils.showView(fragment.context, fragment.addButton);
		}
		
		fragment.actionMode = null;
	}
	
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		
		Utils.logDebug("on Item Checked Changed");
		
		mode.setTitle(fragment.getString(R.string.text_title_action_mode, 
				ScheduleUtils.getCheckedCount(fragment.schedulesList)));
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Utils.logDebug("on Prepare Action Mode");
		// Returning false tells the framework the menu was not changed here.
		return false;
	}
}
