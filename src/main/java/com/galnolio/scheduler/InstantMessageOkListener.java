/*
 * Applies the reply-message dialog. It closes the dialog, passes the typed text to the fragment's
 * shared InstantMute, redraws the reply row and then asks the fragment to save.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class InstantMessageOkListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;
    final EditText messageBox;

    InstantMessageOkListener(InstantMuteFragment fragment, Dialog dialog, EditText messageBox) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.messageBox = messageBox;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        String message = messageBox.getText().toString();
        fragment.instantMute.setMessageToReply(fragment.context, message);
        fragment.updateReplyState();
        // persistState writes only while instant mute is active. When inactive, the new message
        // reaches storage through the unconditional save in the fragment's onPause.
        fragment.persistState();
    }
}
