/*
 * Checks PhoneStateReceiver by broadcasting phone-state sequences while schedules or an instant
 * mute are running, using AlarmJobsTest's helpers to build, store and start schedules. A stub
 * contacts provider answers phone lookups with a starred flag per number. A proxied ISms binder
 * lets SmsManager split long replies, which ShadowSmsManager records. Tests cover which running
 * source supplies the reply, which calls get one, how an enforced ringer lets allowed contacts
 * ring, and when the receiver component is enabled.
 */
package com.galnolio.scheduler;

import static com.galnolio.scheduler.AlarmJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** PhoneStateReceiver, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CallReplyTest {
    /** The phone's contacts as PhoneLookup serves them: a number and its starred flag. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is a number and its starred flag; 5550002222 is starred and 5550001111 is not.
         */
        static final String[][] PEOPLE = {{"5550001111", "0"}, {"5550002222", "1"}};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Matches numbers ending in the lookup URI's last segment and returns an empty cursor
            // for unknown ones. Each row holds only the flag, so the caller's projection must have
            // exactly one column, or MatrixCursor.addRow throws.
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

    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

    @Before
    public void setUp() {
        // Registered under the contacts authority so PhoneLookup queries from the code under test
        // reach this stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The phone's SMS service, which SmsManager asks for the subscription when it divides a reply.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new android.os.Binder()
                                : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }

    /** The last reply sent, its parts joined. */
    String lastReply() {
        // Parts are joined with no separator, so a correctly split reply equals the original
        // message.
        return TextUtils.join("", sms.getLastSentMultipartTextMessageParams().getParts());
    }

    void call(String number, String... states) {
        // States are sent one at a time with an idle after each, so the receiver sees the sequence
        // as a real call produces it. RINGING then IDLE is a missed call; OFFHOOK in between means
        // it was answered.
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    ScheduleInstance replying(String title, int endOffset, String message) {
        // Started an hour ago and replying to callers with the given message.
        ScheduleInstance s = schedule(title, -60, endOffset);
        s.setReplyToCaller(true, app);
        s.setMessageToReply(app, message);
        return s;
    }

    boolean receiverEnabled() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PhoneStateReceiver.class))
                == ENABLED;
    }

    InstantMute replyingInstantMute() {
        // A replying 30-minute silent instant mute, saved but not yet active; activate or
        // saveActiveState makes it count.
        InstantMute instant = new InstantMute(app, SILENT, TimeUnit.MINUTES.toMillis(30));
        instant.setReplyToCaller(app, true);
        instant.setMessageToReply(app, "In a meeting");
        instant.startTimer();
        instant.save(app);
        return instant;
    }

    @Test
    public void missedCallGetsReplyFromScheduleEndingFirstElseInstantMute() throws Exception {
        // Longer than one SMS: it goes in parts.
        String soon = TextUtils.join(" ", java.util.Collections.nCopies(20, "Back soon, sorry."));
        // Soon ends 30 minutes from now, before Late at 120, so its message is sent; Quiet does
        // not reply. Twenty 17-character phrases plus 19 spaces make 359 characters, which goes
        // out in three parts.
        ArrayList<ScheduleInstance> list = store(replying("Late", 120, "Back late"),
                replying("Soon", 30, soon), schedule("Quiet", -60, 10));
        for (ScheduleInstance s : list)
            start(s, list);
        assertTrue(receiverEnabled());

        call("5551234567", RINGING, IDLE);
        assertEquals("5551234567", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(3, sms.getLastSentMultipartTextMessageParams().getParts().size());
        assertEquals(soon, lastReply());
        // Clearing makes the later assertNull prove nothing went out. Answered and outgoing calls
        // get no reply, and neither does a missed call once Settings.ReplyToCaller is true.
        sms.clearLastSentMultipartTextMessageParams();
        call("5551234567", RINGING, OFFHOOK, IDLE); // answered
        call("5551234567", OFFHOOK, IDLE);          // outgoing
        prefs.edit().putBoolean(PKG + "Settings.ReplyToCaller", true).apply();
        call("5551234567", RINGING, IDLE);
        assertNull(sms.getLastSentMultipartTextMessageParams());

        // The schedules are over; an instant mute that replies answers instead.
        prefs.edit().putBoolean(PKG + "Settings.ReplyToCaller", false).apply();
        // Cancelling the alarms leaves no schedule counted as running, so the replying instant
        // mute answers.
        for (ScheduleInstance s : list)
            s.cancelAlarms(app, false);
        replyingInstantMute().activate(app, false);
        assertTrue(receiverEnabled());
        call("5551234567", RINGING, IDLE);
        assertEquals("In a meeting", lastReply());
    }

    @Test
    public void enforcedRingerLetsAContactRingAndIdleBringsTheScheduledRingerBack() throws Exception {
        // With EnforceRinger "1" the contact 5550001111 may ring: RINGING raises the ringer to
        // NORMAL and IDLE puts the schedule's SILENT back. The schedule doesn't reply, so no SMS
        // is sent.
        prefs.edit().putString(PKG + "Settings.EnforceRinger", "1").apply();
        ArrayList<ScheduleInstance> list = store(schedule("Quiet", -60, 60));
        start(list.get(0), list);
        assertTrue(receiverEnabled());
        assertEquals(SILENT, audio.getRingerMode());
        call("5550001111", RINGING);
        assertEquals(NORMAL, audio.getRingerMode());
        call("5550001111", IDLE);
        assertEquals(SILENT, audio.getRingerMode());
        assertNull(sms.getLastSentMultipartTextMessageParams());
    }

    @Test
    public void nextScheduleIsTheRunningReplyingOneThatEndsFirst() throws Exception {
        ScheduleInstance late = replying("Late", 90, "late"), tie1 = replying("Tie1", 30, "1");
        ScheduleInstance tie2 = replying("Tie2", 30, "2"), quiet = schedule("Quiet", -60, 10);
        ScheduleInstance notYet = schedule("NotYet", 5, 15);
        notYet.setReplyToCaller(true, app);
        ArrayList<ScheduleInstance> list = store(late, quiet, notYet);
        // Nothing has started yet, so there is no next schedule. Quiet runs without replying and
        // notYet is only armed, so late is chosen once started.
        assertNull(ScheduleUtils.getNextSchedule(app, list));
        start(late, list);
        start(quiet, list);
        notYet.rescheduleAlarms(app, alarms, list, false);
        assertSame(late, ScheduleUtils.getNextSchedule(app, list));

        list = store(late, tie1, tie2);
        start(tie1, list);
        start(tie2, list);
        // Tie1 and tie2 end at the same minute, so list order decides. Moving tie1 to the end
        // makes tie2 the answer.
        assertSame(tie1, ScheduleUtils.getNextSchedule(app, list));
        list.remove(tie1);
        list.add(tie1);
        assertSame(tie2, ScheduleUtils.getNextSchedule(app, list));
    }

    @Test
    public void validNumbersAndAllowedCallerOptions() {
        // Nine digits pass and eight fail; a leading + is accepted, while dashes and null are
        // rejected.
        assertTrue(Utils.isValidNumber("123456789"));
        assertTrue(Utils.isValidNumber("+4915112345678"));
        assertFalse(Utils.isValidNumber("12345678"));
        assertFalse(Utils.isValidNumber("555-123-4567"));
        assertFalse(Utils.isValidNumber(null));

        // With no EnforceRinger setting, even the starred contact is not allowed. "1" allows any
        // contact but not unknown numbers, and "2" allows only starred ones.
        assertFalse(Utils.isAllowedCaller(app, "5550002222"));
        prefs.edit().putString(PKG + "Settings.EnforceRinger", "1").apply();
        assertTrue(Utils.isAllowedCaller(app, "5550001111"));
        assertFalse(Utils.isAllowedCaller(app, "5559999999"));
        prefs.edit().putString(PKG + "Settings.EnforceRinger", "2").apply();
        assertFalse(Utils.isAllowedCaller(app, "5550001111"));
        assertTrue(Utils.isAllowedCaller(app, "5550002222"));
    }

    @Test
    public void receiverFollowsRepliesEnforcedRingerAndTheReplySetting() throws Exception {
        ScheduleInstance quiet = schedule("Quiet", -60, 60), replying = replying("Replying", 60, "busy");
        ArrayList<ScheduleInstance> list = store(quiet, replying);
        ArrayList<ScheduleInstance> quietOnly = new ArrayList<>(list.subList(0, 1));
        // A running schedule that doesn't reply leaves the receiver disabled, and a replying one
        // enables it. Settings.ReplyToCaller true disables it even then. EnforceRinger "1" enables
        // it for a non-replying list, and a null list disables it.
        start(quiet, list);
        assertFalse(receiverEnabled());
        start(replying, list);
        assertTrue(receiverEnabled());
        prefs.edit().putBoolean(PKG + "Settings.ReplyToCaller", true).apply();
        Utils.updatePhoneStateReceiver(app, list);
        assertFalse(receiverEnabled());
        prefs.edit().putString(PKG + "Settings.EnforceRinger", "1").apply();
        Utils.updatePhoneStateReceiver(app, quietOnly);
        assertTrue(receiverEnabled());
        Utils.updatePhoneStateReceiver(app, null);
        assertFalse(receiverEnabled());

        prefs.edit().putString(PKG + "Settings.EnforceRinger", "0")
                .putBoolean(PKG + "Settings.ReplyToCaller", false).apply();
        // A replying instant mute enables the receiver only after it is marked active.
        replyingInstantMute();
        Utils.updatePhoneStateReceiver(app, quietOnly);
        assertFalse(receiverEnabled()); // not active yet
        InstantMute.saveActiveState(app, true);
        Utils.updatePhoneStateReceiver(app, quietOnly);
        assertTrue(receiverEnabled());
    }
}
