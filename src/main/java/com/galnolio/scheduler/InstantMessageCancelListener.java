/*
 * Cancel button of the reply-message dialog: it only cancels the dialog, so the stored message is
 * left unchanged.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class InstantMessageCancelListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;

    InstantMessageCancelListener(InstantMuteFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
