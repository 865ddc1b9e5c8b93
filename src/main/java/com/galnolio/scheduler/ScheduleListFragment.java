/*
 * Hosts the schedule list screen. onCreate captures the activity, the navigation drawer and the
 * preferences, all of which the later callbacks use. onCreateView loads the stored list, or one
 * sample schedule when none is stored, then wires the adapter and the separate listener classes
 * and restores checked rows. onPause writes the list back and refreshes the repeating service.
 * Package fields such as adapter, inActionMode, swipeEnabled and actionMode are shared with those
 * listener classes. Selection uses the framework multi-choice mode from Honeycomb on and an
 * emulated, options-menu-driven mode before it. The add button is shown by swiping in from the
 * list's end edge and hidden by dragging it to that edge.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

/**
 * Shows the list of schedules and lets the user add, select and delete them.
 */
public class ScheduleListFragment extends Fragment {
	Button addButton;
	ListView schedulesList;
	ScheduleAdapter adapter;
	Context context;
	private RelativeLayout schedulesContainer;
	private TextView disabledStateText;
	private NavigationDrawerFragment navigationDrawer;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode of the framework mode.
	 */
	ActionMode actionMode; 
	private SharedPreferences scheduleOnOffPrefs;
	private SharedPreferences updatedAppPrefs;
	/**
	 * Master on/off state, loaded in onCreate and updated by EnabledSwitchListener.
	 */
	boolean schedulesEnabled;
	/**
	 * Set by both the framework and the emulated selection paths.
	 */
	boolean inActionMode = false;
	/**
	 * Whether the add button should be showing. It is cleared when the button is dragged to the
	 * edge and set by an edge swipe. It is also checked before the button is shown again when
	 * action mode ends.
	 */
	boolean swipeEnabled = true;
	/**
	 * Set by a down event in the end-edge band of the list. It is cleared once a move passes the
	 * threshold or when the finger lifts.
	 */
	private boolean swipingFromEdge = false;
	/**
	 * Marks that a move already showed the button, so the following up event is consumed and
	 * resets the adapter scroll state.
	 */
	private boolean edgeSwipePending = false;
	/**
	 * X of the last down on the add button; 0 doubles as the marker for no tracked gesture.
	 */
	private int touchStartX = 0;
	/**
	 * Checked flags from saved state, indexed by list position; null on a fresh start.
	 */
	private boolean[] checkedItems;
	/**
	 * Returns a new instance of this fragment for the given section
	 * number.
	 */	
	public static ScheduleListFragment newInstance(int sectionNumber) {		
		// onAttach reads the section number back to set the activity title.
		final ScheduleListFragment fragment = new ScheduleListFragment();				
		final Bundle args = new Bundle();
		args.putInt("section_number", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}
	
	public ScheduleListFragment() {
	}
	
	/**
	 * Switches between VISIBLE and GONE, calling setVisibility only when the state actually
	 * changes.
	 */
	void setTextViewVisible(boolean isVisible, final TextView view) {
		if (isVisible) {			
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);						
			}
		}
	}
	
	/**
	 * Shows the add button when a touch starts in the outermost 4% of the list at its end edge and
	 * moves toward the centre. Each event it uses returns true, so the list does not also handle
	 * it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	boolean handleEdgeSwipeTouch(View v, MotionEvent event, View addButton) {						
		final int viewWidth = v.getWidth();
		final int action = event.getActionMasked();
		final int XPosition = (int) event.getX();
		boolean processed = false;
		
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				Utils.logDebug("Detecting Gesture at X = " + XPosition 
						+ " having width = " + viewWidth);
				
				// With width 1000 the band is 960 < x < 1000: a down at x = 970 qualifies and x =
				// 950 does not.
				boolean swipingEdge = XPosition < viewWidth && XPosition > viewWidth * 96 / 100;
									
				if (Utils.isRtl(context)) {
					// Right-to-left mirrors the band to the left side; with width 1000 it is 0 < x
					// < 40.
					swipingEdge = XPosition > 0 && XPosition < viewWidth * 4 / 100;
				}
				
				// Ignored while any row is checked, so the gesture cannot show the button during
				// selection.
				if (swipingEdge && ScheduleUtils.getCheckedCount(schedulesList) < 1) {
					swipingFromEdge = true;										
					processed = true;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				
				if (swipingFromEdge) {
					// The swipe counts once the finger passes a third of the way in. With width
					// 1000 that means x < 670, or x > 330 for right-to-left.
					boolean swipingToCenter = XPosition < viewWidth * 67 / 100;					
					
					if (Utils.isRtl(context)) {
						swipingToCenter = XPosition > viewWidth * 33 / 100;
					}
					
					if (swipingToCenter) {
						Utils.logDebug("Swipe from right edge gesture detected");
						
						Utils.showView(context, addButton);
						
						// Clearing swipingFromEdge makes later moves of the same gesture do
						// nothing, while edgeSwipePending lets the up event finish it.
						swipeEnabled = true;
						swipingFromEdge = false;
						edgeSwipePending = true;
					}
					
					processed = true;
				}
				
				break;
			case MotionEvent.ACTION_UP:
				swipingFromEdge = false;
				
				if (edgeSwipePending) {
					edgeSwipePending = false;					
					Utils.logDebug("Swipe from right edge Gesture performed");
					// The gesture is over, so the adapter is set to the idle scroll state.
					adapter.setScrollState(OnScrollListener.SCROLL_STATE_IDLE);

					processed = true;					
				}
				
				break;
		}
		
		return processed;
	}
	
	/**
	 * Hides the add button when it is dragged from its down position to within 4% of the end edge,
	 * measured in the button's own coordinates. Down is recorded but not consumed, so ordinary
	 * clicks still reach the button; only a qualifying up returns true.
	 */
	boolean handleSwipeToEdgeTouch(View v, MotionEvent e) {
		final int viewWidth = v.getWidth();
		final int action = e.getActionMasked();
		final int XPosition = (int) e.getX();
		boolean processed = false;
		
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = XPosition;
				Utils.logDebug("Detecting Gesture at X = " + XPosition + " having width = " + viewWidth);				
				break;
			case MotionEvent.ACTION_UP:
				// With width 200 the threshold is 192. A press at x = 50 released at x = 195
				// qualifies, while a release at 190 does not.
				final boolean swipeToRightEdge = XPosition >= (viewWidth * 96 / 100) && touchStartX < XPosition;				
				final boolean swipeToEdge = Utils.isRtl(context) 
						? XPosition <= (viewWidth * 4 / 100) && touchStartX > XPosition
						: swipeToRightEdge;
				// touchStartX of 0 means no down was recorded for this gesture.
				final boolean performSwipe = touchStartX != 0 && swipeToEdge;				
				
				if (performSwipe) {
					Utils.logDebug("Swipe to right edge gesture detected and performed");
					
					Utils.hideView(context, v);
					
					swipeEnabled = false;
					// The consumed up never reaches the button's own touch handling, so its
					// pressed state is cleared here.
					v.setPressed(false);
					touchStartX = 0;
					
					processed = true;
				} else {
					// Reset on every up, so a stale start cannot pair with a later release.
					touchStartX = 0;
				}
				break;
		}
		return processed;
	}

	/**
	 * Enabled shows the list and the add button. Disabled replaces the list with the disabled text
	 * and hides the button.
	 */
	void updateEmptyState(boolean enabled) {
		if (enabled) {
			schedulesContainer.setVisibility(View.VISIBLE);
			disabledStateText.setVisibility(View.GONE);
			Utils.showView(context, addButton);
		} else {
			schedulesContainer.setVisibility(View.GONE);
			disabledStateText.setVisibility(View.VISIBLE);
			Utils.hideView(context, addButton);
		}
	}

	/**
	 * @return the schedulesList
	 */
	public ListView getListView() {
		return schedulesList;
	}
	/**
	 * @return the addButton
	 */
	public Button getAddButton() {
		return addButton;
	}
	/**
	 * @return the adapter
	 */
	public ScheduleAdapter getAdapter() {
		return adapter;
	}
	/**
	 * @return the inActionMode
	 */
	public boolean isInActionMode() {
		return inActionMode;
	}
	/**
	 * @return the swipeEnabled
	 */
	public boolean isSwipeEnabled() {
		return swipeEnabled;
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Utils.logDebug("On CreateView");
		
		final View rootView = inflater.inflate(R.layout.fragment_schedule, container, 
				false);			
		schedulesList = (ListView) rootView.findViewById(R.id.schedulesList); 
		schedulesContainer = (RelativeLayout) rootView.findViewById(R.id.schedulesContainer);		
		disabledStateText = (TextView) rootView.findViewById(R.id.schedulesEnabledState);
		addButton = (Button) rootView.findViewById(R.id.addNewSchedule);
		final TextView emptyView = (TextView) rootView.findViewById(R.id.noSchedules); //Empty text view
		
		// On recreation only the checked rows are restored and the entry animations are skipped. A
		// fresh view animates the button and the list rows.
		if (savedInstanceState != null) {
			Utils.logDebug("Reading Saved Instance State");
			
			checkedItems = savedInstanceState.getBooleanArray("checked_items");
		} else {			 
			//Animate add new schedule button
			Animation addButtonAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_end);
			addButton.startAnimation(addButtonAnim);
			
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.bump_in_to_start);
			LayoutAnimationController controller = new LayoutAnimationController(anim); 
			schedulesList.setLayoutAnimation(controller);				
		}		
		
		// Relies on schedulesEnabled having been read in onCreate.
		updateEmptyState(schedulesEnabled);
		
		ArrayList schedules = (ArrayList) StorageUtils.readObject(context, 
				"com.galnolio.scheduler.Files.SchedulesList");
		
		// With no stored list, it seeds one sample schedule with a new unique id and the default
		// title. That sample is written out only when onPause saves the adapter's list.
		if (schedules == null) {
			schedules = new ArrayList();
			ScheduleInstance sampleSchedule = new ScheduleInstance(context, 
					ScheduleUtils.nextUniqueId(context)); 					
			sampleSchedule.setTitle(context.getString(R.string.text_default_schedule_title), 
					context);
			schedules.add(sampleSchedule);
		}
		
		adapter = new ScheduleAdapter(this, schedules, schedulesList);
		
		schedulesList.setAdapter(adapter);
		schedulesList.setOnItemClickListener(new ScheduleItemClickListener(this));
		
		// Honeycomb and later use the framework multi-choice listener. Earlier versions turn off
		// choice mode and start the emulated selection on long press instead.
		if (!Utils.isPreHoneycomb()) {
			schedulesList.setMultiChoiceModeListener(new ScheduleActionModeListener(this));
		} else {
			schedulesList.setChoiceMode(ListView.CHOICE_MODE_NONE);
			schedulesList.setOnItemLongClickListener(new ScheduleItemLongClickListener(this));
		}
		
		// The adapter listens to both preference files; onDestroy removes these registrations.
		scheduleOnOffPrefs.registerOnSharedPreferenceChangeListener(adapter);
		updatedAppPrefs.registerOnSharedPreferenceChangeListener(adapter);
						
		adapter.registerDataSetObserver(new EmptyStateObserver(this, emptyView));
		addButton.setOnClickListener(new AddScheduleClickListener(this, emptyView));			
		addButton.setOnTouchListener(new AddButtonTouchListener(this));
		schedulesList.setOnTouchListener(new ListTouchListener(this));
		
		// Must run after the adapter and listeners are set, because the pre-Honeycomb path calls
		// the long-click and item-click listeners directly.
		restoreCheckedItems();
		
		return rootView;		
	}

	/**
	 * Re-checks each saved row. Before Honeycomb, the first checked row replays a long click to
	 * enter the emulated selection mode, and each later one replays an item click so the click
	 * listener's selection branch refreshes the title.
	 */
	private void restoreCheckedItems() {
		if (checkedItems != null) {
			boolean firstItem = true;
			
			for(int i = 0; i < checkedItems.length; i++) {
				if (checkedItems[i]) {
					schedulesList.setItemChecked(i, checkedItems[i]);					
					
					if (Utils.isPreHoneycomb()) {
						if (firstItem) {
							firstItem = false;
							schedulesList.getOnItemLongClickListener().onItemLongClick(schedulesList, 
									schedulesList.getChildAt(i), i, 
									schedulesList.getItemIdAtPosition(i));
						} else {
							schedulesList.getOnItemClickListener().onItemClick(schedulesList, 
									schedulesList.getChildAt(i), i, 
									schedulesList.getItemIdAtPosition(i));
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
		Utils.logDebug("on Attach");
		
		// The section title comes from the number given to newInstance; the cast requires the host
		// to be MainActivity.
		Utils.applyConfiguration(activity);
		((MainActivity) activity).setSectionTitle(
				getArguments().getInt("section_number")
		);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the navigation drawer is open, no menu is inflated.
		final boolean drawerOpen = navigationDrawer.isDrawerOpen();
		
		if (!drawerOpen) {			
			// Before Honeycomb, an active selection swaps in the selection menu in place of the
			// normal menu with its on/off switch.
			if (Utils.isPreHoneycomb() && ScheduleUtils.hasSelectionOrActionMode(this)) {
				inflater.inflate(R.menu.menu_schedule_selection, menu);
			} else {
				inflater.inflate(R.menu.menu_schedule, menu);
				
				ToggleButton switchView = (ToggleButton) MenuItemCompat.getActionView(
						menu.findItem(R.id.action_switch_schedule)); 
						
				// The text is cleared for both states, so the switch shows only its background
				// drawable.
				switchView.setBackgroundResource(R.drawable.bg_switch_dark);
				
				switchView.setTextOff(null);
				switchView.setTextOn(null);
				switchView.setText(null);
				
				// The checked state is set before the listener is attached, so this call never
				// reaches EnabledSwitchListener.
				switchView.setChecked(schedulesEnabled);
				switchView.setOnCheckedChangeListener(new EnabledSwitchListener(this));								
			}
		} 
		
		// Before Honeycomb, rows are redrawn each time the menu is rebuilt, such as after a long
		// click starts selection.
		if (Utils.isPreHoneycomb()) {
			adapter.notifyDataSetChanged();
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch(item.getItemId()) {			
			case R.id.action_delete_selected_schedule:
				adapter.showDeleteSelectedDialog();
				break;
			case R.id.action_deleteall_schedule:		
				adapter.showDeleteAllDialog();				
				break;
			// Select all here also updates the action bar title and redraws the rows.
			case R.id.action_selectall_schedule:
				adapter.setAllChecked(true);				
				updateActionModeTitle();
				adapter.notifyDataSetChanged();
				break;
			// Close ends the emulated selection through resetListChoices and redraws the rows.
			case R.id.action_close:
				ScheduleUtils.resetListChoices(this);
				adapter.notifyDataSetChanged();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	/**
	 * Shows the checked count as the action bar title and does nothing when there is no action
	 * bar.
	 */
	final void updateActionModeTitle() {
		final ActionBar actionBar = navigationDrawer.getActionBar();
		
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.text_title_action_mode, 
				ScheduleUtils.getCheckedCount(schedulesList)));
		}
	}

	public void setInActionMode(boolean inActionMode) {
		this.inActionMode = inActionMode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// context is the hosting activity, and the later callbacks depend on it being set here.
		context = getActivity();
		navigationDrawer = (NavigationDrawerFragment) 
			getFragmentManager().findFragmentById(R.id.navigation_drawer);
				  
		scheduleOnOffPrefs = context.getSharedPreferences("com.galnolio.scheduler.Preferences.ScheduleOnOffState", 
				Context.MODE_PRIVATE);
		updatedAppPrefs = context.getSharedPreferences("com.galnolio.scheduler.Preferences.UpdatedApp",
				Context.MODE_PRIVATE);
		// Schedules count as enabled when the preference has never been written.
		schedulesEnabled = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true);
		
		Utils.trackScreen(getActivity(), getString(R.string.title_track_schedules));
	}		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this call, onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Utils.logDebug("on Save Instance State");
		
		// Null when the list has no choice mode, and then nothing is saved.
		SparseBooleanArray choices = schedulesList.getCheckedItemPositions();
		
		if (choices != null) {
			// Indexed by list position so that restoring checks the same rows
			final int size = choices.size() > 0 ? choices.keyAt(choices.size() - 1) + 1 : 0;
			// Keys are in ascending order, so the last key sets the length. Keys 1 and 4 give an
			// array of length 5 holding their values at indexes 1 and 4.
			boolean[] checkedItems = new boolean[size];
			
			for (int i = 0; i < choices.size(); i++) {
				checkedItems[choices.keyAt(i)] = choices.valueAt(i);
			}
			
			savedInstanceState.putBooleanArray("checked_items", checkedItems);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.logDebug("On Resume");
		
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		Utils.logDebug("On Pause");		
		
		//Save schedules
		StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", adapter.getSchedules());		
		// Refreshes the repeating service from the same schedules just written to storage.
		ScheduleUtils.updateRepeatingService(context, adapter.getAlarmManager(), adapter.getSchedules());
	}
		
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onDestroy() {
		super.onDestroy();
		Utils.logDebug("On Destroy");
		
		// The framework action mode exists only from Honeycomb on; finishing it runs
		// onDestroyActionMode.
		if (!Utils.isPreHoneycomb() && actionMode != null) {
			actionMode.finish();
		}
		
		// Pairs with the registrations made in onCreateView.
		scheduleOnOffPrefs.unregisterOnSharedPreferenceChangeListener(adapter);
		updatedAppPrefs.unregisterOnSharedPreferenceChangeListener(adapter);
		Utils.updateBootReceiver(context, adapter.getSchedules());
		Utils.updatePhoneStateReceiver(context, adapter.getSchedules());
		// Sends queued analytics hits before the screen goes away.
		GoogleAnalytics.getInstance(context).dispatchLocalHits();
	}

}
