/*
 * Handles the OK button of the restore confirmation dialog. It closes the dialog first and then
 * calls SettingsActivity.restoreSchedules with the context captured when the dialog was built.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.view.View;

class RestoreConfirmListener implements View.OnClickListener {

    final BackupRestorePreferenceClickListener owner;
    final AlertDialogBuilder dialog;
    final Context context;

    RestoreConfirmListener(BackupRestorePreferenceClickListener owner, AlertDialogBuilder dialog, Context context) {
        this.owner = owner;
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        SettingsActivity.restoreSchedules(context);
    }
    
}
