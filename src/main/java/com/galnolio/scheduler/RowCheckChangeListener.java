/*
 * Applies a row's checkbox or day-toggle change to its schedule. It then submits the schedule to
 * the adapter, updates its last-modified time and refreshes the list.
 */
package com.galnolio.scheduler;

import android.widget.AbsListView;
import android.widget.CompoundButton;

class RowCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ScheduleViewHolder holder;

	RowCheckChangeListener(ScheduleViewHolder holder) {
		this.holder = holder;
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		boolean isScrolling = holder.adapter.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		// CompoundButton fires this callback for setChecked calls too, such as those getView makes
		// while binding. Requiring a pressed button while the list is idle limits changes to user
		// taps.
		if (!isScrolling && btn.isPressed()) {
			int position = 0;
			Integer day = null;
			Object tag = btn.getTag();
			// Day toggles carry an ItemDayTag; every other control carries a bare Integer
			// position.
			if (tag instanceof ItemDayTag) {
				ItemDayTag dayTag = (ItemDayTag) tag;
				position = dayTag.position;
				day = dayTag.day;
			} else {
				position = (Integer) btn.getTag();
			}
			ScheduleInstance schedule = (ScheduleInstance) holder.adapter.getItem(position);

			switch (btn.getId()) {
			case R.id.isRepeat:
				schedule.setRepeat(isChecked);
				break;
			case R.id.isEndAlarmOn:
				schedule.setEndAlarmOn(isChecked);
				break;
			case R.id.isReplyToCaller:
				schedule.setReplyToCaller(isChecked, holder.context);
				break;
			case R.id.isScheduleOn:
				schedule.setOn(isChecked);
				schedule.showScheduleToast(holder.context);
				break;
			// Ids not named above are day toggles. For any other control day stays null, so
			// nothing is changed.
			default:
				if (day != null)
					schedule.setRepeatDay(day, isChecked);
				break;
			}

			schedule.submitTo(holder.adapter);
			schedule.updateLastModified();
			holder.adapter.notifyDataSetChanged();
		}
	}
}
