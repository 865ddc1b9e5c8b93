package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Helper methods for scheduling the alarms of schedules and managing the list of schedules.
 */
public final class ScheduleUtils {

	/**
	 * Returns the stored unique schedule ID and stores the next one, which is 15 higher.
	 */
	public static int nextUniqueId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// IDs step by 15 and each schedule derives request codes from its ID plus offsets 0 to 7,
		// so codes of different schedules never overlap. The default 21 keeps every derived code
		// above the fixed codes 19 and 20 used elsewhere in this class. For example, the first ID
		// is 21 (codes 21 to 28) and the next is 36.
		int next = sp.getInt("com.galnolio.scheduler.ScheduleUniqueID", 21);
		
		// The counter only grows and restarts at 21 only after clearUniqueId removes the key.
		sp.edit().putInt("com.galnolio.scheduler.ScheduleUniqueID", (next + 15)).apply();
		return next;
	}
	
	/**
	 * Check how many schedule entries were selected on the list view
	 *
	 * @param listView	The list view in which where the selected schedules should be counted
	 * @return			The number of selected schedules
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int getCheckedCount(ListView listView) {
		// getCheckedItemCount exists only from Honeycomb, so older versions count the checked IDs
		// instead. A null list counts as 0.
		if(listView != null)
			return Utils.isPreHoneycomb()?
					listView.getCheckedItemIds().length : listView.getCheckedItemCount();
		else
			return 0;
	}

    /**
     * This generates a PendingIntent that will start a schedule.
     *
     * @param context			The context of the caller
     * @param schedule			The schedule associated with the operation
     * @param isRepeated		Whether the schedule a repeated one or not
     * @param flag				The flag to use when generating the PendingIntent,
     *          				e.g. FLAG_NO_CREATE
     * @return					The generated PendingIntent
     */
	public static PendingIntent createStartPendingIntent(Context context, ScheduleInstance schedule,
			boolean isRepeated, int flag) {
		Intent intent = new Intent(context, ScheduleStartService.class);

		intent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
		// PendingIntent matching ignores extras, so the request code alone tells one-off and
		// repeated start intents of the same schedule apart. Offsets here must stay in step with
		// the offsets in the other create methods.
		int requestCode = schedule.getId() + 0;
		
		// Repeated schedules use their own request code
		if(isRepeated) {
			intent.putExtra("com.galnolio.scheduler.IsRepeatedSchedule", true);
			requestCode = schedule.getId() + 4;
		}
		
		// With FLAG_NO_CREATE this returns null when no matching PendingIntent exists.
		return PendingIntent.getService(context, requestCode, intent, flag);
	}
	
	/**
	 * Records the ID of a schedule and toggles the OnChangeTrigger value.
	 * If the OnChangeTrigger was set to 1, it will be set to 0 and vice versa.
	 *
	 * @param context		The context of the caller
	 * @param scheduleId	The ID of the schedule to record
	 */
	public static void saveScheduleId(Context context, int scheduleId) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.galnolio.scheduler.Preferences.ScheduleOnOffState", Context.MODE_PRIVATE);

		int onChangeTrigger = sp.getInt("com.galnolio.scheduler.OnChangeTrigger", 1);
		// The stored value always flips, so the preference changes on every call, even when the
		// same schedule ID is saved twice. With no stored value, the first call writes 0.
		onChangeTrigger = onChangeTrigger != 1 ? 1 : 0;

		sp.edit().putInt("com.galnolio.scheduler.ScheduleID", scheduleId)
			.putInt("com.galnolio.scheduler.OnChangeTrigger", onChangeTrigger).apply();
	}

    /**
     * Starts a repeating service that runs daily, starting at the next midnight, if any
     * schedule is an active repeating one, and schedules the alarms of all schedules.
     * Otherwise the repeating service is cancelled.
     *
     * @param context			The context of the caller
     * @param scheduleManager	The AlarmManager used to set repeating alarms
     * @param schedules			The list of schedules to examine
     */
	public static void updateRepeatingService(Context context, AlarmManager scheduleManager,
			ArrayList<ScheduleInstance> schedules) {
		boolean hasContinuous = false;
		PendingIntent repeatedIntent;
		Intent intent;

		for(ScheduleInstance instance : schedules)
			if(instance.isActiveRepeating()) {
				hasContinuous = true;
				break;
			}
		
		intent = new Intent(context, ScheduleRepeatService.class);
		intent.putExtra("com.galnolio.scheduler.IsRepeatingService", true);
		
		// We cancel the alarm only if there is no more continuous schedule
		if(hasContinuous) {
			// Request code 20 and an intent to the same service must match cancelRepeatingService,
			// or the cancel lookup will not find this PendingIntent. FLAG_UPDATE_CURRENT replaces
			// the extras of an existing one.
			repeatedIntent = PendingIntent.getService(context,
					20, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The first run is at the next midnight and then once per day. setRepeating replaces
			// any earlier alarm for the same PendingIntent.
			scheduleManager.setRepeating(AlarmManager.RTC_WAKEUP,
					Utils.getTomorrowMidnight().getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					repeatedIntent);

			Utils.logDebug("Repeating Service started and it will Repeat Daily");

			// Alarms are scheduled and the list is saved only when some schedule repeats.
			// Otherwise this method only cancels the daily service.
			for(ScheduleInstance schedule : schedules)
				schedule.scheduleAlarms(context, scheduleManager, false);

			StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedules);
		} else
			cancelRepeatingService(context, intent, scheduleManager);
	}
	
	/**
	 * Cancels the repeating service, if exist.
	 *
	 * @param context 		The context of the caller
	 * @param intent		The intent that was used to start the repeating service
	 * @param scheduleManager	The AlarmManager whose alarm is to be cancelled
	 */
	public static void cancelRepeatingService(Context context, Intent intent,
			AlarmManager scheduleManager) {
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
		// cancelled twice.
		PendingIntent repeatedIntent = PendingIntent.getService(context,
				20, intent, PendingIntent.FLAG_NO_CREATE);

		if(repeatedIntent != null) {
			scheduleManager.cancel(repeatedIntent);
            // Cancelling the PendingIntent as well as the alarm makes later FLAG_NO_CREATE lookups
            // return null.
            repeatedIntent.cancel();
			Utils.logDebug("Repeating Service Canceled");
		}
	}


    /**
     * Cancels the PendingIntent of a schedule whose notification resides in the notification
     * drawer
     *
     * @param context			The context of the caller
     * @param schedule			The schedule associated with the inquiry
     * @param isRepeated		Whether the schedule a repeated one or not
     */
	public static void cancelNotification(Context context, ScheduleInstance schedule, boolean isRepeated) {
		PendingIntent pendingIntent = createNotifyPendingIntent(context, schedule, isRepeated,
				PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null) {
            pendingIntent.cancel();
        }
	}

    /**
     * Cancels the PendingIntent and the alarm (if previously scheduled) of a schedule
     * that was scheduled but has not yet started.
     *
     * @param context		The context of the caller
     * @param schedule	    The schedule to cancel its start time
     * @param isRepeated	Whether the schedule a repeated one or not
     * @param cancelAlarm	Whether the pending alarm/intent should be canceled
     */
	public static void cancelStartAlarm(Context context, ScheduleInstance schedule,
			boolean isRepeated, boolean cancelAlarm) {
		PendingIntent startIntent;

		startIntent = createStartPendingIntent(context, schedule, isRepeated,
				PendingIntent.FLAG_NO_CREATE);
		if(startIntent != null) {
			if(cancelAlarm) {
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				am.cancel(startIntent);
				Utils.logDebug(schedule.getId() + " " + schedule.getTitle()
						+ " Schedule"+ Utils.repeatLabel(isRepeated) + "Start Time Canceled");
			}
			// This runs even when cancelAlarm is false, so later lookups treat the start as not
			// scheduled even if an alarm was left set.
			startIntent.cancel();
		}
	}

    /**
     * Completely clears all scheduled items in the list.
     *
     * @param context			The context of the caller
     * @param fragment			The fragment that contains the list of schedules
     */
	public static void clearAllSchedules(Context context, ScheduleListFragment fragment) {
		boolean hadActiveSchedule;
		ArrayList<ScheduleInstance> schedules;

		schedules = fragment.getAdapter().getSchedules();

		// This is evaluated before the loop and the clear, because afterwards the list is empty
		// and nothing would be found.
		hadActiveSchedule = hasEnabledSchedule(context, schedules);
		for(ScheduleInstance schedule : schedules) {
			schedule.cancelAlarms(context, false);
			schedule.cancelAlarms(context, true);
		}

        schedules.clear();
        resetListChoices(fragment);
        fragment.getAdapter().notifyDataSetChanged();

		if(hadActiveSchedule) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// This receives the now empty list.
			Utils.applyUserRingerMode(context, audioManager, schedules);
		}
	}
	
	/**
	 * Reloads all schedules and gives them new IDs. If the schedules are disabled,
	 * only the schedules saved in the disabled list get new IDs.
	 * 
	 * @param context			The context of the caller
	 * @param schedules			The schedules from which the alarms has to be reloaded,
	 *                          or null to read them from storage
	 */
    @SuppressWarnings("unchecked")
	public static void reloadSchedules(Context context, ArrayList schedules) {
		ArrayList<ScheduleInstance> reloadedSchedules;
		boolean hadActiveSchedule;
		AlarmManager am;
        SharedPreferences sp;
        boolean areSchedulesEnabled;

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        areSchedulesEnabled = sp.getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true);

        // IDs restart at 21 so that the reassigned IDs below form a fresh sequence.
        clearUniqueId(context);

        if(areSchedulesEnabled) {
            if(schedules == null)
                schedules = (ArrayList)StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
            if(schedules != null) {
                reloadedSchedules = (ArrayList<ScheduleInstance>)schedules;

                // This is read before the reschedule loop, so it reflects the alarms pending
                // before the schedules were touched.
                hadActiveSchedule = hasEnabledSchedule(context, reloadedSchedules);
                // Both one-off and repeated alarms are handled. This happens while the schedules
                // still carry their old IDs, before new ones are assigned below.
                for(ScheduleInstance schedule : reloadedSchedules) {
                    schedule.cancelAlarms(context, false);
                    schedule.cancelAlarms(context, true);
                }
                // A schedule was active, apply the user's ringer mode
                if(hadActiveSchedule) {
                    final AudioManager audioManager = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);

                    Utils.applyUserRingerMode(context, audioManager, reloadedSchedules);
                }

                am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                for(ScheduleInstance schedule : reloadedSchedules) {
                    // Each schedule receives a new ID before its alarms are rescheduled, so the
                    // rescheduled alarms use request codes derived from the new ID.
                    schedule.setId(nextUniqueId(context));
                    if(schedule.wasModifiedToday(context))
                        schedule.rescheduleAlarms(context, am, reloadedSchedules, false);					}

                Utils.updatePhoneStateReceiver(context, reloadedSchedules);
                // Save the schedules with their new IDs
                StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", reloadedSchedules);
            }
        } else {
            // In the disabled state, any schedules passed in are ignored. Only the disabled file
            // is read, renumbered and written back, and no alarms are set.
            schedules = (ArrayList)StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled");
            if(schedules != null) {
                reloadedSchedules = (ArrayList<ScheduleInstance>)schedules;
                for(ScheduleInstance schedule : reloadedSchedules)
                    schedule.setId(nextUniqueId(context));
                StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled", reloadedSchedules);
            }
        }
	}

	/**
	 * Check whether at least one of the schedules in the list has an active alarm
	 * scheduled in the system.
	 *
	 * @param context			The context of the caller
	 * @param schedules			The list of schedules to check
	 * @return					true if there is any active schedule
	 */
	public static boolean hasEnabledSchedule(Context context, ArrayList<ScheduleInstance> schedules) {
		// A null list gives false.
		if(schedules != null) {
			for(ScheduleInstance instance : schedules) {
				if(instance.hasAnyPendingAlarm(context))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Enable or disable the schedules that were set by the user.
	 * 
	 * @param context			The context of the caller
	 * @param newState			The new state of the on/off value
	 * @param fragment			The fragment that contains list of schedules to toggle
	 */
	@SuppressWarnings("unchecked")
	public static void toggleSchedules(Context context, boolean newState, ScheduleListFragment fragment) {
		ScheduleAdapter adapter = fragment.getAdapter();

		// The user opted ON, let's get all previously enabled
		// schedules and add them to the list
		if(newState) {
			ArrayList<ScheduleInstance> schedules;

			schedules = (ArrayList<ScheduleInstance>)StorageUtils.readObject(context,
					"com.galnolio.scheduler.Files.SchedulesListDisabled");
			if(schedules != null) {
				// Move the schedules from the disabled list to the active list,
				// saving the active list before the disabled one is deleted
				StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", schedules);
				adapter.setSchedules(schedules);
                adapter.notifyDataSetChanged();

				context.deleteFile("com.galnolio.scheduler.Files.SchedulesListDisabled");
				// A list recreated from saved state has no entry animation, whose end re-arms.
				if (adapter.getListView().getLayoutAnimation() == null) {
					adapter.getListView().setLayoutAnimation(new LayoutAnimationController(
							AnimationUtils.loadAnimation(context, R.anim.bump_in_to_start)));
				}
                adapter.getListView().setLayoutAnimationListener(
                        new ScheduleAnimationListener(adapter, context));
				adapter.getListView().startLayoutAnimation();
			}
			Utils.logDebug("Schedules are enabled");
		} else {
			ArrayList<ScheduleInstance> schedules = adapter.getSchedules();

			// An empty list saves nothing, so no disabled file is written.
			if(!schedules.isEmpty()) {
				// The Handler binds to the current thread's looper, so the saver runs on a later
				// pass of that loop, not inside this call.
				Handler handler = new Handler();

				handler.post(new SchedulesSaver(context, schedules, fragment));
			}
			Utils.logDebug("Schedules are disabled");
		}
	}

	/**
	 * Checks whether the list is in selection with nothing selected: no schedule may be
	 * selected and the fragment has to be in action mode.
	 *
	 * @param fragment	The fragment that contains the list of schedules on UI
	 */
	public static boolean hasEmptySelection(ScheduleListFragment fragment) {
		if(fragment != null) {
			ListView listView = fragment.getListView();

			// Both conditions are required: nothing selected and the fragment in action mode. A
			// null fragment gives false.
			if(getCheckedCount(listView) < 1 && fragment.isInActionMode())
				return true;
		}

		return false;
	}

    /**
     * Checks whether any schedule is currently selected in the list or the fragment
     * is in action mode.
     *
     * @param fragment	The fragment that contains the schedules
     */
	public static boolean hasSelectionOrActionMode(ScheduleListFragment fragment) {
		if(fragment != null) {
            ListView listView = fragment.getListView();

            // Either condition is enough. A null fragment gives false.
            if(getCheckedCount(listView) > 0 || fragment.isInActionMode())
                return true;
		}

		return false;
	}

	/**
	 * Generates the PendingIntent that ends a schedule.
     *
	 * @param context		The context of the caller
	 * @param schedule	 	The schedule object to build its intent
	 * @param isRepeated	Whether the schedule is a repeated one or not
	 * @param flag			The flag to use when generating the PendingIntent,
	 *          			e.g. FLAG_NO_CREATE
	 * @return				The built pending intent
	 */
	public static PendingIntent createEndPendingIntent(Context context, ScheduleInstance schedule,
			boolean isRepeated, int flag) {
		int requestCode;
		Intent intent;

		intent = new Intent(context, ScheduleEndService.class);
        intent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
		requestCode = schedule.getId() + 1;

		if(isRepeated) {
			intent.putExtra("com.galnolio.scheduler.IsRepeatedSchedule", true);
			requestCode = schedule.getId() + 5;
		}
		
		return PendingIntent.getService(context, requestCode, intent, flag);
	}

	/**
	 * Retrieve the active schedule that replies to callers and has the earliest
	 * end time.
	 *
	 * @param context	The context of the caller
	 * @param schedules	The schedules to search for next schedule in
	 * @return 			ScheduleInstance of the next schedule or null if not found
	 */
	public static ScheduleInstance getNextSchedule(Context context, ArrayList<ScheduleInstance> schedules) {
		ScheduleInstance result = null;

		if(schedules != null) {
			ArrayList<ScheduleInstance> candidates = new ArrayList<ScheduleInstance>();

			for(ScheduleInstance schedule : schedules) {
				if(schedule.hasAnyPendingAlarm(context) && schedule.isReplyToCaller()) {
					candidates.add(schedule);
				}
			}

			// The first candidate seeds the search. It stays null when no schedule is pending and
			// replies to callers.
			if(!candidates.isEmpty()) {
                result = candidates.get(0);
				// The strict comparison keeps the earlier entry on equal end times, so ties go to
				// list order.
				for(ScheduleInstance schedule : candidates) {
					if(schedule.getCurrentEndTime(context).getTimeInMillis()
							< result.getCurrentEndTime(context).getTimeInMillis()) {
						result = schedule;
					}
				}
			}
		}

		return result;
	}

    /**
     * Removes the saved schedule ID from the preferences.
     *
     * @param context 	The context of the caller
     */
	public static void clearUniqueId(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		sp.edit().remove("com.galnolio.scheduler.ScheduleUniqueID").apply();
	}
	
	/**
	 * Cancels the PendingIntent that cancels a schedule at the end service.
	 *
	 * @param context		The context of the caller
	 * @param schedule		The schedule to cancel its end service
	 * @param isRepeated	Whether the schedule a repeated one or not
	 */
	public static void cancelEndService(Context context, ScheduleInstance schedule,
			boolean isRepeated) {
		PendingIntent endIntent;

		endIntent = createCancelPendingIntent(context, schedule, isRepeated,
				PendingIntent.FLAG_NO_CREATE);

		if(endIntent != null) {
            endIntent.cancel();
        }
	}

    /**
     * Cancels the PendingIntent and the alarm (if previously scheduled) of a schedule
     * that was scheduled but has not yet ended.
     *
     * @param context		The context of the caller
     * @param schedule	    The schedule to cancel its end time
     * @param isRepeated	Whether the schedule a repeated one or not
     * @param cancelAlarm	Whether the pending alarm/intent should be canceled
     */
	public static void cancelEndAlarm(Context context, ScheduleInstance schedule,
			boolean isRepeated, boolean cancelAlarm) {
		PendingIntent endIntent;

		endIntent = createEndPendingIntent(context, schedule, isRepeated,
				PendingIntent.FLAG_NO_CREATE);
		if(endIntent != null) {
			if(cancelAlarm) {
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				am.cancel(endIntent);
				Utils.logDebug(schedule.getId() + " " + schedule.getTitle()
						+ " Schedule" + Utils.repeatLabel(isRepeated) + "End Time Canceled");
			}
			// This runs even when cancelAlarm is false, so later lookups treat the end as not
			// scheduled.
			endIntent.cancel();
		}
	}

    /**
     * Resets the selected items in the list of a fragment
     *
     * @param fragment	The fragment whose list is to be reset
     * @return			true if the list was reset
     */
	public static boolean resetListChoices(ScheduleListFragment fragment) {
		// This only acts before Honeycomb and returns false otherwise, including for a null
		// fragment.
		if(Utils.isPreHoneycomb() && fragment != null) {
			fragment.getListView().clearChoices();
			fragment.getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
			if(fragment.isSwipeEnabled())
				Utils.showView(fragment.getContext(), fragment.getAddButton());

			fragment.getAdapter().notifyDataSetChanged();
			fragment.setInActionMode(false);
			return true;
		} else return false;
	}

    /**
     * Generates a PendingIntent to request the end service to cancel a schedule.
     *
     * @param context		The context of the caller
     * @param schedule	 	The schedule object to cancel
     * @param isRepeated	Whether schedule a repeated one or not
     * @param flag			The flag to use when generating the PendingIntent,
     *          			e.g. FLAG_NO_CREATE
     * @return				The built pending intent
     */
	public static PendingIntent createCancelPendingIntent(Context context, ScheduleInstance schedule,
			boolean isRepeated, int flag) {
		int requestCode;
		Intent intent = new Intent(context, ScheduleEndService.class);

        intent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
		intent.putExtra("com.galnolio.scheduler.CanCancelSchedule", true);
		// Both this intent and the end intent target ScheduleEndService. Because extras are
		// ignored when matching, only the different offsets (2/6 versus 1/5) keep them separate.
		requestCode = schedule.getId() + 2;
		
		if(isRepeated) {
            intent.putExtra("com.galnolio.scheduler.IsRepeatedSchedule", true);
			requestCode = schedule.getId() + 6;
		}
		
		return PendingIntent.getService(context, requestCode, intent, flag);
	}
	
	/**
	 * Creates the intent that opens the main activity
     *
	 * @param context		The parent context
	 * @return				The generate intent
	 */
	public static Intent createMainIntent(Context context) {
		Intent result = new Intent(context, MainActivity.class);

		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return result;
	}

	/**
	 * Cancels the PendingIntent that clears the notification of a schedule.
	 *
	 * @param context		The context of the caller
	 * @param schedule		The schedule to cancel its clear notify service
	 * @param isRepeated	Whether the schedule a repeated one or not
	 */
	public static void cancelClearNotifyService(Context context, ScheduleInstance schedule,
			boolean isRepeated) {
		PendingIntent clearIntent;

		clearIntent = createClearNotifyPendingIntent(context, schedule, isRepeated,
				PendingIntent.FLAG_NO_CREATE);
		if(clearIntent != null)
            clearIntent.cancel();
	}

	/**
	 * Generates a PendingIntent which will open this app.
	 *
	 * @param context		The context of the caller
	 * @return				The generated PendingIntent
	 */
	public static PendingIntent createMainPendingIntent(Context context) {
		Intent intent = createMainIntent(context);
		// Fixed code 19 stays below the first schedule ID of 21, so it never matches a schedule's
		// request code.
		return PendingIntent.getActivity(context, 19, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

    /**
     * Generates a PendingIntent to request clearing a schedule from the notification drawer
     *
     * @param context			The context of the caller
     * @param schedule			The schedule entry to use when generating the notification
     * @param isRepeated		Whether the schedule a repeated one or not
     * @param flag				The flag to use when generating the PendingIntent,
     *          				e.g. FLAG_NO_CREATE
     * @return					The generated PendingIntent
     */
	public static PendingIntent createClearNotifyPendingIntent(Context context, ScheduleInstance schedule,
			boolean isRepeated, int flag) {
		int requestCode;
		Intent intent = new Intent(context, ScheduleEndService.class);

        intent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
		intent.putExtra("com.galnolio.scheduler.CanClearNotify", true);
		requestCode = schedule.getId() + 3;
		
		if(isRepeated) {
            intent.putExtra("com.galnolio.scheduler.IsRepeatedSchedule", true);
			requestCode = schedule.getId() + 7;
		}
		
		return PendingIntent.getService(context, requestCode, intent, flag);
	}

    /** Checks whether at least one of the schedules in the list has an active alarm scheduled
     * in the system and replies to callers.
     *
     * @param context			The context of the caller
     * @param schedules			The list of schedules to check
     * @return					true if there is any such schedule
     */
	public static boolean hasEnabledActiveSchedule(Context context, ArrayList<ScheduleInstance> schedules) {
		// A null list gives false. The schedule must both have a pending alarm and reply to
		// callers.
		if(schedules != null) {
			for(ScheduleInstance instance : schedules) {
				if(instance.hasAnyPendingAlarm(context) && instance.isReplyToCaller())
					return true;
			}
		}
		
		return false;
	}

    /**
     * This generates a PendingIntent that will notify the user about a schedule.
     *
     * @param context			The context of the caller
     * @param schedule			The schedule associated with the operation
     * @param isRepeated		Whether the schedule a repeated one or not
     * @param flag				The flag to use when generating the PendingIntent,
     *          				e.g. FLAG_NO_CREATE
     * @return					The generated PendingIntent
     */
	public static PendingIntent createNotifyPendingIntent(Context context, ScheduleInstance schedule,
			boolean isRepeated, int flag) {
		Intent intent = new Intent(context, NotificationDialog.class);
		int requestCode;

		// The fixed action is part of intent matching, as is the request code.
		intent.setAction("com.galnolio.scheduler.action.NOTIFY_SCHEDULE");
		intent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
		// Offsets 2 and 6 are the same as in createCancelPendingIntent. They do not collide
		// because this one is an activity PendingIntent and that one is a service PendingIntent.
		requestCode = schedule.getId() + 2;

		if(isRepeated) {
			intent.putExtra("com.galnolio.scheduler.IsRepeatedSchedule", true);
			requestCode = schedule.getId() + 6;
		}
		
		return PendingIntent.getActivity(context, requestCode, intent, flag);
	}

	/**
	 * Scans list of schedules and restores notifications for all active
	 * schedules.
	 *
	 * @param context		The context of the caller
	 */
	@SuppressWarnings("unchecked")
	public static void restoreSchedules(Context context) {
		ArrayList<ScheduleInstance> schedules;
		Object object;

		object = StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
		if(object != null) {
			schedules = (ArrayList<ScheduleInstance>)object;

			for(ScheduleInstance schedule : schedules) {
				// The repeated alarm is checked first. When both are active, only the repeated
				// notification is shown.
				if(schedule.isAlarmActive(context, true))
					schedule.showNotification(context, true);
				else if(schedule.isAlarmActive(context, false))
					schedule.showNotification(context, false);
			}
		}
	}

}
