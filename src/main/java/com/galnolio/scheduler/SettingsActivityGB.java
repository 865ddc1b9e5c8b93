/*
 * Settings screen for devices older than Honeycomb, built on PreferenceActivity. It loads the same
 * preference XML and attaches the same listeners as SettingsFragment. It enables restore only when
 * a backup file exists, and on pause it refreshes schedules through SettingsActivity.
 */
package com.galnolio.scheduler;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivityGB extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Applied before setTitle and addPreferencesFromResource, so the title and preference
        // labels use the chosen language.
        Utils.applyConfiguration(this);
        setTitle(R.string.title_section_settings);

        Utils.trackScreen(this, getString(R.string.title_track_settings));
        addPreferencesFromResource(R.xml.pref_settings);
        Preference.OnPreferenceChangeListener changeListener = SettingsActivity.createChangeListener();
        Preference.OnPreferenceClickListener clickListener = SettingsActivity.createClickListener();
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.Language"), changeListener);
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.RingerMode"), changeListener);
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.EnforceRinger"), changeListener);
        findPreference("com.galnolio.scheduler.Settings.BackupSchedules").setOnPreferenceClickListener(clickListener);
        findPreference("com.galnolio.scheduler.Settings.RestoreSchedules").setOnPreferenceClickListener(clickListener);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SettingsActivity.refreshSchedules(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Preference restorePreference = findPreference("com.galnolio.scheduler.Settings.RestoreSchedules");
        // Restore is available only while the backup file exists on external storage. This is
        // checked again each time the screen returns.
        restorePreference.setEnabled(StorageUtils.existsOnExternal("schedules_backup"));
    }
}
