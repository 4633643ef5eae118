/*
 * Plays a voice message's audio through the newer voice screen, using VoiceMessageActivityTest's
 * Player shadow to capture the headers handed to the media player. Those headers are replayed on a
 * plain HTTP request to check that the server accepts them. Playback is then stepped with the
 * shared play helper, and replay is exercised after the clip ends, while a stream is buffering and
 * when fetching fails. Every shadow player is collected in creation order and set to fail on calls
 * made in an invalid state, so replay must move players through valid states.
 */
package com.dravetra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.dravetra.AppTestCase;
import com.dravetra.R;
import com.dravetra.network.MessageClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = VoiceMessageActivityTest.Player.class)
public class VoiceMessageActivityNewTest extends AppTestCase {

    @Test
    public void playsMessageAudioWithBearerToken() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT makes any call in a wrong player state fail the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        signIn(EMAIL, PASSWORD);
        MessageClient client = MessageClient.getClient(RuntimeEnvironment.getApplication());
        String audio = server.getBaseUrl() + "messages/2007/audio";
        // A 4000 ms clip gives a seek bar maximum of 4 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(4000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceMessageActivityNew.class)
                .putExtra("message", client.getMessage("2007").getMessage());
        ActivityController<VoiceMessageActivityNew> controller = Robolectric.buildActivity(VoiceMessageActivityNew.class, intent).setup();
        VoiceMessageActivityNew voice = controller.get();
        idle();

        // A separate connection sends the captured headers; a 200 with audio/wav shows that they
        // carry working authorization.
        HttpURLConnection fetch = (HttpURLConnection) new URL(audio).openConnection();
        for (Map.Entry<String, String> header : VoiceMessageActivityTest.Player.headers.entrySet()) {
            fetch.setRequestProperty(header.getKey(), header.getValue());
        }
        assertEquals(200, fetch.getResponseCode());
        assertEquals("audio/wav", fetch.getContentType());

        SeekBar bar = (SeekBar) voice.findViewById(R.id.voice_progress);
        assertEquals(4, bar.getMax());
        VoiceMessageActivityTest.play(2);
        assertEquals("00:01", VoiceMessageActivityTest.timeLeft(voice));
        assertEquals(3, bar.getProgress());
        // Playback marks the message read on the server.
        assertTrue(client.getMessage("2007").getMessage().isRead());

        // Replay once the clip has finished, then again while the new stream is still buffering.
        View replay = voice.findViewById(R.id.voice_replay);
        // Three more seconds run past the clip's 4 s end, so the first replay happens after
        // completion.
        VoiceMessageActivityTest.play(3);
        // Players created from now on take 500 ms to prepare, so the second replay arrives while
        // the first replay's stream is still preparing.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(audio)).setPreparationDelay(500);
        replay.performClick();
        // The first replay releases the original player, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        replay.performClick();
        VoiceMessageActivityTest.play(1);
        // The third player created is the one playing, so the replay made during buffering started
        // a new player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
        // The audio can't be fetched on the next replay; leaving the screen then must not throw.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("offline"));
        replay.performClick();
        controller.pause();
    }
}
