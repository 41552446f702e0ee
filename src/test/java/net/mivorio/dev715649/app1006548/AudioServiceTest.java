/*
 * Robolectric tests that drive AudioService directly through onStartCommand and through the
 * Audio566383 screen, checking its playback state, the local broadcasts it sends and its
 * foreground notification. setUp makes every media source report a DURATION ms track, creates the
 * service and records each local broadcast of the five playback actions in broadcasts, which
 * actions() turns into a readable sequence. Screen tests answer the screen's binds with the test's
 * own service and a fresh cache service through startScreen, and deliver() stands in for the
 * system by handing started AudioService intents to the service. Time is moved with
 * idleMainLooper, so track ends and posted broadcasts run only when a test asks.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in ms that every fake track reports; 10000 ms shows as "0:10" on the screen, and
     * tests idle DURATION + 1000 ms to get past a track's end.
     */
    static final int DURATION = 10000;
    /**
     * Base for every action and extra name used here, e.g. PACKAGE_PREFIX + "broadcast.ERROR".
     */
    static final String PACKAGE_PREFIX = "net.mivorio.dev715649.app1006548.";

    private Application app;
    private AudioService service;
    /**
     * Every intent the receiver registered in setUp gets, in arrival order; JUnit builds a new
     * instance for each test method, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source is a playable track of DURATION ms, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The service is created but never started by the system; tests feed it intents by calling
        // onStartCommand themselves or through deliver().
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five actions under PACKAGE_PREFIX + "broadcast."; any
        // other broadcast the service sends is not recorded and so cannot appear in actions().
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(PACKAGE_PREFIX + "broadcast." + name);
        // An intent filter must contain every category an intent names, so adding the default
        // category lets broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Opens Audio566383 with its binds answered by the given audio service and a cache service. */
    static Audio566383 startScreen(Service audio) {
        return startScreen(audio, null).get();
    }

    /**
     * Binds the screen makes to either service are answered with the given binders, so the screen
     * talks to the same objects the test inspects; the activity is then set up with the launch
     * intent (null for none) and the main looper idled so connection callbacks and posted work
     * have run before it returns.
     */
    static ActivityController<Audio566383> startScreen(Service audio, Intent launch) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // The binder is keyed on this intent, so it has to match the one the screen binds with:
        // the START action aimed at AudioService.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE_PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // A new cache service for each screen start, created but not started.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // setup() runs the activity through create, start, post-create, resume and making it
        // visible.
        ActivityController<Audio566383> screen = Robolectric.buildActivity(Audio566383.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Hands the intents the app started for AudioService to it, as the system would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each queued start is taken once; intents for any other service, such as the cache
            // service or a playlist manager, are dropped rather than delivered.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        // Lets the broadcasts and UI updates caused by those commands reach the screen before the
        // caller checks it.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Audio566383 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++)
            files[i] = "ASSET".equals(types[i]) ? "tone_a.wav" : "http://127.0.0.1/track" + i + ".mp3";
        return new Playlist.PlaylistExpander("Audio566383/test", "Test")
                .addTracks(files, files, files, types).build();
    }

    /**
     * Built on the service's own play action, so it follows whatever action string the service
     * uses; the extra picks the track index.
     */
    private Intent play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(PACKAGE_PREFIX + "extra.TRACK_INDEX", index);
        return intent;
    }

    /**
     * The action with its prefix stripped, except STATE_CHANGED, which is replaced by its STATE
     * extra, so a run reads like [TRACK_CHANGED, Preparing, Playing].
     */
    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction().substring((PACKAGE_PREFIX + "broadcast.").length());
            names.add("STATE_CHANGED".equals(action) ? intent.getStringExtra(PACKAGE_PREFIX + "extra.STATE") : action);
        }
        return names;
    }

    /**
     * Walks the whole UI path: a row tap starts playback, then the seek bar, pause and play, next
     * and prev and the stop menu item each act, and the screen, notification and service state are
     * checked after every step.
     */
    @Test
    public void tappingRowPlaysItAndControlsDriveIt() {
        Audio566383 screen = startScreen(service);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 0 is the asset track titled Tone A in the screen's resource list.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Tone A", text(screen, R.id.track_title));
        // 10000 ms shown as minutes and seconds, "0:10".
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals("Tone A", shadowOf(service).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TEXT));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());

        // Calling the listener with fromUser true stands in for a drag to 4000 ms; no deliver()
        // follows, so the seek is expected to reach the service without a started-service intent.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0:04", text(screen, R.id.time_current));
        // Integer division turns 4000 ms into 4, which still holds if the position has moved a
        // little past the seek point.
        assertEquals(4, service.getCurrentPosition() / 1000);

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming is expected to keep the 4 s position rather than start the track over.
        assertEquals(4, service.getCurrentPosition() / 1000);

        // Index 1 is the remote track, so the service reports streaming after moving to it.
        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote tone", text(screen, R.id.track_title));
        assertTrue(service.isStreaming());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // At the track's end the next one plays (repeat off, in order).
        ShadowLooper.idleMainLooper(DURATION + 1000, MILLISECONDS);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping is expected to leave the foreground as well, and the screen resets its clock to
        // 0:00.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    /**
     * Launching with AutoPlayTrack 0 plays track 0; after next moves to track 1, recreating the
     * activity keeps the same launch intent, yet the index must stay 1 and playback go on, so the
     * extra is acted on only once.
     */
    @Test
    public void launchTrackPlaysOnceNotAgainWhenTheScreenIsRecreated() {
        ActivityController<Audio566383> screen =
                startScreen(service, new Intent(app, Audio566383.class).putExtra("AutoPlayTrack", 0));
        deliver();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        screen.get().findViewById(R.id.next).performClick();
        deliver();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        screen.recreate();
        ShadowLooper.idleMainLooper();
        deliver();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /**
     * Drives the service without a screen. A play of remote track 1 starts in Preparing with
     * duration -1 until idling the looper runs the fake prepare, after which the duration reads
     * 10000.
     */
    @Test
    public void statesAreBroadcastInOrder() {
        service.setPlaylist(playlist("ASSET", "REMOTE"));
        service.onStartCommand(play(1), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getDuration());
        ShadowLooper.idleMainLooper();
        assertEquals(DURATION, service.getDuration());
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        service.onStartCommand(new Intent(service.getStopAction()), 0, 3);
        ShadowLooper.idleMainLooper();
        // Track change and the now-playing text come before Preparing, and the pause and stop
        // states follow Playing in the order sent.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing",
                "Paused", "Stopped"), actions());
        // Broadcast 1 is NOW_PLAYING_TEXT_CHANGED; with titles equal to files, its text is the
        // track's URL.
        assertEquals("http://127.0.0.1/track1.mp3",
                broadcasts.get(1).getStringExtra(PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT"));
        // The playlist carries the Stopped state too, and once stopped the position reads -1.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().state);
        assertEquals(-1, service.getCurrentPosition());

        // A stopped service only repeats its state to a plain pause, and ignores one that says so.
        broadcasts.clear();
        Intent pause = new Intent(service.getPauseAction());
        pause.putExtra(PACKAGE_PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", true);
        service.onStartCommand(pause, 0, 4);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.isEmpty());
        // The plain pause makes the stopped service broadcast Stopped exactly once.
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 5);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Stopped"), actions());
    }

    /**
     * Each phase idles just past a track's end: ONE_TRACK keeps index 1 playing, ALL_TRACKS wraps
     * from the last index 2 back to 0, and shuffle with repeat off plays each of the three tracks
     * once and then stops.
     */
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        Playlist list = playlist("REMOTE", "REMOTE", "REMOTE");
        service.setPlaylist(list);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onStartCommand(play(1), 0, 1);
        ShadowLooper.idleMainLooper(DURATION + 1000, MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onStartCommand(play(2), 0, 2);
        ShadowLooper.idleMainLooper(DURATION + 1000, MILLISECONDS);
        assertEquals(0, list.getCurrentIndex());

        // Shuffled with repeat off, every track plays once, then playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle mode is set straight on the playlist and shuffle() is called after resetting the
        // index to 0; the loop records the current index after each prepare, then plays past the
        // end, three times for three tracks.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(0);
        list.shuffle();
        service.onStartCommand(play(0), 0, 3);
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            played.add(list.getCurrentIndex());
            ShadowLooper.idleMainLooper(DURATION + 1000, MILLISECONDS);
        }
        // Three distinct indexes mean no track was played twice.
        assertEquals(3, played.size());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    /**
     * Calls the service's focus listener with AudioManager codes: ducking sets volume to 0.2 and
     * gain brings back 1.0, a transient loss pauses and gain resumes only while auto-resume is on,
     * and a permanent loss pauses and drops focus.
     */
    @Test
    public void focusLossPausesAndPassingLossResumes() {
        service.setPlaylist(playlist("REMOTE"));
        service.onStartCommand(play(0), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.FocusState.Focused, service.audioFocus);
        // The later volume and playing checks read this shadow, so they rely on the same media
        // player staying in place through every focus change below.
        ShadowMediaPlayer player = shadowOf(service.player.mediaPlayer);

        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, player.getLeftVolume(), 0.001f);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getLeftVolume(), 0.001f);

        service.setAutoResume(true);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setAutoResume(false);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());

        // A new play command for track 0 comes before the permanent loss, which must end in Paused
        // with NoFocus and the fake player not really playing.
        service.onStartCommand(play(0), 0, 2);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.FocusState.NoFocus, service.audioFocus);
        assertFalse(player.isReallyPlaying());
    }

    /**
     * addException makes the fake player throw the IOException when given track 1's URL, so that
     * play must end Stopped with ERROR as the last broadcast, carrying audio_error_playing
     * formatted with the URL.
     */
    @Test
    public void playerErrorsStopWithAMessage() throws Exception {
        service.setPlaylist(playlist("REMOTE", "REMOTE"));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/track1.mp3"),
                new IOException("unreachable"));
        service.onStartCommand(play(1), 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PACKAGE_PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.audio_error_playing, "http://127.0.0.1/track1.mp3"),
                error.getStringExtra(PACKAGE_PREFIX + "extra.ERROR_MESSAGE"));

        // An error while playing stops the player too.
        service.onStartCommand(play(0), 0, 2);
        ShadowLooper.idleMainLooper();
        // Fires the player's error listener with what 1 and extra 0 as if playback failed
        // mid-track; the service must stop, drop its player and end with an ERROR broadcast.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertNull(service.player);
        assertEquals("ERROR", actions().get(actions().size() - 1));
    }

    /**
     * The cache map records track 0's URL as downloaded to a temp file, so track 0 must play from
     * that file path and not stream, while track 1, absent from the map, still streams.
     */
    @Test
    public void downloadedItemsPlayFromTheCache() throws Exception {
        File file = File.createTempFile("track0", ".mp3");
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setPath("http://127.0.0.1/track0.mp3", file.getPath());
        cache.setFlag("http://127.0.0.1/track0.mp3", true);
        // Registered under the name the service reads its cache from, so the service finds this
        // map instead of one on disk.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist("REMOTE", "REMOTE"));
            service.onStartCommand(play(0), 0, 1);
            ShadowLooper.idleMainLooper();
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.player.mediaPlayer).getDataSource());
            assertFalse(service.isStreaming());
            service.onStartCommand(play(1), 0, 2);
            ShadowLooper.idleMainLooper();
            assertTrue(service.isStreaming());
        } finally {
            // registerCache is static, so the finally clears the registration with null to keep
            // this map out of later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    /**
     * A play intent naming a playlist id the service does not hold, plus a PendingIntent to load
     * it, must start Audio566383_PlaylistManager and leave the service with no playlist; once the
     * static playlistLoaded hands one over, the pending index 1 plays.
     */
    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() {
        Intent load = new Intent(app, Audio566383_PlaylistManager.class);
        Intent intent = play(1);
        intent.putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_ID", "Audio566383/test");
        // The check below expects sending this PendingIntent to show up in the app's
        // started-service queue.
        intent.putExtra(PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        assertEquals(Audio566383_PlaylistManager.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(service.getPlaylist());

        AudioService.playlistLoaded(playlist("ASSET", "REMOTE"));
        ShadowLooper.idleMainLooper();
        assertNotNull(service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
