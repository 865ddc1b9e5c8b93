/*
 * On any preference change, refreshes the summary at once and posts a LanguageChangeRunnable to
 * run after this callback returns. It then returns true so the new value is stored.
 */
package com.galnolio.scheduler;

import android.os.Handler;
import android.preference.Preference;

final class SettingsPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        SettingsActivity.updatePreferenceSummary(preference, value);

        Handler handler = new Handler();
        handler.post(new LanguageChangeRunnable(this, preference));

        return true;

    }

}
