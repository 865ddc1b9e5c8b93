/*
 * Routes clicks on the backup and restore preferences by their key. A backup runs at once unless a
 * backup file already exists, in which case a confirmation dialog guards the overwrite. A restore
 * is always confirmed first. The dialog's OK and Cancel listeners then carry out or drop the
 * action.
 */
package com.galnolio.scheduler;

import android.content.Context;
import android.preference.Preference;

final class BackupRestorePreferenceClickListener implements Preference.OnPreferenceClickListener {

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Stays true for the two known keys. Any other key reaches the final else and returns
        // false, so the click is not reported as handled.
        boolean handled = true;

        Context context = preference.getContext();

        if (preference.getKey().equals("com.galnolio.scheduler.Settings.BackupSchedules")) {// Backup Schedules on External Storage

            // Looks for the backup file in the external storage folder that StorageUtils uses.
            // Without that file there is nothing to overwrite, so no dialog is shown.
            if (StorageUtils.existsOnExternal("schedules_backup")) {// Ask For Backup if Exists
                AlertDialogBuilder dialog = new AlertDialogBuilder(context, true);
                dialog.setMessage(R.string.pref_confirm_message_backup)
                        .setOkButton(R.string.label_dialog_btn_ok, new BackupConfirmListener(this, dialog, context, preference))
                        .setCancelButton(R.string.label_dialog_btn_cancel, new BackupCancelListener(this, dialog));
                dialog.show();
            } else
                SettingsActivity.backupSchedules(context, preference);// Backup Directly

        } else if (preference.getKey().equals("com.galnolio.scheduler.Settings.RestoreSchedules")) {// Restore Schedules Backup from External Storage
            AlertDialogBuilder dialog = new AlertDialogBuilder(context, true);
            dialog.setMessage(R.string.pref_confirm_message_restore)
                    .setOkButton(R.string.label_dialog_btn_ok, new RestoreConfirmListener(this, dialog, context))
                    .setCancelButton(R.string.label_dialog_btn_cancel, new RestoreCancelListener(this, dialog));
            dialog.show();
        } else handled = false;

        return handled;

    }

}
