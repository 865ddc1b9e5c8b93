/*
 * A click handler that only cancels the given dialog. No text is read and the ScheduleAdapter is
 * left unchanged.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;

class TextCancelListener implements View.OnClickListener {

    final ScheduleAdapter adapter;
    final Dialog dialog;

    TextCancelListener(ScheduleAdapter adapter, Dialog dialog) {
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }

}
