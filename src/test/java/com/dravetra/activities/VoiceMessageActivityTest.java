/*
 * Tests the voice message screen for message 2007, whose audio comes as two recordings played back
 * to back. The Player shadow adds chaining through setNextMediaPlayer and records the headers of
 * the latest setDataSource, which the newer screen's test also reads. openRecording registers
 * durations of 3 s and 5 s for the two URLs before building the screen, so the shadow players can
 * prepare them. play advances the looper clock and then waits for the timer thread's tick, which
 * is how progress and remaining time are stepped.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.network.MessageClient;
import com.dravetra.util.UserPrefs;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = VoiceMessageActivityTest.Player.class)
public class VoiceMessageActivityTest extends AppTestCase {

    /**
     * Robolectric's media player, plus what the platform does and it leaves out: a player set with
     * setNextMediaPlayer starts when this one completes. It also keeps the headers last given.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        /**
         * Static, so it is shared by every Player instance and by the other test class; it holds
         * only the most recent call's headers.
         */
        static Map<String, String> headers;
        /**
         * The player to start when this one completes; null means nothing is chained.
         */
        private MediaPlayer next;

        @Implementation
        protected void setNextMediaPlayer(MediaPlayer next) {
            this.next = next;
        }

        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            // Recorded before the superclass call, so the headers are kept even if that call
            // throws.
            Player.headers = headers;
            super.setDataSource(context, uri, headers);
        }

        @Override
        public void invokeCompletionListener() {
            // The superclass runs this player's completion listener first, and only then does the
            // chained player start.
            super.invokeCompletionListener();
            if (next != null) {
                next.start();
            }
        }
    }

    /** Lets the media clock run on, then waits for the timer's next tick (it comes from its own thread). */
    static void play(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // isIdle means the tick has not been posted yet. Polling up to 100 times at 20 ms waits
        // about two seconds for the tick from the timer thread; idle then runs it. If no tick
        // arrives, the method carries on anyway.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        idle();
    }

    static String timeLeft(BaseActivity voice) {
        return ((TextView) voice.findViewById(R.id.voice_final_time)).getText().toString();
    }

    private ActivityController<VoiceMessageActivity> controller;
    private VoiceMessageActivity voice;
    private List<String> urls;

    @Before
    public void openRecording() {
        signIn(EMAIL, PASSWORD);
        urls = MessageClient.getClient(RuntimeEnvironment.getApplication()).getMessage("2007").getMessage().getUrlsToPlay();
        // 3000 ms plus 5000 ms gives the seek bar maximum of 8 seconds checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls.get(0)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls.get(1)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildActivity(VoiceMessageActivity.class, iconIntent("2007")).setup();
        voice = controller.get();
        idle();
    }

    @After
    public void stopPlayback() {
        controller.pause();
    }

    @Test
    public void recordingsPlayOneAfterAnother() throws Exception {
        assertEquals("Robert Hale", ((TextView) voice.findViewById(R.id.voice_name)).getText().toString());
        SeekBar bar = (SeekBar) voice.findViewById(R.id.voice_progress);
        assertEquals(8, bar.getMax());
        play(2);
        // Remaining times count across both parts. Reaching 00:01 means more than the first part's
        // 3 s has played, which needs the second player to have started through the chained
        // completion.
        assertEquals("00:05", timeLeft(voice));
        assertEquals(3, bar.getProgress());
        play(4);
        assertEquals("00:01", timeLeft(voice));
        assertEquals(7, bar.getProgress());
        play(2);
        assertEquals("00:00", timeLeft(voice));
        // Playing to the end marks the message read.
        assertTrue(MessageClient.getClient(voice).getMessage("2007").getMessage().isRead());

        // Replayed with the second part ready only after the first one has finished (at 3 s)
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(urls.get(1))).setPreparationDelay(4000);
        voice.findViewById(R.id.voice_replay).performClick();
        play(5);
        assertEquals("00:04", timeLeft(voice));
    }

    @Test
    public void speakerToggleIsSaved() {
        ShadowMediaPlayer[] last = new ShadowMediaPlayer[1];
        // Keeps the shadow of the most recently created player, which is the one made after the
        // toggle.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> last[0] = shadow);
        assertFalse(UserPrefs.getUserPrefs(voice).isSpeakerphoneOn());
        // The toggle is saved under "isSpeakerphoneOn", and the new player uses STREAM_MUSIC.
        voice.findViewById(R.id.speaker_button).performClick();
        assertTrue(voice.getSharedPreferences(UserPrefs.PREFS_NAME, 0).getBoolean("isSpeakerphoneOn", false));
        assertEquals(AudioManager.STREAM_MUSIC, last[0].getTheAudioStreamType());
    }

    @Test
    public void callBackWithoutCallerIdQueuesCall() {
        voice.findViewById(R.id.voice_callback_without_id).performClick();
        idle();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the screen's own progressDialog, no longer showing once the call
        // request has succeeded.
        assertTrue(shown == voice.progressDialog && !shown.isShowing());

        // With tokens expired the request fails, and the dialog shown then stays open.
        server.expireTokens();
        voice.findViewById(R.id.voice_callback_without_id).performClick();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
