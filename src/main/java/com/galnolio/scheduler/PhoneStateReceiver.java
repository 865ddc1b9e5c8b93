/*
 * Tracks one phone call across separate broadcasts. Whether it rang, whether it went off hook and
 * the caller's number are kept in a private preferences file, because these values must outlast a
 * single onReceive call. When a call rings, an allowed caller is let through by switching to the
 * normal ringer. When the call returns to idle, the scheduled ringer mode is reapplied and the
 * call is classified from the two flags. A missed call may get a reply text, and the stored state
 * is then cleared for the next call.
 */
package com.galnolio.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

//Purpose - To Handle the Phone state changes - incoming missed, received calls
public class PhoneStateReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.applyConfiguration(context);
        SharedPreferences callStateSp = context.getSharedPreferences("com.galnolio.scheduler.Preferences.CallState",Context.MODE_PRIVATE);
        SharedPreferences.Editor callSpEditor = callStateSp.edit();
        boolean callWasRinging = callStateSp.getBoolean("com.galnolio.scheduler.CallStateRinging",false);
        boolean callWasReceived = callStateSp.getBoolean("com.galnolio.scheduler.CallStateReceived",false);
        // Number stored when the call rang; it is empty for a call that never rang, such as an
        // outgoing one.
        String callerNumber = callStateSp.getString("com.galnolio.scheduler.CallerNumber","");
        String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        //Received Call Rings but not answered
        if(newState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            callerNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // apply writes to disk in the background, but later reads through these preferences
            // see the new values at once.
            callSpEditor.putBoolean("com.galnolio.scheduler.CallStateRinging",true)
                        .putString("com.galnolio.scheduler.CallerNumber",callerNumber).apply();
            Utils.logDebug("Call State - New Incoming Call from "+callerNumber);
            callWasRinging = true;
            // Switches to the normal ringer so an allowed caller is heard; the idle branch later
            // reapplies the scheduled mode.
            if(Utils.isAllowedCaller(context,callerNumber)){
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
        //Received Call or Dialed Call is in Off Hook
        if(newState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            callSpEditor.putBoolean("com.galnolio.scheduler.CallStateReceived",true).apply();
            Utils.logDebug("Call State - New Call is Dialed or Received");
            callWasReceived = true;
        }
        if(newState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // The stored object is cast unchecked to the list of active schedules.
            ArrayList<ScheduleInstance> activeSchedules = (ArrayList<ScheduleInstance>) StorageUtils
                    .readObject(context, "com.galnolio.scheduler.Files.SchedulesList");
            InstantMute instantMute = InstantMute.find(context);
            // Runs on every transition to idle, which also undoes the normal ringer set for an
            // allowed caller.
            Utils.applyScheduledRingerMode(context, audioManager, activeSchedules);
            // The flags give four cases. Ringing without going off hook is a missed call, off hook
            // without ringing is an outgoing call, both is an answered incoming call, and neither
            // is a plain idle event.
            if (callWasRinging && !callWasReceived) {
                Utils.logDebug("Call State - New Missed Call from "+callerNumber);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                if(!settings.getBoolean("com.galnolio.scheduler.Settings.ReplyToCaller",false)){
                    // A reply from the next schedule found takes precedence. The instant mute
                    // replies only when no schedule is returned and its own reply setting is on.
                    ScheduleInstance nextSchedule = ScheduleUtils.getNextSchedule(context, activeSchedules);
                    if(nextSchedule != null){
                        nextSchedule.sendReplySms(context,callerNumber);
                    }
                    else if(instantMute != null && InstantMute.isReplyToCallerEnabled(context)){
                        instantMute.sendReplySms(context,callerNumber);
                    }
                }
            }
            else if (!callWasRinging && callWasReceived) {
                Utils.logDebug("Call State - Dialed Call is Ended");
            }
            else if (callWasRinging) {
                Utils.logDebug("Call State - Received Call is Ended");
            }
            else{
                Utils.logDebug("Call State - Idle");
            }
            // Clearing every key resets both flags and the number, so the next call starts fresh.
            callSpEditor.clear().apply();
        }
    }
}
