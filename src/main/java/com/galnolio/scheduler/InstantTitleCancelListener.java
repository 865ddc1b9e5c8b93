/*
 * Cancel button of the title dialog: it only cancels the dialog, so the InstantMute's title stays
 * as it was.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class InstantTitleCancelListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;

    InstantTitleCancelListener(InstantMuteFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
