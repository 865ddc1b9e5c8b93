/*
 * Applies the step-minutes dialog. It closes the dialog, parses the typed number into the
 * fragment's InstantMute as its jump minutes, redraws the minutes label and saves while active.
 */
package com.galnolio.scheduler;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class InstantMinutesOkListener implements View.OnClickListener
{
    final InstantMuteFragment fragment;
    final Dialog dialog;
    final EditText minutesBox;

    InstantMinutesOkListener(InstantMuteFragment fragment, Dialog dialog, EditText minutesBox) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.minutesBox = minutesBox;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        String minutes = minutesBox.getText().toString();
        // parseInt has no guard here. It relies on MinutesTextWatcher keeping this OK button
        // disabled unless the text parses to a value from 1 to 59.
        int mins = Integer.parseInt(minutes);
        fragment.instantMute.setJumpMinutes(mins);
        fragment.updateJumpMinutes();
        fragment.persistState();
    }
}
