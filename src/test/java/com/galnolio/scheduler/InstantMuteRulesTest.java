/*
 * Checks InstantMute's rules directly, with no screens: how a duration is shortened, the range
 * kept for the jump minutes, how the remaining time is formatted, and how the reply message is
 * chosen. Each case builds a silent-mode mute of a given number of minutes with minutes().
 * shortenDuration returns whether it changed anything. formatRemainingTime(context, true) measures
 * the time left on a started timer, while false formats the stored duration.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Instant jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class InstantMuteRulesTest {
    /**
     * One minute in milliseconds, the unit InstantMute durations use.
     */
    private static final long MINUTE = 60000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private InstantMute minutes(long minutes) {
        return new InstantMute(context, AudioManager.RINGER_MODE_SILENT, minutes * MINUTE);
    }

    @Test
    public void shortenDurationRefusesNothingLeftAndTakesTheStepBelowTheJump() {
        // 30 less 15 leaves 15, which is not below the jump, so the step is taken as is.
        InstantMute mute = minutes(30);
        assertTrue(mute.shortenDuration(context, 15 * MINUTE));
        assertEquals(15 * MINUTE, mute.getDuration());
        // 15 less 15 would leave nothing: refused, and the duration is unchanged.
        assertFalse(mute.shortenDuration(context, 15 * MINUTE));
        assertEquals(15 * MINUTE, mute.getDuration());

        mute = minutes(20); // 5 would remain, less than the 15-minute jump
        // Rather than refusing, the duration lands on the step itself: 20 becomes 15.
        assertTrue(mute.shortenDuration(context, 15 * MINUTE));
        assertEquals(15 * MINUTE, mute.getDuration());

        mute = minutes(70); // an hour step is compared with the jump minutes too
        // 70 less 60 leaves 10, below the 15-minute jump, so the result is the 60-minute step, as
        // with 20 above.
        assertTrue(mute.shortenDuration(context, 60 * MINUTE));
        assertEquals(60 * MINUTE, mute.getDuration());
        mute = minutes(80);
        // 80 less 60 leaves 20, not below the jump, so the full hour is taken.
        assertTrue(mute.shortenDuration(context, 60 * MINUTE));
        assertEquals(20 * MINUTE, mute.getDuration());
        // 45 is not longer than a 60-minute step, so nothing changes and false is returned.
        assertFalse(minutes(45).shortenDuration(context, 60 * MINUTE));
    }

    @Test
    public void setJumpMinutesKeepsOneToFiftyNineElseFifteen() {
        InstantMute mute = minutes(15);
        // Pairs of input and expected jump: 1 and 59 are kept, while 0, 60 and negatives fall back
        // to 15.
        int[][] cases = {{1, 1}, {59, 59}, {0, 15}, {60, 15}, {-3, 15}};
        for (int[] c : cases) {
            mute.setJumpMinutes(c[0]);
            assertEquals("jump " + c[0], c[1], mute.getJumpMinutes());
        }
    }

    @Test
    public void formatRemainingTimeJoinsHoursAndMinutes() throws Exception {
        // 80 minutes splits into 1 hour and 20 minutes; units of 1 use the singular form.
        assertEquals("1 hour and 20 minutes", minutes(80).formatRemainingTime(context, false));
        assertEquals("2 hours", minutes(120).formatRemainingTime(context, false));
        assertEquals("1 minute", minutes(1).formatRemainingTime(context, false));
        // A zero duration formats as an empty string, which the Instant screen shows as a blank
        // hour or minute part.
        assertEquals("", minutes(0).formatRemainingTime(context, false));
        assertEquals("15 minutes", minutes(15).formatRemainingTime(context, true)); // never started

        // The timer starts at 120 minutes; changing the stored duration to 15 afterwards does not
        // move the running timer's end.
        InstantMute running = minutes(120);
        running.startTimer();
        running.setDuration(context, 15 * MINUTE);
        Thread.sleep(2); // some time has passed since the start
        assertEquals("1 hour and 59 minutes", running.formatRemainingTime(context, true));
        // With false, the stored 15 minutes is formatted, not the time left on the timer.
        assertEquals("15 minutes", running.formatRemainingTime(context, false));
    }

    @Test
    public void defaultMessageNamesTitleAndTimeAndFollowsChanges() {
        InstantMute mute = minutes(15);
        mute.setReplyToCaller(context, true); // first enable stores the default
        assertEquals("I am in a meeting until 15 minutes. I will call you back.",
                mute.getMessageToReply(context, false));
        // The default message follows later changes to the title and to the duration.
        mute.setTitle("class", context);
        mute.extendDuration(context, 60 * MINUTE);
        assertEquals("I am in class until 1 hour and 15 minutes. I will call you back.",
                mute.getMessageToReply(context, false));

        // A custom message is kept as the title changes, and saving an empty one brings back the
        // default with the current title.
        mute.setMessageToReply(context, "Busy");
        mute.setTitle("lab", context);
        assertEquals("Busy", mute.getMessageToReply(context, false));
        mute.setMessageToReply(context, "");
        assertEquals("I am in lab until 1 hour and 15 minutes. I will call you back.",
                mute.getMessageToReply(context, false));
    }

    @Test
    public void replyToCallerIsEnabledOnlyWhileActive() {
        InstantMute mute = minutes(15);
        // The static check reads stored state: it is true only while both reply-to-caller is on
        // and the saved active state is true.
        mute.setReplyToCaller(context, true);
        assertFalse(InstantMute.isReplyToCallerEnabled(context));
        InstantMute.saveActiveState(context, true);
        assertTrue(InstantMute.isReplyToCallerEnabled(context));
        mute.setReplyToCaller(context, false);
        assertFalse(InstantMute.isReplyToCallerEnabled(context));
    }
}
