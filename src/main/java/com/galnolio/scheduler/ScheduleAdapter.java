/*
 * Binds a list of ScheduleInstance objects to a ListView and owns the dialogs and animations that
 * edit or delete them. getView reuses or inflates a row, tags each control with its position (day
 * toggles get an ItemDayTag) and fills it from the schedule. The listener classes read those tags
 * to call back into the show-dialog methods, deleteItem or notifyDataSetChanged. Which entry
 * animation a row plays depends on the scroll state reported by ScrollStateListener and on the
 * bumpPending flag. Shared-preference changes can switch a schedule off or reload the list.
 */
package com.galnolio.scheduler;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ScheduleAdapter extends BaseAdapter
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private LayoutInflater inflater;
	private AlarmManager alarmManager;

	/**
	 * A single-thread scheduler, created once per adapter and handed out through getExecutor.
	 */
	private ScheduledExecutorService executor;
	ScheduleListFragment host;
	Context context;
	/**
	 * A raw list whose elements are ScheduleInstance objects. Every read here casts them, and the
	 * listener classes read and change the list directly.
	 */
	ArrayList schedules;
	/**
	 * Set by NewScheduleSaveListener; cleared by animateRowEntry once row 0 has played its bump.
	 */
	boolean bumpPending;
	ListView listView;

	/**
	 * The last value from ScrollStateListener; it starts at 0, the idle state.
	 */
	int scrollState;

	public ScheduleAdapter(ScheduleListFragment host, ArrayList schedules,
			ListView listView) {
		this.host = host;
		this.context = host.getContext();
		this.schedules = schedules;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		executor = Executors.newSingleThreadScheduledExecutor();
		this.listView = listView;
		// Keeps scrollState current for animateRowEntry and RowCheckChangeListener.
		this.listView.setOnScrollListener(new ScrollStateListener(this));
	}

	/**
	 * Plays a two-stage exit. The slide_out_to_start animation runs first, and then
	 * SlideOutAnimationListener starts the 600 ms height collapse built here. The given listener
	 * is attached to the collapse, so any deletion it performs happens only after both stages.
	 */
	private void animateSlideOut(View view, Animation.AnimationListener listener) {
		Animation collapseAnimation = Utils.createSlideAnimation(view,
				view.getMeasuredHeight(), true);

		if (listener != null)
			collapseAnimation.setAnimationListener(listener);
		collapseAnimation.setDuration(600);

		Animation slideAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_out_to_start);
		slideAnimation.setAnimationListener(new SlideOutAnimationListener(this,
				view, collapseAnimation));
		view.startAnimation(slideAnimation);
	}

	/**
	 * Picks a row's entry animation. When the list is idle or a bump is pending, only position 0
	 * animates, and only with a bump pending; the flag is then cleared so later redraws don't
	 * repeat it. While scrolling, a row past the last visible position slides up, one before the
	 * first slides down, and one inside the visible range gets none.
	 */
	private void animateRowEntry(View row, int position) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				|| bumpPending) {
			if (bumpPending && position == 0) {
				Animation anim = AnimationUtils.loadAnimation(context,
						R.anim.bump_in_to_start);
				anim.setDuration(700);
				row.startAnimation(anim);
				bumpPending = false;
			}
		} else {
			if (position > listView.getLastVisiblePosition()) {
				row.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.slide_in_to_up));
			} else if (position < listView.getFirstVisiblePosition()) {
				row.startAnimation(AnimationUtils.loadAnimation(context,
						R.anim.slide_in_to_down));
			}
		}
	}

	final void deleteWithAnimation(View view, int position) {
		animateSlideOut(view, new DeleteAnimationListener(this, position, view));
	}

	public int getScrollState() {
		return scrollState;
	}

	public void setScrollState(int scrollState) {
		this.scrollState = scrollState;
	}

	/**
	 * Cancels both kinds of alarm the schedule can hold, unchecks its position, and removes it
	 * from the list by object. Callers refresh the adapter themselves.
	 */
	public void deleteItem(int position, View view) {
		ScheduleInstance schedule = (ScheduleInstance) getItem(position);
		schedule.cancelAlarms(context, false);
		schedule.cancelAlarms(context, true);
		// The check state is kept by position, so it is cleared while this index still names the
		// schedule, before the next schedule takes the index.
		this.listView.setItemChecked(position, false);
		this.schedules.remove(schedule);

		// The delete animation may have collapsed this view or moved it off-screen. Flagging it
		// dirty makes getView inflate a new row instead of reusing it.
		if (view != null) {
			ScheduleViewHolder holder = (ScheduleViewHolder)view.getTag();
			holder.isDirty = true;
		}
	}

	public void showDeleteDialog(final View view, int position) {
		final AlertDialogBuilder dialog = new AlertDialogBuilder(context, true);
		dialog.setMessage(R.string.message_dialog_delete).setOkButton(
				R.string.label_dialog_btn_delete,
				new DeleteConfirmListener(this, view, position, dialog))
				.setCancelButton(R.string.label_dialog_btn_cancel,
						new DeleteCancelListener(this, dialog));
		dialog.show();
	}

	/**
	 * Flips the two panel flags that getView reads to choose between subView and footerView. If
	 * ringVolume was VISIBLE, it becomes GONE and volumeLevel becomes VISIBLE, which hides
	 * subView. Any other value gives ringVolume VISIBLE and volumeLevel INVISIBLE, the only pair
	 * that shows subView.
	 */
	public void setPanelVisibility(ScheduleInstance schedule) {
		int ringVol = schedule.getRingVolume();
		if (ringVol == View.VISIBLE) {
			schedule.setVolumeLevel(View.VISIBLE);
			schedule.setRingVolume(View.GONE);
		} else {
			schedule.setVolumeLevel(View.INVISIBLE);
			schedule.setRingVolume(View.VISIBLE);
		}
	}

	public void setSchedules(ArrayList schedules) {
		this.schedules = schedules;
	}

	public void setAllChecked(boolean checked) {
		for (int i = 0; i < getCount(); i++) {
			listView.setItemChecked(i, checked);
		}

	}

	public Context getContext() {
		return context;
	}

	/**
	 * Opens a title editor prefilled with the schedule's title. TitleSaveListener writes the edit
	 * back, and TitleCancelListener closes the dialog.
	 */
	public void showTitleDialog(int position) {
		final ScheduleInstance schedule = (ScheduleInstance) getItem(position);

		final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
		dialog.setContentView(R.layout.dialog_schedule_title);

		final EditText text = (EditText) dialog.findViewById(R.id.sTitleBox);
		Button okBtn = (Button) dialog.findViewById(R.id.okButton);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);

		okBtn.setOnClickListener(new TitleSaveListener(this, dialog, text,
				schedule));
		cancelBtn.setOnClickListener(new TitleCancelListener(this, dialog));
		text.setText(schedule.getTitle());
		dialog.show();
	}

	public ArrayList getSchedules() {
		return schedules;
	}

	/**
	 * Opens a time picker preset to the schedule's start time, in 24-hour mode when the device
	 * uses it; TimeSaveListener stores the picked time.
	 */
	public void showStartTimeDialog(int position) {
		final ScheduleInstance schedule = (ScheduleInstance) getItem(position);

		final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Normal);
		dialog.setContentView(R.layout.dialog_time_picker);

		final TimePicker picker = (TimePicker) dialog
				.findViewById(R.id.timePicker);
		Button okBtn = (Button) dialog.findViewById(R.id.doneButton);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);

		picker.setIs24HourView(DateFormat.is24HourFormat(context));
		picker.setCurrentHour(schedule.getStartHour());
		picker.setCurrentMinute(schedule.getStartMinute());

		okBtn.setOnClickListener(new TimeSaveListener(this, schedule, picker,
				dialog));

		cancelBtn.setOnClickListener(new ScheduleCancelListener(this, dialog));
		dialog.setTitle(R.string.title_dialog_start_time);
		dialog.show();
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Works like showStartTimeDialog, but the picker is preset to the end time and the dialog has
	 * its own confirm and cancel listeners.
	 */
	public void showEndTimeDialog(int position) {
		final ScheduleInstance schedule = (ScheduleInstance) getItem(position);

		final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Normal);
		dialog.setContentView(R.layout.dialog_time_picker);

		final TimePicker picker = (TimePicker) dialog
				.findViewById(R.id.timePicker);
		Button okBtn = (Button) dialog.findViewById(R.id.doneButton);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);

		picker.setIs24HourView(DateFormat.is24HourFormat(context));
		picker.setCurrentHour(schedule.getEndHour());
		picker.setCurrentMinute(schedule.getEndMinute());

		okBtn.setOnClickListener(new TimePickerConfirmListener(this, schedule,
				picker, dialog));
		cancelBtn.setOnClickListener(new TimeCancelListener(this, dialog));
		dialog.setTitle(R.string.title_dialog_end_time);
		dialog.show();
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	/**
	 * Opens a text editor prefilled with the schedule's reply message; the OK button goes to
	 * TextInputConfirmListener.
	 */
	public void showMessageDialog(int position) {
		final ScheduleInstance schedule = (ScheduleInstance) getItem(position);

		final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
		dialog.setContentView(R.layout.dialog_schedule_message);

		final EditText text = (EditText) dialog.findViewById(R.id.messageBox);
		Button okBtn = (Button) dialog.findViewById(R.id.okButton);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);

		okBtn.setOnClickListener(new TextInputConfirmListener(this, text,
				schedule, dialog));

		cancelBtn.setOnClickListener(new TextCancelListener(this, dialog));
		text.setText(schedule.getReplyMessage(context));
		dialog.show();
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	/**
	 * The checked count is passed twice, once to pick the plural form and once as the format
	 * argument. With 3 rows checked, the message uses the plural form for 3 and shows 3.
	 */
	public void showDeleteSelectedDialog() {
		final AlertDialogBuilder dialog = new AlertDialogBuilder(context, true);
		String message = context
				.getResources()
				.getQuantityString(
						R.plurals.message_dialog_delete_selected_plural,
						ScheduleUtils.getCheckedCount(listView),
						ScheduleUtils.getCheckedCount(listView));
		dialog.setMessageText(message)
				.setOkButton(
						R.string.label_dialog_btn_delete,
						new DeleteSelectedConfirmListener(this, dialog))
				.setCancelButton(R.string.label_dialog_btn_cancel,
						new DeleteSelectedCancelListener(this, dialog));
		dialog.show();
	}

	@Override
	public int getCount() {
		return this.schedules.size();
	}

	@Override
	public Object getItem(int position) {
		return this.schedules.get(position);
	}

	/**
	 * Row ids are schedule ids. Because hasStableIds returns true, each schedule in the list needs
	 * a distinct id that does not change.
	 */
	@Override
	public long getItemId(int position) {
		ScheduleInstance schedule = (ScheduleInstance) getItem(position);
		return schedule.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// rows flagged dirty after an insert or delete are inflated afresh
		if (view == null || ((ScheduleViewHolder) view.getTag()).isDirty) {
			view = inflater.inflate(R.layout.list_item_schedule, parent, false);
		}

		ScheduleViewHolder holder = (ScheduleViewHolder) view.getTag();
		// A view that carries no holder yet gets a new one stored as its tag, while reused views
		// keep theirs.
		if (holder == null) {
			Utils.logDebug("New Schedule Holder Generated");
			holder = new ScheduleViewHolder(view, this, position);
			view.setTag(holder);
		}

		ScheduleInstance schedule = (ScheduleInstance) getItem(position);

		// Each control's tag is the current position, which RowButtonClickListener and
		// RowCheckChangeListener read back.
		holder.enabledToggle.setTag(position);
		holder.enabledToggle.setChecked(schedule.isOn());

		holder.repeatCheck.setTag(position);
		holder.repeatCheck.setChecked(schedule.isRepeating());
		if (schedule.isRepeating()) {
			holder.daysContainer.setVisibility(View.VISIBLE);
		} else {
			holder.daysContainer.setVisibility(View.GONE);
		}

		holder.replyCheck.setTag(position);
		holder.replyCheck.setChecked(schedule.isReplyToCaller());

		if (schedule.isReplyToCaller()) {
			holder.messageView.setVisibility(View.VISIBLE);
		} else {
			holder.messageView.setVisibility(View.GONE);
		}

		holder.endAlarmCheck.setTag(position);
		holder.endAlarmCheck.setChecked(schedule.hasEndAlarm());

		String endAlarmLabel;
		// An untitled schedule shows the plain end-alarm label; a titled one has its title
		// formatted into title_notify_end_alarm.
		if (schedule.getTitle().isEmpty())
			endAlarmLabel = context.getString(R.string.label_end_alarm);
		else
			endAlarmLabel = context.getString(R.string.title_notify_end_alarm,
					schedule.getTitle());
		holder.endAlarmCheck.setText(endAlarmLabel);

		// Day toggles are matched to Utils.weekDays by child index. The repeatDays array is read
		// with day - 1, so day 1 reads index 0.
		for (int i = 0; i < Utils.weekDays.length; i++) {
			ToggleButton toggle = (ToggleButton) holder.daysContainer.getChildAt(i);
			int day = Utils.weekDays[i];
			toggle.setTag(new ItemDayTag(position, day));
			toggle.setChecked(schedule.getRepeatDays()[day - 1]);
		}

		holder.subView.setTag(position);
		// subView shows only when ringVolume is VISIBLE and volumeLevel is INVISIBLE. footerView
		// is then set INVISIBLE, so it is hidden but still keeps its space.
		if (schedule.getRingVolume() == View.VISIBLE &&
				schedule.getVolumeLevel() == View.INVISIBLE) {
			holder.subView.setVisibility(View.VISIBLE);
			holder.footerView.setVisibility(View.INVISIBLE);
		} else {
			holder.subView.setVisibility(View.GONE);
			holder.footerView.setVisibility(View.VISIBLE);
		}

		holder.titleView.setTag(position);
		holder.titleView.setText(schedule.getTitle());

		holder.startTimeView.setTag(position);
		holder.startTimeView.setText(schedule.getStartTimeText(context));

		holder.endTimeView.setTag(position);
		holder.endTimeView.setText(schedule.getEndTimeText(context));

		holder.messageView.setTag(position);
		holder.messageView.setText(schedule.getReplyMessage(context));

		holder.deleteButton.setTag(position);

		String daysText = schedule.getRepeatDaysText(context);

		if (Utils.isPreIceCream() && !daysText.isEmpty())
			daysText = daysText.toUpperCase(Utils.getLocale(context));
		holder.repeatDaysView.setText(daysText);

		// While any row is checked, every row's controls are disabled; they are enabled again once
		// no row is checked.
		if (ScheduleUtils.getCheckedCount(this.listView) > 0) {
			holder.setAllEnabled(false);
		} else {
			holder.setAllEnabled(true);
		}

		// Only before Honeycomb is the checked state drawn here, by swapping the row background.
		if (Utils.isPreHoneycomb()) {
			if (this.listView.isItemChecked(position)) {
				view.setBackgroundResource(R.drawable.bg_list_item_checked);
			} else {
				view.setBackgroundResource(R.drawable.bg_list_item);
			}
		}

		animateRowEntry(view, position);
		Utils.logDebug("getting view " + position);

		return view;
	}

	/**
	 * Uses the same plural message as the delete-selected dialog, with the total row count in
	 * place of the checked count.
	 */
	public void showDeleteAllDialog() {
		final AlertDialogBuilder dialog = new AlertDialogBuilder(context, true);
		String message = context
				.getResources()
				.getQuantityString(
						R.plurals.message_dialog_delete_selected_plural,
						getCount(), getCount());
		dialog.setMessageText(message)
				.setOkButton(R.string.label_dialog_btn_delete,
						new DeleteAllConfirmListener(this, dialog))
				.setCancelButton(R.string.label_dialog_btn_cancel,
						new DeleteAllCancelListener(this, dialog));
		dialog.show();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * The new schedule takes its id from ScheduleUtils.nextUniqueId before the dialog opens, but
	 * it joins the list only in NewScheduleSaveListener. Any cancel runs NotifyOnCancelListener,
	 * which refreshes the list.
	 */
	public void showNewScheduleDialog() {
		final ScheduleInstance schedule = new ScheduleInstance(context,
				ScheduleUtils.nextUniqueId(context));
		final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
		dialog.setContentView(R.layout.dialog_schedule_title);

		final EditText text = (EditText) dialog.findViewById(R.id.sTitleBox);
		Button okBtn = (Button) dialog.findViewById(R.id.okButton);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelButton);

		text.setHint(R.string.hint_new_schedule_title);
		okBtn.setOnClickListener(new NewScheduleSaveListener(this, dialog,
				text, schedule));
		cancelBtn.setOnClickListener(new NewScheduleCancelListener(this,
				dialog));

		dialog.setOnCancelListener(new NotifyOnCancelListener(this));
		dialog.show();
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// The trigger key comes with a schedule id stored under ScheduleID, where 0, the default
		// when that key is missing, means no schedule. The first schedule with that id is switched
		// off, and the loop stops there.
		if (key.equals("com.galnolio.scheduler.OnChangeTrigger")) {
			int id = sharedPreferences.getInt("com.galnolio.scheduler.ScheduleID", 0);
			if (id != 0) {
				for (Iterator iter = schedules.iterator(); iter.hasNext();) {
					ScheduleInstance schedule = (ScheduleInstance) iter.next();
					if (id == schedule.getId()) {
						schedule.setOn(false);
						this.notifyDataSetChanged();
						Utils.logDebug(id + " Turning off "
								+ schedule.getTitle() + " Schedule");
						break;
					}
				}
			}
		} else if (key.equals("com.galnolio.scheduler.UpdatedAppInstalled")) {
			// Reloads the schedules through ScheduleUtils using the current list, then redraws.
			ScheduleUtils.reloadSchedules(context, schedules);
			this.notifyDataSetChanged();
		}
	}
}
