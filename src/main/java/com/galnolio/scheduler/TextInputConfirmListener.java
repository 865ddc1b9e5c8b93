/*
 * Handles the OK button of a text-entry dialog. It stores the typed text as the instance's reply
 * message, refreshes the adapter's list, closes the dialog, and finally submits the instance to
 * the adapter.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class TextInputConfirmListener implements View.OnClickListener {

    final ScheduleAdapter adapter;
    final EditText input;
    final ScheduleInstance instance;
    final Dialog dialog;

    TextInputConfirmListener(ScheduleAdapter adapter, EditText input, ScheduleInstance instance, Dialog dialog) {
        this.adapter = adapter;
        this.input = input;
        this.instance = instance;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An empty field gives an empty string, which is passed on to setMessageToReply as it is.
        String message = input.getText().toString();
        instance.setMessageToReply(adapter.context, message);
        adapter.notifyDataSetChanged();
        dialog.dismiss();
        instance.submitTo(adapter);
    }
    
}
