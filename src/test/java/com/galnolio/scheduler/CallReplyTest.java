package com.galnolio.scheduler;

import static com.galnolio.scheduler.AlarmServicesTest.LIST;
import static com.galnolio.scheduler.AlarmServicesTest.schedule;
import static com.galnolio.scheduler.AlarmServicesTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallReplyTest {
    /** The phone's contacts as PhoneLookup serves them: a number and its starred flag. */
    public static class Contacts extends ContentProvider {
        static final String[][] PEOPLE = {{"5550001111", "0"}, {"5550002222", "1"}};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] person : PEOPLE)
                if (person[0].endsWith(uri.getLastPathSegment()))
                    cursor.addRow(new Object[]{Integer.parseInt(person[1])});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    ShadowSmsManager sms;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        sms = shadowOf(SmsManager.getDefault());
    }

    void call(String number, String... states) {
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ScheduleInstance replying(String title, int endOffset, String message) {
        ScheduleInstance s = schedule(app, title, -60, endOffset);
        s.setReplyToCaller(true, app);
        s.setMessageToReply(app, message);
        return s;
    }

    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    @Test
    public void missedCallGetsReplyFromScheduleEndingFirstElseInstantMute() throws Exception {
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(replying("Late", 120, "Back late"));
        list.add(replying("Soon", 30, "Back soon"));
        list.add(schedule(app, "Quiet", -60, 10));
        StorageUtils.writeObject(app, LIST, list);
        for (ScheduleInstance s : list)
            start(app, alarms, s, list);

        call("5551234567", RINGING, IDLE);
        assertEquals("5551234567", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Back soon", sms.getLastSentTextMessageParams().getText());

        sms.clearLastSentTextMessageParams();
        call("5551234567", RINGING, OFFHOOK, IDLE);
        call("5551234567", OFFHOOK, IDLE);
        call("12345678", RINGING, IDLE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.galnolio.scheduler.Settings.ReplyToCaller", true).apply();
        call("5551234567", RINGING, IDLE);
        assertNull(sms.getLastSentTextMessageParams());

        // The schedules are over; an instant mute that replies answers instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.galnolio.scheduler.Settings.ReplyToCaller", false).apply();
        for (ScheduleInstance s : list)
            s.reschedule(app, false);
        InstantMute instant = new InstantMute(app, AudioManager.RINGER_MODE_SILENT, TimeUnit.MINUTES.toMillis(30));
        instant.setReplyToCaller(app, true);
        instant.setMessageToReply(app, "In a meeting");
        instant.startTimer();
        instant.save(app);
        instant.activate(app, false);
        call("5551234567", RINGING, IDLE);
        assertEquals("In a meeting", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void enforcedRingerLetsContactsOrStarredCallersRing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.galnolio.scheduler.Settings.EnforceRinger", "1").apply();
        ArrayList<ScheduleInstance> list = new ArrayList<>();
        list.add(schedule(app, "Quiet", -60, 60));
        StorageUtils.writeObject(app, LIST, list);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        start(app, alarms, list.get(0), list);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        call("5550001111", RINGING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        call("5550001111", IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call("5559999999", RINGING);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call("5559999999", IDLE);

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.galnolio.scheduler.Settings.EnforceRinger", "2").apply();
        call("5550001111", RINGING);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        call("5550001111", IDLE);
        call("5550002222", RINGING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        call("5550002222", IDLE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNull(sms.getLastSentTextMessageParams());
    }
}
