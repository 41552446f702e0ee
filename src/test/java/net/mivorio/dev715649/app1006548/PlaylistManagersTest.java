/*
 * Robolectric tests of the four playlist manager IntentServices and of two screens that use them.
 * Before each test the audio and cache service binds are answered with freshly created services,
 * AsyncTasks are made to run inline and each manager's static playlist is cleared; after each,
 * screens opened with open() and both services are destroyed. run() starts one manager with a
 * series of commands built by command(), waits until its worker has stopped at the last start id
 * and returns the local broadcasts it sent. runStartedManagers() feeds through run() the manager
 * intents that screens started.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String PACKAGE_PREFIX = "net.mivorio.dev715649.app1006548.";
    /**
     * Extra holding a PlaylistStatus name, e.g. "STALE" or "CANCELLED_LOADING".
     */
    private static final String STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    /**
     * Only screens opened through open() are torn down after a test; a screen built directly has
     * to be destroyed by its test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void bindServicesAndClearSharedPlaylists() {
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        AudioService audioService = audio.get();
        AudioCacheService cacheService = cache.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE_PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // AsyncTasks then run on the calling thread, so a screen's background work has finished by
        // the time setup or a menu call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These playlists are static and outlive a test in the same process, so each one is
        // cleared to keep one test's playlist out of the next.
        Audio566383_PlaylistManager.setCurrentPlaylist(null);
        Audio566389_PlaylistManager.setCurrentPlaylist(null);
        Audio566390_PlaylistManager.setSharedPlaylist(null);
        Audio566391_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopScreensAndServices() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
    }

    private <T extends MivorioActivity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller;
    }

    /** A LOAD, EXPAND, SAVE or CANCEL intent for a manager, as the screens build it. */
    static Intent command(Class<?> manager, String action, String filename) {
        // Underscores in the class name become dots, so Audio566383_PlaylistManager with "LOAD"
        // gives PACKAGE_PREFIX + "Audio566383.PlaylistManager.action.LOAD"; the filename extra may
        // be null, as for CANCEL.
        String prefix = PACKAGE_PREFIX + manager.getSimpleName().replace('_', '.') + ".action.";
        Intent intent = new Intent(prefix + action, null, RuntimeEnvironment.getApplication(), manager);
        return intent.putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME", filename);
    }

    /**
     * Starts one manager with the intents in turn, waits until its worker has handled the last,
     * and returns the broadcasts it sent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<Intent> run(Intent... commands) throws Exception {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        String action = commands[0].getAction();
        // The broadcast prefix is the first command's action cut before "action.", e.g.
        // "...Audio566383.PlaylistManager.", so the receiver hears only that manager; every
        // command passed has to target the same manager.
        String prefix = action.substring(0, action.indexOf("action."));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, filter);
        Class cls = Class.forName(commands[0].getComponent().getClassName());
        // The service is created with the first intent, then each command, the first included, is
        // started in turn with start ids 1 to n.
        ServiceController<IntentService> controller = Robolectric.buildService(cls, commands[0]).create();
        for (int i = 0; i < commands.length; i++) {
            controller.withIntent(commands[i]).startCommand(0, i + 1);
        }
        // The worker thread handles the intents off the main thread and its stopSelf call records
        // the id of the last one handled; this polls up to 2000 times at 5 ms, about 10 s, then
        // goes on regardless.
        for (int wait = 0; wait < 2000 && shadowOf(controller.get()).getStopSelfId() != commands.length; wait++) {
            Thread.sleep(5);
        }
        // Local broadcasts are delivered through the main looper, so idling it here fills received
        // before the receiver is removed.
        ShadowLooper.idleMainLooper();
        controller.destroy();
        broadcasts.unregisterReceiver(receiver);
        return received;
    }

    /** Runs the manager intents the screens started, with what those start in turn. */
    private List<String> runStartedManagers() throws Exception {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Only manager intents run; the short name is the text after the last dot, e.g.
            // "EXPAND".
            if (started.getComponent().getClassName().endsWith("_PlaylistManager")) {
                actions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
                run(started);
            }
        }
        return actions;
    }

    private static String name(Intent broadcast) {
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private static List<String> rows(MivorioActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Returns an empty list when the screen has no adapter yet, rather than failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    /**
     * SAVE writes p.json; LOAD with the playlist cleared restores an equal one and reports its id.
     * Backdating the saved time by 90,000,000 ms, which is 25 hours, makes the next LOAD report
     * STALE, and a missing file on another manager reports NOT_FOUND.
     */
    @Test
    public void saveThenLoadFreshStaleAndNotFound() throws Exception {
        Playlist playlist = PlaylistTest.build("a.wav", "http://example.com/b.mp3");
        Audio566383_PlaylistManager.setCurrentPlaylist(playlist);
        List<Intent> saved = run(command(Audio566383_PlaylistManager.class, "SAVE", "p.json"));
        assertEquals("PLAYLIST_SAVED", name(saved.get(0)));
        assertTrue(app.getFileStreamPath("p.json").exists());

        Audio566383_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = run(command(Audio566383_PlaylistManager.class, "LOAD", "p.json"));
        assertEquals("PLAYLIST_LOADED", name(loaded.get(0)));
        assertEquals(playlist.id, loaded.get(0).getStringExtra(PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID"));
        assertTrue(playlist.contentEquals(Audio566383_PlaylistManager.getCurrentPlaylist()));

        PlaylistTest.setSavedTime(app, "p.json", System.currentTimeMillis() - 90000000L);
        Intent stale = run(command(Audio566383_PlaylistManager.class, "LOAD", "p.json")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.STALE, Audio566383_PlaylistManager.getStatus(app));

        Intent missing = run(command(Audio566389_PlaylistManager.class, "LOAD", "none.json")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", name(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio566389_PlaylistManager.getStatus(app));
    }

    /**
     * EXPAND with the four resource array ids must keep the shared playlist's id while filling it
     * to five tracks, the last being the asset tone_d.wav; SAVE_AFTER_EXPANDING adds
     * PLAYLIST_SAVED after PLAYLIST_EXPANDED, writes x.json and records SAVED.
     */
    @Test
    public void expandReplacesM3uEntriesAndSavesAfterExpanding() throws Exception {
        Audio566390_PlaylistManager.setSharedPlaylist(
                new Playlist.PlaylistExpander("Audio566390/playlist_2", "Tones").build());
        Intent expand = command(Audio566390_PlaylistManager.class, "EXPAND", "x.json")
                .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio566390_track_files)
                .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566390_track_titles)
                .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566390_track_descriptions)
                .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566390_track_types)
                .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        List<Intent> broadcasts = run(expand);
        assertEquals("PLAYLIST_EXPANDED", name(broadcasts.get(0)));
        assertEquals("PLAYLIST_SAVED", name(broadcasts.get(1)));
        Playlist expanded = Audio566390_PlaylistManager.getSharedPlaylist();
        assertEquals("Audio566390/playlist_2", expanded.id);
        assertEquals(5, expanded.size());
        assertEquals("tone_d.wav", expanded.getItem(4).uri);
        assertTrue(expanded.getItem(4).isAsset());
        assertTrue(app.getFileStreamPath("x.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio566390_PlaylistManager.loadStatus(app));
    }

    /**
     * For each manager a CANCEL before LOAD and EXPAND must yield exactly two ERROR broadcasts,
     * CANCELLED_LOADING then CANCELLED_EXPANDING, with none for the CANCEL itself; Audio566391's
     * playlist still holding one track shows the cancelled expansion left it alone.
     */
    @Test
    public void cancelStopsLaterLoadAndExpandOfEachManager() throws Exception {
        Playlist playlist = PlaylistTest.build("a.wav");
        Audio566383_PlaylistManager.setCurrentPlaylist(playlist);
        Audio566389_PlaylistManager.setCurrentPlaylist(playlist);
        Audio566390_PlaylistManager.setSharedPlaylist(playlist);
        Audio566391_PlaylistManager.setCurrentPlaylist(playlist);
        for (Class<?> manager : Arrays.asList(Audio566383_PlaylistManager.class, Audio566389_PlaylistManager.class,
                Audio566390_PlaylistManager.class, Audio566391_PlaylistManager.class)) {
            Intent expand = command(manager, "EXPAND", "c.json")
                    .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio566383_track_files)
                    .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566383_track_titles)
                    .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566383_track_descriptions)
                    .putExtra(PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566383_track_types);
            List<Intent> broadcasts = run(command(manager, "CANCEL", null), command(manager, "LOAD", "c.json"), expand);
            // one error each, and the expansion stays reported as cancelled
            assertEquals(manager.getSimpleName(), 2, broadcasts.size());
            assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(STATUS));
            assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(STATUS));
            for (Intent broadcast : broadcasts) {
                assertEquals("ERROR", name(broadcast));
            }
        }
        assertTrue(Audio566391_PlaylistManager.getCurrentPlaylist().size() == 1);
    }

    @Test
    public void emptyFilenameIsALoadingError() throws Exception {
        // An empty filename must give ERROR with ERROR_LOADING, and the manager records the same
        // status.
        Intent error = run(command(Audio566389_PlaylistManager.class, "LOAD", "")).get(0);
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_LOADING", error.getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio566389_PlaylistManager.getStatus(app));
    }

    /**
     * The first opening runs LOAD then EXPAND and lists five tracks; leaving runs SAVE; reopening
     * with the shared playlist cleared runs LOAD and no EXPAND yet lists the same tracks; the
     * refresh item runs EXPAND again.
     */
    @Test
    public void audio566390ExpandsFirstSavesOnLeavingLoadsOnReopeningAndRefreshes() throws Exception {
        List<String> expanded = Arrays.asList("Tagged tone", "Remote tone", "Live stream", "Tone C", "Tone D");
        // Built directly rather than through open(), so this test destroys it itself.
        ActivityController<Audio566390> first = Robolectric.buildActivity(Audio566390.class).setup();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedManagers());
        assertEquals(expanded, rows(first.get()));

        // Deleting the file first shows that the file checked after stopping comes from the SAVE
        // started on leaving.
        assertTrue(app.deleteFile("Audio566390_playlist.json"));
        first.pause().stop();
        assertEquals(Arrays.asList("SAVE"), runStartedManagers());
        assertTrue(app.getFileStreamPath("Audio566390_playlist.json").exists());
        first.destroy();

        Audio566390_PlaylistManager.setSharedPlaylist(null);
        ActivityController<Audio566390> second = open(Audio566390.class);
        List<String> actions = runStartedManagers();
        assertEquals("LOAD", actions.get(0));
        assertFalse(actions.contains("EXPAND"));
        assertEquals(expanded, rows(second.get()));

        second.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("EXPAND", runStartedManagers().get(0));
        assertEquals(expanded, rows(second.get()));
    }

    @Test
    public void audio566383ListsItsTracksFromResources() {
        // No manager is run here, so the three titles come straight from the screen's track
        // resources.
        Audio566383 activity = open(Audio566383.class).get();
        assertEquals(Arrays.asList("Tone A", "Remote tone", "Live stream"), rows(activity));
    }
}
