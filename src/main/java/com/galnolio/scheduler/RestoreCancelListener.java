/*
 * Handles the Cancel button of the restore confirmation dialog. It only cancels the dialog, so
 * SettingsActivity.restoreSchedules is not called.
 */
package com.galnolio.scheduler;

import android.view.View;

class RestoreCancelListener implements View.OnClickListener {

    final BackupRestorePreferenceClickListener owner;
    final AlertDialogBuilder dialog;

    RestoreCancelListener(BackupRestorePreferenceClickListener owner, AlertDialogBuilder dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
    
}
