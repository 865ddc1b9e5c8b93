/*
 * A general click handler that closes the given AlertDialogBuilder dialog with dismiss rather than
 * cancel.
 */
package com.galnolio.scheduler;

import android.view.View;

final class DismissOnClickListener implements View.OnClickListener {

    final AlertDialogBuilder dialog;

    DismissOnClickListener(AlertDialogBuilder dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
    
}
