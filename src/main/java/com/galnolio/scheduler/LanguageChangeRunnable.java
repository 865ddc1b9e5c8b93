/*
 * Posted after a preference change. When the changed preference is the language setting, it calls
 * SettingsActivity.clearAndExit with that preference's context. For any other key it does nothing.
 */
package com.galnolio.scheduler;

import android.preference.Preference;

class LanguageChangeRunnable implements Runnable {

    final SettingsPreferenceChangeListener listener;
    final Preference preference;

    LanguageChangeRunnable(SettingsPreferenceChangeListener listener, Preference preference) {
        this.listener = listener;
        this.preference = preference;
    }

    @Override
    public void run() {
        if (preference.getKey().equals("com.galnolio.scheduler.Settings.Language"))
            SettingsActivity.clearAndExit(preference.getContext());
    }

}
