/*
 * Caches the views of one schedule row so they are looked up once. The constructor binds every
 * child view, labels each day toggle with a localized day name, and tags the toggle with the row
 * position and its day value. It then installs one shared click listener on the text cells and
 * delete button and one shared checked-change listener on the toggles and check boxes.
 * setAllEnabled switches all of the row's controls together.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class ScheduleViewHolder {
	ScheduleAdapter adapter = null;
	Context context = null;
	
	RelativeLayout mainView = null;
	TextView titleView = null;
	TextView startTimeView = null;
	TextView endTimeView = null;
	TextView repeatDaysView = null;
	TextView messageView = null;
	Button deleteButton = null;
	ToggleButton enabledToggle = null;
	CheckBox repeatCheck = null;
	ToggleButton sundayToggle = null;
	ToggleButton mondayToggle = null;
	ToggleButton tuesdayToggle = null;
	ToggleButton wednesdayToggle = null;
	ToggleButton thursdayToggle = null;
	ToggleButton fridayToggle = null;
	ToggleButton saturdayToggle = null;
	CheckBox replyCheck = null;
	CheckBox endAlarmCheck = null;
	LinearLayout daysContainer = null;
	RelativeLayout footerView = null;
	RelativeLayout subView = null;
	
	boolean isDirty;
	
	/**
	 * position is used only in the day toggles' tags.
	 */
	public ScheduleViewHolder(View convertView, ScheduleAdapter adapter, int position) {
		// Must run first, since everything below reads the bound fields.
		bindViews(convertView);
		context = adapter.getContext();
		this.adapter = adapter;
		
		Locale currentLocale = Utils.getLocale(context);
		
		// Before Ice Cream Sandwich the hint and day names are upper-cased in the current locale.
		if (Utils.isPreIceCream()) {
			repeatDaysView.setHint(context.getString(R.string.hint_schedule_repeat)
					.toUpperCase(currentLocale));
		}
		
		final String[] dayNames = context.getResources().getStringArray(R.array.days_of_week);
		
		// The toggle for slot day is the child at that index in daysContainer, so the layout order
		// must match Utils.weekDays.
		for(int day = 0; day < Utils.weekDays.length; day++) {
			ToggleButton dayToggle = (ToggleButton) daysContainer.getChildAt(day);
			int dayOfWeek = Utils.weekDays[day];
			// Day values are taken as 1-based: a value of 1 reads dayNames[0] and a value of 7
			// reads dayNames[6].
			String dayOfWeekName = dayNames[dayOfWeek - 1];
			
			if (Utils.isPreIceCream()) {
				dayOfWeekName = dayOfWeekName.toUpperCase(currentLocale);
			}
			
			// The same label goes into text, on-text and off-text, so it stays the same when the
			// toggle flips.
			dayToggle.setText(dayOfWeekName);
			dayToggle.setTextOn(dayOfWeekName);
			dayToggle.setTextOff(dayOfWeekName);
			dayToggle.setContentDescription(dayOfWeekName);
			
			// Lets code that receives the toggle recover its row position and day value from the
			// view.
			dayToggle.setTag(new ItemDayTag(position, dayOfWeek));
		}
	
		//Set listeners										
		setClickListeners(createCellClickListener(convertView));
		// One RowCheckChangeListener bound to this holder serves all eleven toggles and check
		// boxes.
		setCheckedListeners(createCheckedListener());
	}
	
	public CompoundButton.OnCheckedChangeListener createCheckedListener() {
		return new RowCheckChangeListener(this);
	}

	/**
	 * repeatDaysView gets no click listener here, and the toggles take checked listeners instead.
	 */
	public void setClickListeners(View.OnClickListener listener) {
		titleView.setOnClickListener(listener);					
		startTimeView.setOnClickListener(listener);							
		endTimeView.setOnClickListener(listener);							
		messageView.setOnClickListener(listener);							
		deleteButton.setOnClickListener(listener);							
	}
	
	/**
	 * Also resets isDirty to false, so every bind starts clean.
	 */
	public void bindViews(View convertView) {
		mainView = (RelativeLayout) convertView.findViewById(R.id.mainView);
		titleView = (TextView) convertView.findViewById(R.id.scheduleTitle);
		startTimeView = (TextView) convertView.findViewById(R.id.scheduleStartTime); 						
		endTimeView = (TextView) convertView.findViewById(R.id.scheduleEndTime);
		repeatDaysView = (TextView) convertView.findViewById(R.id.repeatDaysView);
		messageView = (TextView) convertView.findViewById(R.id.messageToReply); 							
		deleteButton = (Button) convertView.findViewById(R.id.scheduleDelete);
		enabledToggle = (ToggleButton) convertView.findViewById(R.id.isScheduleOn);
		repeatCheck = (CheckBox) convertView.findViewById(R.id.isRepeat);
		sundayToggle = (ToggleButton) convertView.findViewById(R.id.isSunday);
		mondayToggle = (ToggleButton) convertView.findViewById(R.id.isMonday);
		tuesdayToggle = (ToggleButton) convertView.findViewById(R.id.isTuesday);
		wednesdayToggle = (ToggleButton) convertView.findViewById(R.id.isWednesday);
		thursdayToggle = (ToggleButton) convertView.findViewById(R.id.isThursday);
		fridayToggle = (ToggleButton) convertView.findViewById(R.id.isFriday);
		saturdayToggle = (ToggleButton) convertView.findViewById(R.id.isSaturday);
		replyCheck = (CheckBox) convertView.findViewById(R.id.isReplyToCaller);
		endAlarmCheck = (CheckBox) convertView.findViewById(R.id.isEndAlarmOn);
		daysContainer = (LinearLayout) convertView.findViewById(R.id.days_container);
		footerView = (RelativeLayout) convertView.findViewById(R.id.mainViewFooter);							
		subView = (RelativeLayout) convertView.findViewById(R.id.subView);
		isDirty = false;
	}

	/**
	 * Passing null detaches the listener from all eleven controls, so checked states can then be
	 * changed from code without firing it.
	 */
	public void setCheckedListeners(CompoundButton.OnCheckedChangeListener listener) {
		enabledToggle.setOnCheckedChangeListener(listener);
		replyCheck.setOnCheckedChangeListener(listener);
		endAlarmCheck.setOnCheckedChangeListener(listener);
		repeatCheck.setOnCheckedChangeListener(listener);
		sundayToggle.setOnCheckedChangeListener(listener);
		mondayToggle.setOnCheckedChangeListener(listener);
		tuesdayToggle.setOnCheckedChangeListener(listener);
		wednesdayToggle.setOnCheckedChangeListener(listener);
		thursdayToggle.setOnCheckedChangeListener(listener);
		fridayToggle.setOnCheckedChangeListener(listener);
		saturdayToggle.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * Covers repeatDaysView as well, but not the layout containers mainView, footerView, subView
	 * or daysContainer.
	 */
	public void setAllEnabled(boolean enabled) {
		titleView.setEnabled(enabled);					
		startTimeView.setEnabled(enabled);							
		endTimeView.setEnabled(enabled);		
		repeatDaysView.setEnabled(enabled);
		messageView.setEnabled(enabled);							
		deleteButton.setEnabled(enabled);
		enabledToggle.setEnabled(enabled);
		repeatCheck.setEnabled(enabled);
		sundayToggle.setEnabled(enabled);
		mondayToggle.setEnabled(enabled);
		tuesdayToggle.setEnabled(enabled);
		wednesdayToggle.setEnabled(enabled);
		thursdayToggle.setEnabled(enabled);
		fridayToggle.setEnabled(enabled);
		saturdayToggle.setEnabled(enabled);
		replyCheck.setEnabled(enabled);
		endAlarmCheck.setEnabled(enabled);
	}
	
	/**
	 * Each call builds a new listener holding this holder and the row view.
	 */
	public View.OnClickListener createCellClickListener(View convertView) {
		return new RowButtonClickListener(this, convertView);
	}
}
