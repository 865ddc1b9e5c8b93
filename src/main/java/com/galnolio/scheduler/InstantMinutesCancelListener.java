/*
 * Cancel button of the step-minutes dialog: it only cancels the dialog, so the jump minutes stay
 * as they were.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class InstantMinutesCancelListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;

    InstantMinutesCancelListener(InstantMuteFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
