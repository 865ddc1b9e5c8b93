/*
 * Screen for instant mute: it shows the title, remaining duration, silent and vibrate buttons,
 * step size and reply-to-caller settings of one InstantMute and lets the user change them.
 * onAttach stores the host activity as context. onCreate uses it to watch the instant-active
 * preference file. onCreateView binds the views and sends every click to this fragment. onResume
 * loads a fresh InstantMute and redraws all views from it. Edits go into the shared instantMute
 * field, either directly or through the dialog listener classes that read it, and are saved by
 * persistState while active and by onPause in all cases.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

public class InstantMuteFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private TextView hourText;
    private TextView minuteText;
    private ImageButton silentButton;
    private ImageButton vibrateButton;
    private CheckBox replyCheckBox;
    private TextView replyMessageText;
    private TextView titleText;
    private TextView jumpMinutesText;

    private SharedPreferences prefs;
    private AdView adView;
    /**
     * Assigned in onAttach, which must run before onCreate because that method opens the
     * preferences through it. The dialog listeners also read it.
     */
    Context context;
    /**
     * Null until the first onResume and replaced by InstantMute.load on every resume. onClick,
     * onPause and the dialog listeners all work on the object held here.
     */
    InstantMute instantMute;

    final void updateTitle() {
        titleText.setText(instantMute.getTitle());
    }

    private void updateDuration()
    {
        // Index 0 holds whole hours and index 1 holds leftover minutes. A part equal to zero is
        // shown as an empty string, so 2 h 0 min shows only the hours text and a blank minutes
        // field.
        int[] durationArray = Utils.millisToHoursMinutes(instantMute.getDuration());
        int hr = durationArray[0];
        int min = durationArray[1];
        String hrText = (hr == 0) ? "" : context.getResources().getQuantityString(R.plurals.text_hours, hr, hr);
        String minText = (min == 0) ? "" : context.getResources().getQuantityString(R.plurals.text_minutes, min, min);

        hourText.setText(hrText);
        minuteText.setText(minText);
    }

    private void updateModeButtons()
    {
        // Each button's tag holds the ringer mode a press on it requests. RINGER_MODE_NORMAL marks
        // the button of the active mode, and onClick treats it as "end". For example, while silent
        // is active, silent is tagged NORMAL and vibrate is tagged VIBRATE, so pressing vibrate
        // switches modes.
        if (InstantMute.isActive(context))
        {
            if (instantMute.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            {
                silentButton.setImageResource(R.drawable.ic_silent_mode_on);
                silentButton.setTag(AudioManager.RINGER_MODE_NORMAL);
                vibrateButton.setImageResource(R.drawable.ic_vibrate_mode_off);
                vibrateButton.setTag(AudioManager.RINGER_MODE_VIBRATE);
            }
            else
            {
                silentButton.setImageResource(R.drawable.ic_silent_mode_off);
                silentButton.setTag(AudioManager.RINGER_MODE_SILENT);
                vibrateButton.setImageResource(R.drawable.ic_vibrate_mode_on);
                vibrateButton.setTag(AudioManager.RINGER_MODE_NORMAL);
            }
        }
        else
        {
            // Inactive: both icons are off and each button is tagged with its own mode, so either
            // press starts a mute.
            silentButton.setImageResource(R.drawable.ic_silent_mode_off);
            silentButton.setTag(AudioManager.RINGER_MODE_SILENT);
            vibrateButton.setImageResource(R.drawable.ic_vibrate_mode_off);
            vibrateButton.setTag(AudioManager.RINGER_MODE_VIBRATE);
        }
    }

    final void updateJumpMinutes() {
        jumpMinutesText.setText(Utils.formatNumber(context, instantMute.getJumpMinutes()));
    }

    final void updateReplyState()
    {
        // setChecked from code also fires onCheckedChanged. The isPressed check there keeps this
        // redraw from being taken as a user edit.
        replyCheckBox.setChecked(instantMute.isReplyToCaller());
        replyCheckBox.setText(R.string.label_reply_to_caller);
        if (instantMute.isReplyToCaller())
        {
            replyMessageText.setVisibility(View.VISIBLE);
        }
        else
        {
            replyMessageText.setVisibility(View.GONE);
        }
        // The message text is set even when the row is hidden, so it is already current when the
        // checkbox turns it on.
        replyMessageText.setText(instantMute.getMessageToReply(context, false));
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static InstantMuteFragment newInstance(int sectionNumber) {
        InstantMuteFragment fragment = new InstantMuteFragment();
        Bundle args = new Bundle();
        // onAttach reads this key back to set the activity's section title. Both sides must use
        // the same string.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public InstantMuteFragment() {
    }

    /**
     * Saves only while instant mute is active. The inactive state is saved unconditionally in onPause().
     */
    public void persistState()
    {
        if(InstantMute.isActive(context))
            instantMute.save(context);
    }

    public void showTitleDialog()
    {
        // The OK and Cancel listeners get this fragment and the dialog. On OK, the title is stored
        // through instantMute and the views are redrawn.
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
        dialog.setContentView(R.layout.dialog_schedule_title);
        final EditText titleBox = (EditText) dialog.findViewById(R.id.sTitleBox);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        titleBox.setHint(R.string.hint_instant_title);

        okButton.setOnClickListener(new InstantTitleOkListener(this, dialog, titleBox));
        cancelButton.setOnClickListener(new InstantTitleCancelListener(this, dialog));

        titleBox.setText(instantMute.getTitle());
        dialog.show();
    }

    public void showMessageDialog()
    {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
        dialog.setContentView(R.layout.dialog_schedule_message);
        final EditText messageBox = (EditText) dialog.findViewById(R.id.messageBox);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new InstantMessageOkListener(this, dialog, messageBox));
        cancelButton.setOnClickListener(new InstantMessageCancelListener(this, dialog));

        messageBox.setText(instantMute.getMessageToReply(context, false));
        dialog.show();
    }

    public void showMinutesDialog()
    {
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog_Text);
        // The title layout is reused here. Its sTitleBox serves as a number-only minutes field.
        dialog.setContentView(R.layout.dialog_schedule_title);
        final EditText timeBox = (EditText) dialog.findViewById(R.id.sTitleBox);
        Button okButton = (Button) dialog.findViewById(R.id.okButton);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        NumberFormat nf = NumberFormat.getNumberInstance(Utils.getLocale(context));
        // The hint shows the same 1 to 59 range that MinutesTextWatcher accepts, formatted for the
        // app's locale.
        timeBox.setHint(nf.format(1) + " - " + nf.format(59));
        timeBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The watcher is attached before setText below, so the pre-filled value passes through it
        // and sets the OK button's starting state. For example, a current value of 15 leaves OK
        // enabled.
        timeBox.addTextChangedListener(new MinutesTextWatcher(this, okButton));

        okButton.setOnClickListener(new InstantMinutesOkListener(this, dialog, timeBox));
        cancelButton.setOnClickListener(new InstantMinutesCancelListener(this, dialog));

        timeBox.setText(nf.format(instantMute.getJumpMinutes()));
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Utils.logDebug("on Create View");

        // Every button, text view and the checkbox bound below report to this fragment, which
        // tells them apart by view id in onClick and onCheckedChanged.
        View rootView = inflater.inflate(R.layout.fragment_instant, container, false);

        Button incHourButton = (Button) rootView.findViewById(R.id.appwidget_hr_inc);
        Button decHourButton = (Button) rootView.findViewById(R.id.appwidget_hr_dec);
        Button incMinuteButton = (Button) rootView.findViewById(R.id.appwidget_min_inc);
        Button decMinuteButton = (Button) rootView.findViewById(R.id.appwidget_min_dec);

        hourText = (TextView) rootView.findViewById(R.id.appwidget_hr_text);
        minuteText = (TextView) rootView.findViewById(R.id.appwidget_min_text);
        silentButton = (ImageButton) rootView.findViewById(R.id.appwidget_silent);
        vibrateButton = (ImageButton) rootView.findViewById(R.id.appwidget_vibrate);
        replyCheckBox = (CheckBox) rootView.findViewById(R.id.isReplyToCaller);
        replyMessageText = (TextView) rootView.findViewById(R.id.messageToReply);
        titleText = (TextView) rootView.findViewById(R.id.instantTitle);
        jumpMinutesText = (TextView) rootView.findViewById(R.id.jumpMinutes);

        // Attach Listeners
        incHourButton.setOnClickListener(this);
        decHourButton.setOnClickListener(this);
        incMinuteButton.setOnClickListener(this);
        decMinuteButton.setOnClickListener(this);
        silentButton.setOnClickListener(this);
        vibrateButton.setOnClickListener(this);
        replyMessageText.setOnClickListener(this);
        replyCheckBox.setOnCheckedChangeListener(this);
        titleText.setOnClickListener(this);
        jumpMinutesText.setOnClickListener(this);

        // Load Ad Banner
        adView = (AdView) rootView.findViewById(R.id.adViewInstant);
        // adView is kept in a field because onResume, onPause and onDestroy pass the lifecycle on
        // to it.
        Utils.loadBannerAd(context, adView);


        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Set before anything else, because onCreate opens the preferences and onCreateView loads
        // the ad through this field.
        context = activity;
        Utils.applyConfiguration(context);
        ((MainActivity) activity).setSectionTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.logDebug("on Create");

        // The file whose IsInstantActive key onSharedPreferenceChanged watches. Mode buttons are
        // redrawn whenever that flag changes, including changes written outside this fragment.
        prefs = context.getSharedPreferences("com.galnolio.scheduler.Preferences.InstantActiveState", Context.MODE_PRIVATE);
        // The matching unregister is in onDestroy(), next to adView.destroy().
        prefs.registerOnSharedPreferenceChangeListener(this);

        Utils.trackScreen(getActivity(), getString(R.string.title_track_instant));
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.logDebug("on Resume");

        // adView comes from onCreateView, which runs before onResume.
        adView.resume();

        // Loaded before the update calls below, because each of them reads from instantMute.
        instantMute = InstantMute.load(context);

        updateTitle();
        updateDuration();
        updateModeButtons();
        updateJumpMinutes();
        updateReplyState();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Utils.logDebug("on Pause");

        adView.pause();

        // Update Widgets
        InstantMuteWidget.updateAll(context, instantMute);

        // Unlike persistState, this saves whether or not instant mute is active. The widgets are
        // refreshed from the same object just before.
        instantMute.save(context);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change made by the user's touch is handled. Calls to setChecked from
        // updateReplyState are skipped here.
        if (buttonView.isPressed())
        {
            switch (buttonView.getId())
            {
                case R.id.isReplyToCaller:
                    instantMute.setReplyToCaller(context, isChecked);
                    break;
            }
            updateReplyState();
            instantMute.restart(context, false);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.instantTitle:
                showTitleDialog();
                break;

            case R.id.jumpMinutes:
                showMinutesDialog();
                break;

            case R.id.messageToReply:
                showMessageDialog();
                break;

            case R.id.appwidget_silent:
            case R.id.appwidget_vibrate:
                // The tag is the Integer set by updateModeButtons, unboxed here. It is the mode
                // this press asks for.
                int mode = (int) v.getTag();
                if(mode == AudioManager.RINGER_MODE_NORMAL) //the button of the mode that is currently on
                {
                    // The active mode's button acts as an off switch.
                    instantMute.end(context, true);
                }
                else
                {
                    // The mode is set before startTimer and activate, so activation runs with the
                    // newly chosen mode.
                    instantMute.setRingerMode(context, mode);
                    instantMute.startTimer();
                    instantMute.activate(context, true);
                }
                // The buttons are redrawn from the new state before saving.
                updateModeButtons();
                persistState();
                break;

            case R.id.appwidget_hr_dec:
                // The step is getJumpHours hours in milliseconds. For example, 1 gives 3,600,000
                // ms.
                long decreaseHourInMilli = TimeUnit.HOURS.toMillis(instantMute.getJumpHours());
                // The restart, redraw and save steps run only when shortenDuration returns true.
                // On false, nothing on screen changes.
                if(instantMute.shortenDuration(context, decreaseHourInMilli))
                {
                    instantMute.restart(context, true);
                    updateDuration();
                    updateReplyState();
                    persistState();
                }
                break;

            case R.id.appwidget_hr_inc:
                long increaseHourInMilli = TimeUnit.HOURS.toMillis(instantMute.getJumpHours());
                // Extension is not checked, so the restart, redraw and save steps always follow.
                instantMute.extendDuration(context, increaseHourInMilli);
                instantMute.restart(context, true);
                updateDuration();
                updateReplyState();
                persistState();
                break;

            case R.id.appwidget_min_dec:
                // The step is the jump minutes in milliseconds. For example, 15 gives 900,000 ms.
                long decreaseMinuteInMilli = TimeUnit.MINUTES.toMillis(instantMute.getJumpMinutes());
                if(instantMute.shortenDuration(context, decreaseMinuteInMilli))
                {
                    instantMute.restart(context, true);
                    updateDuration();
                    updateReplyState();
                    persistState();
                }
                break;

            case R.id.appwidget_min_inc:
                long increaseMinuteInMilli = TimeUnit.MINUTES.toMillis(instantMute.getJumpMinutes());
                instantMute.extendDuration(context, increaseMinuteInMilli);
                instantMute.restart(context, true);
                updateDuration();
                updateReplyState();
                persistState();
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the active flag matters here. Other keys in the file are ignored.
        if(key.equals("com.galnolio.scheduler.IsInstantActive"))
        {
            updateModeButtons();
            Utils.logDebug("Instant Active State Changed");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Utils.logDebug("on Destroy");

        adView.destroy();
        // This undoes the registration made in onCreate, so the preferences no longer call back
        // into a destroyed fragment.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

}
