/*
 * Plays a looping ringtone on the alarm stream when a schedule ends and keeps a foreground
 * notification from which the alarm can be snoozed or dismissed. Each start intent carries a
 * ScheduleInstance and one of three actions. PLAY_ALARM starts the sound, the notification and a
 * timer. DISMISS_ALARM stops the service. SNOOZE_ALARM sets a wake-up alarm that starts PLAY_ALARM
 * again ten minutes later, then stops the service. Stopping goes through onDestroy, which stops
 * the player and cancels the timer, so the sound ends when the service does.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

//Purpose - Alarm Services to play schedule end tone and notification which supports snooze and dismiss
public class ScheduleEndAlarmService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Holds a single player; a new PLAY_ALARM releases the previous one before creating another.
     */
    MediaPlayer mediaPlayer = null;
    Context context = null;
    /**
     * An EndAlarmTimer started for each PLAY_ALARM, cancelled when a new alarm starts or the
     * service is destroyed.
     */
    CountDownTimer alarmTimer = null;
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }
    //Purpose - on Service destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if(alarmTimer!= null){
            alarmTimer.cancel();
        }
    }
    //Purpose - on Media Player is prepared - to play the music
    @Override
    public void onPrepared(MediaPlayer player) {
        // Playback starts only once prepareAsync has finished, so preparing does not block the
        // main thread.
        player.start();
    }
    //Purpose - Schedule the Alarm to play again after the given minutes and stop the service
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void scheduleAlarm(Intent startIntent, ScheduleInstance schedule, long minutesToLater){
        // Uses the context field, so it must be called after onStartCommand has set it.
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        startIntent.setAction("com.galnolio.scheduler.action.PLAY_ALARM");
        // The request code is the schedule id plus 8, giving one code per schedule, and
        // FLAG_ONE_SHOT lets the pending intent be used only once.
        PendingIntent alarmIntent = PendingIntent.getService(context,schedule.getId() + 8,startIntent, PendingIntent.FLAG_ONE_SHOT);
        // Example: 10 minutes adds 600000 ms to the current wall-clock time, which RTC_WAKEUP
        // expects.
        long alarmTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutesToLater);
        // From KitKat on, set may be deferred by the system, so setExact is used there to keep the
        // time.
        if(Utils.isPreKitKat())alarmManager.set(AlarmManager.RTC_WAKEUP,alarmTime,alarmIntent);
        else alarmManager.setExact(AlarmManager.RTC_WAKEUP,alarmTime,alarmIntent);
        // Stopping ends the current ringing through onDestroy; the pending alarm starts the
        // service again later.
        stopSelf();
    }
    //Purpose - on Service Started
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        Utils.applyConfiguration(context);
        // A sticky restart after the system killed the service passes no intent.
        ScheduleInstance schedule = intent != null ? (ScheduleInstance)intent.getExtras().get("com.galnolio.scheduler.ScheduleInstance") : null;
        if(schedule!= null) {
            // A fresh intent for this service that carries only the schedule; it is reused for
            // each later action.
            Intent startIntent = new Intent(context, ScheduleEndAlarmService.class);
            startIntent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
            //Purpose - Play Alarm
            if(intent.getAction().equals("com.galnolio.scheduler.action.PLAY_ALARM")) {
                // An alarm that is still ringing gives way to the new one.
                if (mediaPlayer != null) mediaPlayer.release();
                if (alarmTimer != null) alarmTimer.cancel();
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    // Plays the default ringtone on the alarm stream, looping until the service is
                    // destroyed or another alarm replaces it.
                    mediaPlayer.setDataSource(this, Settings.System.DEFAULT_RINGTONE_URI);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.prepareAsync();
                } catch (Exception ex) {
                    Utils.logError("Error\n", ex);
                }
                // Tapping the notification opens the action dialog before JellyBean and the main
                // screen from JellyBean on.
                PendingIntent contentIntent;
                //On Pre JellyBean
                if (Utils.isPreJellyBean()) {
                    Intent notificationIntent = new Intent(context, NotificationDialog.class);
                    notificationIntent.setAction("com.galnolio.scheduler.action.NOTIFY_ALARM");
                    notificationIntent.putExtra("com.galnolio.scheduler.ScheduleInstance", schedule);
                    // The request code is the schedule id plus 9. Because this is an activity
                    // pending intent, it stays distinct from the dismiss service intent that uses
                    // the same code.
                    contentIntent = PendingIntent.getActivity(context, schedule.getId() + 9, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    contentIntent = ScheduleUtils.createMainPendingIntent(context);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setContentTitle(context.getString(R.string.title_notify_end_alarm, schedule.getTitle()))
                        .setContentText(context.getString(R.string.title_notify_end_alarm, schedule.getTitle()))
                        .setTicker(context.getString(R.string.title_notify_end_alarm, schedule.getTitle()))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_notify_alarm)
                        .setDefaults(Notification.DEFAULT_VIBRATE);

                //On Supported API - adding dismiss and snooze actions
                if (!Utils.isPreJellyBean()) {
                    // Each action gets its own copy of startIntent, so setting the dismiss action
                    // afterwards does not change the snooze intent.
                    startIntent.setAction("com.galnolio.scheduler.action.SNOOZE_ALARM");
                    // Snooze shares the id plus 8 code with the PLAY_ALARM pending intent from
                    // scheduleAlarm; their different actions make them separate pending intents.
                    PendingIntent snoozeIntent = PendingIntent.getService(context, schedule.getId() + 8, new Intent(startIntent), PendingIntent.FLAG_ONE_SHOT);
                    startIntent.setAction("com.galnolio.scheduler.action.DISMISS_ALARM");
                    PendingIntent dismissIntent = PendingIntent.getService(context, schedule.getId() + 9, new Intent(startIntent), PendingIntent.FLAG_ONE_SHOT);
                    notificationBuilder.addAction(R.drawable.ic_notify_snooze, context.getString(R.string.label_notify_snooze), snoozeIntent)
                            .addAction(R.drawable.abc_ic_clear_mtrl_alpha, context.getString(R.string.label_notify_dismiss), dismissIntent);
                }
                // The schedule id is used as the notification id.
                startForeground(schedule.getId(), notificationBuilder.build());
                // Two minutes with a 30 second tick. At this point startIntent carries
                // DISMISS_ALARM from JellyBean on and has no action before it.
                alarmTimer = new EndAlarmTimer(this, TimeUnit.MINUTES.toMillis(2), TimeUnit.SECONDS.toMillis(30), startIntent, schedule);
                alarmTimer.start();
            }
            else if(intent.getAction().equals("com.galnolio.scheduler.action.DISMISS_ALARM")){
                // onDestroy then stops the sound and cancels the timer.
                stopSelf();
            }
            else if(intent.getAction().equals("com.galnolio.scheduler.action.SNOOZE_ALARM")){
                // Ten minutes gives the snooze delay; scheduleAlarm then stops this service.
                scheduleAlarm(startIntent,schedule,10);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
