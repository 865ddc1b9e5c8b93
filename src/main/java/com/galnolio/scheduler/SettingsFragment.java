/*
 * Preference UI for Honeycomb and later, built from the same preference XML and shared listeners
 * as SettingsActivityGB. It records a screen view and keeps the restore option enabled only while
 * an external backup exists.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utils.trackScreen(getActivity(), getString(R.string.title_track_settings));
        addPreferencesFromResource(R.xml.pref_settings);
        // One listener instance serves all three list preferences, and bindPreferenceListener also
        // fills each summary straight away.
        Preference.OnPreferenceChangeListener changeListener = SettingsActivity.createChangeListener();
        Preference.OnPreferenceClickListener clickListener = SettingsActivity.createClickListener();
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.Language"), changeListener);
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.RingerMode"), changeListener);
        SettingsActivity.bindPreferenceListener(findPreference("com.galnolio.scheduler.Settings.EnforceRinger"), changeListener);
        findPreference("com.galnolio.scheduler.Settings.BackupSchedules").setOnPreferenceClickListener(clickListener);
        findPreference("com.galnolio.scheduler.Settings.RestoreSchedules").setOnPreferenceClickListener(clickListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Preference restorePreference = findPreference("com.galnolio.scheduler.Settings.RestoreSchedules");
        // Checked on every resume, because the backup file can appear or disappear while the
        // screen is away.
        restorePreference.setEnabled(StorageUtils.existsOnExternal("schedules_backup"));
    }
}
