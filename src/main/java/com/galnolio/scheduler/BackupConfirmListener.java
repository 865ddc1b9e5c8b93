/*
 * Handles the OK button of the dialog that asks before an existing backup is overwritten. It
 * closes the dialog and then writes the backup.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.preference.Preference;
import android.view.View;

class BackupConfirmListener implements View.OnClickListener {

    final BackupRestorePreferenceClickListener owner;
    final AlertDialogBuilder dialog;
    final Context context;
    final Preference preference;

    BackupConfirmListener(BackupRestorePreferenceClickListener owner, AlertDialogBuilder dialog, Context context, Preference preference) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so it is already closed when
        // SettingsActivity.backupSchedules runs with the clicked preference.
        dialog.dismiss();
        SettingsActivity.backupSchedules(context, preference);
    }

}
