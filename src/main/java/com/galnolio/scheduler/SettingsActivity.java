/*
 * Holds the settings screen and the static helpers shared with SettingsActivityGB and
 * SettingsFragment. Backup copies whichever schedule file is live (active or disabled, per
 * AreSchedulesEnabled) to external storage. Restore reads that copy back, gives each schedule a
 * new id, and writes it either as the active list with alarms rescheduled or as the disabled list.
 * It then ends the app. Preference listeners keep list summaries current, and on pause
 * refreshSchedules reapplies the ringer mode and receiver state from the saved list.
 */
package com.galnolio.scheduler;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity
{
    public static void restoreSchedules(Context context)
    {
        // Stays false when no backup can be read or the final write fails, and that leads to the
        // error toast.
        boolean success = false;
        ArrayList<ScheduleInstance> externalSchedules = (ArrayList<ScheduleInstance>) StorageUtils.readExternalObject(context, "schedules_backup");
        if(externalSchedules != null)
        {
            boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true);
            // Resetting the id counter before the nextUniqueId calls means each restored schedule
            // gets a fresh id instead of the id stored in the backup.
            ScheduleUtils.clearUniqueId(context);
            if (isEnabled)
            {
                ArrayList<ScheduleInstance> localSchedules = (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
                boolean hasEnabledSchedules = ScheduleUtils.hasEnabledSchedule(context, localSchedules);
                if (localSchedules != null)
                {
                    for (ScheduleInstance instance : localSchedules)
                    {
                        // Both alarm kinds of every schedule in the list being replaced are
                        // cancelled, so none of the old alarms can fire after the restore.
                        instance.cancelAlarms(context, false);
                        instance.cancelAlarms(context, true);
                    }
                }
                if (hasEnabledSchedules)
                {
                    Utils.applyUserRingerMode(context, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), localSchedules);
                }

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                for (ScheduleInstance instance : externalSchedules)
                {
                    instance.setId(ScheduleUtils.nextUniqueId(context));
                    // Alarms are set again only for schedules that report a change today, which
                    // matches the rule ScheduleRefreshRunnable uses.
                    if (instance.wasModifiedToday(context))
                    {
                        instance.rescheduleAlarms(context, alarmManager, externalSchedules, false);
                    }
                }
                Utils.updatePhoneStateReceiver(context, externalSchedules);
                success = StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesList", externalSchedules);
            } else
            {
                // With schedules turned off, ids are still reassigned, but no alarms are set. The
                // list goes to the disabled file, where backupSchedules will look for it.
                for (ScheduleInstance instance : externalSchedules)
                {
                    instance.setId(ScheduleUtils.nextUniqueId(context));
                }
                success = StorageUtils.writeObject(context, "com.galnolio.scheduler.Files.SchedulesListDisabled", externalSchedules);
            }
        }

        if(success)
        {
            // Utils.exitApp ends the process after a successful restore.
            Utils.exitApp(context);
        }else
        {
            Toast.makeText(context, R.string.pref_error_message_restore, Toast.LENGTH_LONG).show();
        }
    }

    public static void backupSchedules(Context context, Preference preference)
    {
        boolean success = false;
        boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.galnolio.scheduler.AreSchedulesEnabled", true);
        // Picks the file that matches the current enabled flag, so the backup holds the list in
        // use. The flag defaults to true, which selects the active file.
        Object schedules = StorageUtils.readObject(context, !isEnabled ? "com.galnolio.scheduler.Files.SchedulesListDisabled" : "com.galnolio.scheduler.Files.SchedulesList");
        if(schedules != null)
        {
            success = StorageUtils.writeExternalObject(context, "schedules_backup", schedules);
        }

        if(success)
        {
            // The success message has the backup's external path appended, so the user can see
            // where the file was written.
            String dialogMessage = context.getString(R.string.pref_done_message_backup) + StorageUtils.getExternalFilePath("schedules_backup");
            final AlertDialogBuilder messageDialog = new AlertDialogBuilder(context, true);
            messageDialog.setMessageText(dialogMessage)
                         .setOkButton(R.string.label_dialog_btn_ok, new DismissOnClickListener(messageDialog))
                        ;
            messageDialog.show();

            // A backup may exist now, so the restore preference is re-evaluated at once instead of
            // waiting for onResume.
            Preference restorePreference = preference.getPreferenceManager().findPreference("com.galnolio.scheduler.Settings.RestoreSchedules");
            restorePreference.setEnabled(StorageUtils.existsOnExternal("schedules_backup"));
        } else
        {
            Toast.makeText(context, R.string.pref_error_message_backup, Toast.LENGTH_LONG).show();
        }
    }

    public static void bindPreferenceListener(Preference preference, Preference.OnPreferenceChangeListener listener)
    {
        preference.setOnPreferenceChangeListener(listener);
        // Setting a change listener does not call it, so the summary is filled here from the
        // stored value. The default is "0", except for the language key, which uses "default", the
        // same fallback Utils.getLanguage uses.
        String defaultValue = "0";
        if (preference.getKey().equals("com.galnolio.scheduler.Settings.Language"))
        {
            defaultValue = "default";
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        Object value = preferences.getString(preference.getKey(), defaultValue);
        updatePreferenceSummary(preference, value);
    }

    public static Preference.OnPreferenceChangeListener createChangeListener()
    {
        return new SettingsPreferenceChangeListener();
    }

    public static Preference.OnPreferenceClickListener createClickListener()
    {
        return new BackupRestorePreferenceClickListener();
    }

    public static void updatePreferenceSummary(Preference preference, Object object)
    {
        // Only ListPreference summaries change. Other preference types pass through unchanged, and
        // the value must be a String for the cast to succeed.
        String value = (String) object;
        Context context = preference.getContext();
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(value);
            // Value 0 shows the first entry, or for RingerMode and EnforceRinger a description
            // string. Any other index shows its own entry. For example, index 2 on RingerMode
            // gives getEntries()[2].
            CharSequence summary = listPreference.getEntries()[0];
            if (preference.getKey().equals("com.galnolio.scheduler.Settings.RingerMode"))
            {
                summary = context.getString(R.string.pref_desc_ringer_mode);
            } else if (preference.getKey().equals("com.galnolio.scheduler.Settings.EnforceRinger"))
            {
                summary = context.getString(R.string.pref_desc_enforce_ringer);
            }
            if (index != 0)
            {
                summary = listPreference.getEntries()[index];
            }
            preference.setSummary(summary);
            Utils.logDebug("Preference value changed to " + value + " : " + summary);
        }
    }

    public static void refreshSchedules(Context context)
    {
        // Reads the saved active list and reapplies the scheduled ringer mode and phone-state
        // receiver, so changes made on this screen take effect when it is left.
        ArrayList<ScheduleInstance> schedules = (ArrayList<ScheduleInstance>) StorageUtils.readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
        Utils.applyScheduledRingerMode(context, (AudioManager) context.getSystemService(Context.AUDIO_SERVICE), schedules);
        Utils.updatePhoneStateReceiver(context, schedules);
    }

    public static void clearAndExit(Context context)
    {
        Utils.applyConfiguration(context);
        InstantMute.refresh(context);
        ScheduleUtils.restoreSchedules(context);
        Utils.exitApp(context);
    }

    public static void openSettings(Context context)
    {
        // PreferenceFragment needs Honeycomb or later, so older devices get the
        // PreferenceActivity-based SettingsActivityGB.
        context.startActivity(Utils.isPreHoneycomb() ? new Intent(context, SettingsActivityGB.class) : new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The locale is applied before setTitle and setContentView so the title and layout strings
        // resolve in the chosen language.
        Utils.applyConfiguration(this);
        setTitle(R.string.title_section_settings);
        setContentView(R.layout.activity_settings);
        setupActionBar();
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isExecuted = false;
        // The action bar's up arrow behaves like the back button and reports the item as handled.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            isExecuted = true;
        } else
        {
            isExecuted = super.onOptionsItemSelected(item);
        }
        return isExecuted;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        refreshSchedules(this);
    }
}
