/*
 * Applies the title dialog. It closes the dialog, stores the text as the title of the fragment's
 * InstantMute, redraws the title and reply row and saves while active.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class InstantTitleOkListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;
    final EditText titleBox;

    InstantTitleOkListener(InstantMuteFragment fragment, Dialog dialog, EditText titleBox) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.titleBox = titleBox;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

        String title = titleBox.getText().toString();
        fragment.instantMute.setTitle(title, fragment.context);
        fragment.updateTitle();
        // The reply row is redrawn too, since its text comes from the same InstantMute whose title
        // just changed.
        fragment.updateReplyState();
        fragment.persistState();
    }
}
