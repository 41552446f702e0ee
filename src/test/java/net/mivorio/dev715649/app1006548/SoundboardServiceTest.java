/*
 * Drives SoundboardService with intents under Robolectric and checks the playback state each one
 * leaves behind. Every command goes through send, which calls onStartCommand, drains the main
 * looper and then reads getState, so later steps see the state that earlier ones set. The one test
 * covers a URL sound with ducking focus, the conditional pause and play actions, the
 * audio-becoming-noisy broadcast and stop, then PLAY, SKIP and REWIND on a two-track playlist.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action name is appended to this prefix, so an intent's action is the prefix plus a name
     * such as PAUSE or STOP.
     */
    private static final String ACTION = "net.mivorio.dev715649.app1006548.soundboard.action.";

    private SoundboardService service;

    /**
     * Uses flags 0 and start id 1 for every command; idling the main looper runs any work the
     * service posted there before the state is read.
     */
    private AudioService.PlaybackState send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        return service.getState();
    }

    private AudioService.PlaybackState send(String action) {
        return send(new Intent(ACTION + action));
    }

    @Test
    public void soundboardActionsPlayPauseAndFollowNoise() {
        // Every data source reports a 10000 ms duration and no preparation delay, so a sound is
        // ready at once and the 3000 ms of play below stays inside it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SoundboardService.class).create().get();

        // URL plays the address in the intent, with transient focus.
        assertEquals(AudioService.PlaybackState.Playing,
                send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/ding.mp3"))));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/ding.mp3"),
                shadowOf(service.player.mediaPlayer).getDataSource());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING"));
        // A second PAUSE_IF_PLAYING while already paused leaves the state Paused.
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING"));
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED"));
        // The noisy broadcast only reaches the service once the looper is idled on the next line.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE"));
        assertEquals(AudioService.PlaybackState.Stopped, send("STOP"));
        // PLAY_IF_PAUSED does not start playback from Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, send("PLAY_IF_PAUSED"));

        // PLAY plays a sound of the playlist, and restarts it when it plays already.
        String[] sounds = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"};
        // Builds a playlist of the two addresses, with both tracks marked REMOTE.
        service.setPlaylist(new Playlist.PlaylistExpander("Soundboard/test", "Sounds")
                .addTracks(sounds, sounds, sounds, new String[]{"REMOTE", "REMOTE"}).build());
        Intent play = new Intent(ACTION + "PLAY").putExtra("net.mivorio.dev715649.app1006548.extra.TRACK_INDEX", 1);
        assertEquals(AudioService.PlaybackState.Playing, send(play));
        // Advancing the looper clock by 3000 ms lets the track play, so the position is at least
        // 3000.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(service.getCurrentPosition() >= 3000);
        // Sending the same PLAY for the track that is already playing starts it over, so the
        // position falls back below 1000.
        send(play);
        assertTrue(service.getCurrentPosition() < 1000);
        // With two tracks, SKIP from index 1 gives index 0 and REWIND from index 0 gives index 1,
        // as the asserts check.
        assertEquals(AudioService.PlaybackState.Playing, send("SKIP"));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, send("REWIND"));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
