/*
 * Handles the Cancel button of the backup confirmation dialog. It only cancels the dialog, so no
 * backup is written.
 */
package com.galnolio.scheduler;

import android.view.View;

class BackupCancelListener implements View.OnClickListener {

    final BackupRestorePreferenceClickListener owner;
    final AlertDialogBuilder dialog;

    BackupCancelListener(BackupRestorePreferenceClickListener owner, AlertDialogBuilder dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }

}
