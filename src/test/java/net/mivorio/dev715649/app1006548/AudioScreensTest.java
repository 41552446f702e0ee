/*
 * Runs the audio screens under Robolectric the way the app does: setUp builds AudioService and
 * AudioCacheService, registers their binders so the screens' bind requests reach them, and makes
 * background tasks run inline. Static helpers open a screen and drain the main looper, handle
 * queued playlist-manager intents, and reach rows, adapter items and long-press context menus;
 * AudioDialogsTest and AudioRulesTest reuse them. The static service fields are shared state that
 * each setUp replaces, and tests read them to see what a click did. A local HTTP server, stopped
 * after each test, serves a stream status page for the track-info test.
 */
package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio screens as the app runs them, with AudioService and AudioCacheService bound and the
 * playlist manager's intents handled as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Prefix of the app's action strings, joined with audio.action.START, PLAY or PAUSE.
     */
    static final String PACKAGE_PREFIX = "net.mivorio.dev715649.app1006548.";
    final Application app = RuntimeEnvironment.getApplication();
    /** The services the screens bind to, new in each test. */
    static AudioService audioService;
    static AudioCacheService cacheService;
    /**
     * Set only by the track-info test; stopServer closes it so its port does not outlive the test.
     */
    HttpServer server;

    @Before
    public void setUp() {
        bindServices();
    }

    /** Makes the screens' binds reach real services. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, so each service is set up before any screen binds to it.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // The registered intent must match the one the screens send, action and component, or the
        // bind finds no service.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE_PREFIX + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        // Background work runs at once; its results still reach the main thread through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    static void idle() {
        // Runs every task posted to the main looper, which is where AsyncTask results and posted
        // UI updates land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the activity through create, start, resume and visible; idling then
        // delivers work posted during those steps.
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        // Audio566390 queues intents for its playlist manager when it starts; handling them here
        // means its list is complete when open returns, which the playlist count of five relies
        // on.
        if (screen == Audio566390.class) {
            runPlaylistManager();
        }
        return activity;
    }

    /** Handles the intents sent to Audio566390's playlist manager, as its worker thread would. */
    static void runPlaylistManager() {
        Intent intent;
        // Each started-service intent is taken off the queue and ones for other services are
        // dropped; the loop ends only when the queue is empty, so intents queued while handling
        // earlier ones are handled too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Audio566390_PlaylistManager.class.getName())) {
                // onHandleIntent is called directly on the test thread, and the looper is idled
                // after each intent so its results reach the screen before the next one.
                Robolectric.buildService(Audio566390_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
                idle();
            }
        }
    }

    static RecyclerView.Adapter adapter(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    static View row(Activity activity, int index) {
        // getChildAt indexes the views currently laid out, not adapter positions, so this relies
        // on the row being on screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    static AudioItem item(Activity activity, int index) {
        // Returns the adapter's own item, so tests can change its fields and the next action sees
        // the change.
        return (AudioItem) ((AudioListAdapter) adapter(activity)).getItem(index);
    }

    /** Long-presses a row and returns the context menu it opens. */
    static AlertDialog openContextMenu(Activity activity, int index) {
        // The assertion fails if the long press is not handled, before the latest dialog is read.
        assertTrue(row(activity, index).performLongClick());
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // Titles are read from the list view's entries through toString, in menu order.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        return titles;
    }

    static void choose(Activity activity, int index, String title) {
        AlertDialog menu = openContextMenu(activity, index);
        // indexOf gives the first matching title or -1, and the assertion message then lists what
        // the menu held.
        int position = titles(menu).indexOf(title);
        assertTrue(title + " in " + titles(menu), position >= 0);
        // The item is clicked by its list position, then the looper is idled so the chosen action
        // and anything it posts finish before the caller checks.
        shadowOf(menu.getListView()).performItemClick(position);
        idle();
    }

    static String sharedText() {
        // Takes the next started activity, so each call consumes one start; an earlier start not
        // yet consumed would be read first.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a view that is not visible, so tests can assert that a section is
        // absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eachAudioSectionShowsTitleRowsAndGoesUpToTheDashboard() {
        Audio566383 sounds = open(Audio566383.class);
        assertEquals("Sounds", sounds.toolbar.getTitle());
        assertEquals(3, adapter(sounds).getItemCount());
        assertEquals("Remote tone", ((TextView) row(sounds, 1).findViewById(R.id.row_title)).getText());
        assertEquals("A remote file that can be downloaded",
                ((TextView) row(sounds, 1).findViewById(R.id.row_description)).getText());
        ActionBar bar = sounds.getSupportActionBar();
        // The up flag shows the home button; clicking it must start the dashboard with CLEAR_TOP
        // and finish this screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(sounds).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(app).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(sounds.isFinishing());

        Audio566390 playlist = open(Audio566390.class);
        assertEquals("Playlist", playlist.toolbar.getTitle());
        // The bundled M3U entry is replaced by its two tones.
        assertEquals(5, adapter(playlist).getItemCount());
        assertEquals("Tone C", item(playlist, 3).title);
        assertEquals("Tagged tone", ((TextView) row(playlist, 0).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsPersistAndReachTheService() {
        // A controller is kept instead of calling open, so this screen can be destroyed and a new
        // one opened to show that the settings were stored.
        ActivityController<Audio566383> controller = Robolectric.buildActivity(Audio566383.class).setup();
        idle();
        Audio566383 screen = controller.get();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());

        // The menu item sets repeat-all directly rather than stepping the cycle.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        // Destroying the first screen before reopening shows that the checked menu items come from
        // stored settings, not from the old instance.
        controller.pause().stop().destroy();

        Menu menu = open(Audio566383.class).toolbar.getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio566383 screen = open(Audio566383.class);
        // With no track chosen the text uses a fallback name; after the first row is clicked it
        // names that track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Mivorio", sharedText());

        row(screen, 0).performClick();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", sharedText());
    }

    @Test
    public void trackInfoShowsStreamStatusTagsOrThePlainTitle() throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The status line is wrapped in an HTML body; the assertions below expect its last
            // field under the title and a listener line in the status text.
            byte[] page = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        Audio566383 screen = open(Audio566383.class);
        // The live row's URI points at the local server, so the info task fetches its status page
        // from there.
        item(screen, 2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        choose(screen, 2, "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream\n\nArtist - Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream online\nListeners: 3 (2 unique)\n"));
        assertEquals("A live radio stream", text(dialog, R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so the shown one goes.
        dialog.dismiss();
        screen.removeDialog(Audio566383.DIALOG_TRACK_INFO);
        int closedPort;
        // Opening and closing a socket on a free port yields a port with nothing listening, so the
        // status fetch fails and the dialog shows only the title.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        item(screen, 2).uri = "http://127.0.0.1:" + closedPort + "/live";
        choose(screen, 2, "Track info");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));

        // Robolectric's retriever stands for the device's: it answers with the tags given here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged asset");
        // The transform above maps every file descriptor to the same data-source key, so these
        // tags answer for any asset the retriever opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("tagged asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio566390 playlist = open(Audio566390.class);
        choose(playlist, 0, "Track info");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged tone", text(dialog, R.id.title_text));
        assertEquals("Mivorio Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
    }

    @Test
    public void contextMenuOffersOnlyTheItemsThatApply() {
        Audio566383 screen = open(Audio566383.class);
        // Clearing started services means the PLAY intent checked later is the first one after the
        // row click.
        shadowOf(app).clearStartedServices();
        List<String> asset = titles(openContextMenu(screen, 0));
        assertTrue(asset.contains("Play"));
        assertFalse(asset.contains("Download"));
        // Row 0 is a local asset and row 2 a live stream, and neither offers Download, while the
        // remote row 1 offers both download entries and Play.
        assertFalse(titles(openContextMenu(screen, 2)).contains("Download"));
        assertTrue(titles(openContextMenu(screen, 1)).containsAll(Arrays.asList("Download and play", "Download", "Play")));

        // Marking the remote item queued in the cache service makes its menu offer cancelling
        // instead of downloading.
        cacheService.setItemStatus(item(screen, 1).uri, CacheItem.Status.QUEUED);
        List<String> queued = titles(openContextMenu(screen, 1));
        assertTrue(queued.contains("Cancel download"));
        assertFalse(queued.contains("Download"));

        row(screen, 0).performClick();
        assertEquals(PACKAGE_PREFIX + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The service's state is set by hand since no player runs; idling lets the screen show the
        // play-state icon on the current row.
        audioService.setState(AudioService.PlaybackState.Playing);
        idle();
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_play_state).getVisibility());
        List<String> current = titles(openContextMenu(screen, 0));
        assertTrue(current.containsAll(Arrays.asList("Pause", "Stop", "Restart")));
        assertFalse(current.contains("Play"));
        // choose opens the menu anew, so Pause is picked from the same playing-state menu checked
        // above.
        choose(screen, 0, "Pause");
        assertEquals(PACKAGE_PREFIX + "audio.action.PAUSE", shadowOf(app).getNextStartedService().getAction());
    }
}
