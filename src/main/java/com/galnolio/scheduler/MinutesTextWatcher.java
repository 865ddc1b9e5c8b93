/*
 * Watches the minutes field in the step dialog and enables its OK button only when the text parses
 * to a whole number from 1 to 59. This keeps InstantMinutesOkListener's unguarded parse on a valid
 * number.
 */
package com.galnolio.scheduler;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

class MinutesTextWatcher implements TextWatcher {
    final InstantMuteFragment fragment;
    final Button okButton;

    MinutesTextWatcher(InstantMuteFragment fragment, Button okButton) {
        this.fragment = fragment;
        this.okButton = okButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        int mins = 0;
        try
        {
            mins = Integer.parseInt(s.toString());
        } catch (Exception e)
        {
            //not a number: mins stays 0 and the button is disabled
        }
        // An empty or non-numeric text makes parseInt throw, so mins stays 0 and OK is disabled.
        // "0" and "60" are also disabled, while "59" is enabled.
        if (mins > 0 && mins < 60) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
    }
}
