/*
 * Exercises the audio download path end to end under Robolectric: a local HTTP server serves
 * tracks, FileDownloader fetches them, AudioCacheService records them in its cache map, and the
 * audio screen's row menu drives both services and playback. Harness stands in for the system: it
 * resets LocalBroadcastManager and the registered cache maps, builds each service once, delivers
 * the starts the app queues through onStartCommand and destroys services that stopped themselves
 * for their last start. Recorder collects local broadcasts in order, and waitFor alternates
 * delivering starts, idling the main looper and sleeping until a condition holds or ten seconds
 * pass.
 */
package net.mivorio.dev715649.app1006548;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static net.mivorio.dev715649.app1006548.AudioScreensTest.choose;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.item;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.openContextMenu;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.row;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * These strings must match the app's actions and extras exactly, since the tests build intents
     * and filters from them.
     */
    static final String PACKAGE_PREFIX = "net.mivorio.dev715649.app1006548.";
    static final String CACHE_ACTION = PACKAGE_PREFIX + "AudioCache.action.";
    static final String CACHE = PACKAGE_PREFIX + "AudioCache.broadcast.";
    static final String DOWNLOADER = PACKAGE_PREFIX + "FileDownloader.broadcast.";
    static final String FROM_URI = PACKAGE_PREFIX + "extra.FROM_URI";
    static final String FILENAME = PACKAGE_PREFIX + "extra.FILENAME";

    /** The served track: 3000 bytes. */
    static final byte[] TONE = new byte[3000];
    static {
        // Each byte is i * 7 cut to its low 8 bits, so i = 40 gives 280 stored as 24; the varied
        // content lets byte comparisons catch truncated or shifted copies.
        for (int i = 0; i < TONE.length; i++)
            TONE[i] = (byte) (i * 7);
    }

    /**
     * A server on 127.0.0.1 with /tone.mp3 (audio), /page.html (text/html) and /big.mp3 (6 MiB
     * that stops after 3 MiB until {@link #release} is counted down), and the app's services
     * started the way Android starts them: one instance per class, each start through
     * onStartCommand.
     */
    static final class Harness {
        final Application app = RuntimeEnvironment.getApplication();
        final HttpServer server;
        /**
         * Holds the /big.mp3 handler after its first half until a test or close counts it down.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Written on a server thread and read by the test thread.
         */
        volatile String lastAccept;
        /**
         * One controller per service class, so repeated starts reach the same instance as on a
         * device.
         */
        private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
        private final List<Recorder> recorders = new ArrayList<>();
        /**
         * Start id of each class's latest start, compared with the id a service passes to
         * stopSelf.
         */
        private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
        /**
         * A single counter across all classes, so every start gets a new id.
         */
        private int startId;

        Harness() throws Exception {
            // Receivers that other tests left registered would answer this test's broadcasts.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            // Clearing the private static singleton makes the next getInstance create a manager
            // with no receivers.
            instance.setAccessible(true);
            instance.set(null, null);
            // a new process holds no registered cache maps
            for (String name : Arrays.asList("audio_cache.dat", "Audio566383_cache.dat", "Audio566390_cache.dat", "test_cache.dat"))
                AudioCacheService.registerCache(name, null);
            // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A pool, so the handler blocked on release does not hold up other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            // Declared length equals the body: 3000 bytes.
            server.createContext("/tone.mp3", ex -> serve(ex, "audio/mpeg", TONE, TONE.length));
            // Length -1 makes serve fall back to the body's own length.
            server.createContext("/page.html", ex -> serve(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), -1));
            // Sends 3 << 20 = 3145728 bytes of a declared 6 << 20 = 6291456, then waits on release
            // before the rest.
            server.createContext("/big.mp3", ex -> serve(ex, "audio/mpeg", new byte[3 << 20], 6 << 20));
            server.start();
        }

        private void serve(HttpExchange exchange, String type, byte[] body, int length) throws IOException {
            // Kept so a test can check the Accept header the downloader sent.
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // HttpServer reads -1 as no body and 0 as chunked, so only a positive length is passed
            // through and any other becomes the body's size.
            exchange.sendResponseHeaders(200, length > 0 ? length : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // Only the big track declares more than it holds: the first half is flushed so the
                // client sees progress, then the handler waits up to 10 s for release and writes
                // the remaining zeros.
                if (length > body.length) {
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[length - body.length]);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        <T extends Service> T start(Class<T> serviceClass) {
            // Runs onCreate only, with no start command; registering the controller lets
            // deliverStartedServices reuse this instance instead of building another.
            ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            return controller.get();
        }

        /** Ends the service, as when its process goes. */
        void stop(Class<?> serviceClass) {
            // The class must have been started through this harness, or remove returns null.
            services.remove(serviceClass).destroy();
        }

        /**
         * Starts the services the app asked for, and destroys those that stopped themselves for
         * their last start, as Android does.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void deliverStartedServices() throws ClassNotFoundException {
            // Drains Robolectric's queue of the startService calls the app made since the last
            // round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Class serviceClass = Class.forName(intent.getComponent().getClassName());
                // Robolectric lists binds among the starts; the app starts the cache service only with an action
                if (serviceClass == AudioCacheService.class && intent.getAction() == null)
                    continue;
                // A start for a class with no controller builds one first, as the system creates a
                // service before its first start.
                ServiceController controller = services.get(serviceClass);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    services.put(serviceClass, controller);
                }
                // Each start takes the next id; the class's latest id is what stopSelf(id) must
                // match.
                lastStartIds.put(serviceClass, ++startId);
                controller.withIntent(intent).startCommand(0, startId);
            }
            // Copied because stop removes entries while the loop runs.
            for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
                ShadowService shadow = shadowOf((Service) services.get(serviceClass).get());
                Integer last = lastStartIds.get(serviceClass);
                // stopSelf() records id 0 and always stops; stopSelf(id) stops only on the latest
                // start's id, so after starts 3 and 4 a stopSelf(3) leaves the service running.
                if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || last != null && shadow.getStopSelfId() == last))
                    stop(serviceClass);
            }
        }

        /**
         * Polled by waitFor after each round.
         */
        interface Condition {
            boolean holds();
        }

        /** Runs the main looper and the started services until the condition holds. */
        void waitFor(Condition condition) throws Exception {
            // Ten-second limit; fail throws, which ends the loop.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // Starts go first so services queued in the previous round run before the looper
                // delivers their broadcasts and posted work.
                deliverStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.holds())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                // Gives the server and background download threads time between polls.
                Thread.sleep(10);
            }
        }

        /**
         * One receiver for all the given actions, so their broadcasts land in a single ordered
         * list; it is kept for close to unregister.
         */
        Recorder record(String... actions) {
            Recorder recorder = new Recorder();
            IntentFilter filter = new IntentFilter();
            for (String action : actions)
                filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
            recorders.add(recorder);
            return recorder;
        }

        void close() {
            // Released first so a handler still blocked on big.mp3 finishes before the server
            // stops.
            release.countDown();
            for (Recorder recorder : recorders)
                LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
            for (ServiceController<?> controller : services.values())
                controller.destroy();
            // Stops at once, without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    /** Local broadcasts received, in order. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Appended on the main looper as local broadcasts arrive.
         */
        final List<Intent> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received)
                actions.add(intent.getAction());
            return actions;
        }

        /**
         * The latest broadcast with the action, or null when none came.
         */
        Intent last(String action) {
            Intent last = null;
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    last = intent;
            return last;
        }

        boolean has(String action) {
            return last(action) != null;
        }
    }

    /**
     * One harness per test, closed in tearDown.
     */
    private Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Drives the audio screen's row context menu: a stalled download is cancelled and its file
     * removed, a full download is checked byte for byte and deleted from the cache, and
     * download-and-play ends with the player reading the cached file.
     */
    @Test
    public void rowContextMenuDownloadsCancelsDeletesAndPlaysFromTheCache() throws Exception {
        // on Wi-Fi, where the screens keep downloaded tracks
        ConnectivityManager connectivity = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every media source reports 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService cache = harness.start(AudioCacheService.class);
        AudioService audio = harness.start(AudioService.class);
        // Robolectric answers bindService only for registered intents: the audio service is bound
        // with its START action and the cache service with a plain intent.
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE_PREFIX + "audio.action.START", null, harness.app, AudioService.class),
                new ComponentName(harness.app, AudioService.class), audio.onBind(null));
        shadowOf(harness.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(harness.app, AudioCacheService.class),
                new ComponentName(harness.app, AudioCacheService.class), cache.onBind(null));
        ActivityController<Audio566383> controller = Robolectric.buildActivity(Audio566383.class).setup();
        Audio566383 screen = controller.get();
        // A condition that always holds runs one round, delivering the starts and posted work from
        // setup.
        harness.waitFor(() -> true);
        AudioItem remote = item(screen, 1);

        // big.mp3 stalls after its first half, so the download is still running when Cancel is
        // chosen.
        remote.uri = harness.url("/big.mp3");
        Recorder progress = harness.record(DOWNLOADER + "PROGRESS");
        choose(screen, 1, "Download");
        harness.waitFor(() -> progress.has(DOWNLOADER + "PROGRESS"));
        harness.waitFor(() -> cacheIcon(screen, 1) == android.R.drawable.stat_sys_download);
        // Read before cancelling so the partial file can be checked for removal afterwards.
        String cancelled = cache.getItemPath(remote.uri);
        choose(screen, 1, "Cancel download");
        harness.waitFor(() -> cache.getCacheItem(remote.uri).status == CacheItem.Status.CANCELLED);
        harness.waitFor(() -> cacheIcon(screen, 1) == 0);
        // Releasing the server lets the stalled transfer end, after which the partial file is
        // expected to be deleted.
        harness.release.countDown();
        harness.waitFor(() -> !new File(cancelled).exists());

        remote.uri = harness.url("/tone.mp3");
        choose(screen, 1, "Download");
        harness.waitFor(() -> cache.isItemDownloaded(remote.uri));
        harness.waitFor(() -> cacheIcon(screen, 1) == android.R.drawable.stat_sys_download_done);
        String path = cache.getItemPath(remote.uri);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        // Once downloaded, the menu offers deletion and no longer offers Download.
        List<String> downloaded = titles(openContextMenu(screen, 1));
        assertTrue(downloaded.contains("Delete from cache"));
        assertFalse(downloaded.contains("Download"));
        choose(screen, 1, "Delete from cache");
        harness.waitFor(() -> !new File(path).exists());
        assertFalse(cache.isItemDownloaded(remote.uri));
        harness.waitFor(() -> cacheIcon(screen, 1) == 0);

        choose(screen, 1, "Download and play");
        harness.waitFor(() -> audio.getState() == AudioService.PlaybackState.Playing);
        assertEquals(remote.uri, audio.getCurrentItem().uri);
        // The player's data source is the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getItemPath(remote.uri)),
                     shadowOf(audio.player.mediaPlayer).getDataSource());
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_cache_state).getVisibility());
        // Takes the activity through its remaining lifecycle before the harness destroys the
        // services.
        controller.pause().stop().destroy();
    }

    /** The cache icon the row shows, or 0 when it shows none. */
    private static int cacheIcon(Audio566383 screen, int index) {
        // getCreatedFromResId gives the resource the shown drawable was loaded from.
        ImageView icon = row(screen, index).findViewById(R.id.row_cache_state);
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    /**
     * Drives AudioCacheService by intents alone: a download, a repeat download, saving the map to
     * a file, loading it in a fresh service and deleting the item.
     */
    @Test
    public void cacheServiceDownloadsSavesLoadsAndDeletesByIntent() throws Exception {
        Recorder cache = harness.record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "SAVED",
                                        CACHE + "LOADED", CACHE + "DELETED");
        String url = harness.url("/tone.mp3");
        AudioCacheService service = harness.start(AudioCacheService.class);
        // Called directly, not through startService, so the harness has nothing to deliver for it.
        service.onStartCommand(new Intent(CACHE_ACTION + "DOWNLOAD").putExtra(FROM_URI, url), 0, 1);
        harness.waitFor(() -> cache.has(CACHE + "DOWNLOADED"));
        String path = cache.last(CACHE + "DOWNLOADED").getStringExtra(PACKAGE_PREFIX + "extra.TO_PATH");
        // Exactly two broadcasts so far, in this order.
        assertEquals(Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED"), cache.actions());
        assertTrue(path.startsWith(harness.app.getCacheDir().getPath()));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        // a request for a file already cached downloads nothing and leaves no notification
        assertTrue(shadowOf(service).isForegroundStopped());
        service.onStartCommand(new Intent(CACHE_ACTION + "DOWNLOAD").putExtra(FROM_URI, url), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(CACHE_ACTION + "SAVE_CACHE").putExtra(FILENAME, "test_cache.dat"), 0, 2);
        harness.waitFor(() -> cache.has(CACHE + "SAVED"));
        assertEquals("test_cache.dat", cache.last(CACHE + "SAVED").getStringExtra(FILENAME));

        // a new process: the service is gone and no map is registered
        harness.stop(AudioCacheService.class);
        AudioCacheService.registerCache("test_cache.dat", null);
        service = harness.start(AudioCacheService.class);
        // The fresh service is pointed at the same file before LOAD_CACHE reads it.
        service.setCurrentFile("test_cache.dat");
        service.onStartCommand(new Intent(CACHE_ACTION + "LOAD_CACHE").putExtra(FILENAME, "test_cache.dat"), 0, 1);
        harness.waitFor(() -> cache.has(CACHE + "LOADED"));
        // The loaded map must restore both the downloaded flag and the original path.
        assertTrue(service.isItemDownloaded(url));
        assertEquals(path, service.getItemPath(url));

        service.onStartCommand(new Intent(CACHE_ACTION + "DELETE").putExtra(FROM_URI, url), 0, 2);
        harness.waitFor(() -> cache.has(CACHE + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemDownloaded(url));
        // Deleting keeps the item in the map, back at READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    }

    /**
     * Drives FileDownloader through startService: one full download, one refused by MIME type, one
     * cancelled mid-transfer, and two malformed requests.
     */
    @Test
    public void fileDownloaderDownloadsRefusesHtmlAndCancelsByIntent() throws Exception {
        Recorder downloader = harness.record(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS",
                                             DOWNLOADER + "DOWNLOADED", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR");
        File tone = new File(harness.app.getCacheDir(), "tone.mp3");
        // Queued by Robolectric; waitFor delivers it through the harness.
        harness.app.startService(download(harness.url("/tone.mp3"), tone));
        harness.waitFor(() -> downloader.has(DOWNLOADER + "DOWNLOADED"));
        // The 3000-byte body arrives as a single PROGRESS broadcast between DOWNLOADING and
        // DOWNLOADED.
        assertEquals(Arrays.asList(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED"),
                     downloader.actions());
        Intent progress = downloader.last(DOWNLOADER + "PROGRESS");
        assertEquals(TONE.length, progress.getLongExtra(PACKAGE_PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(TONE.length, progress.getLongExtra(PACKAGE_PREFIX + "extra.TOTAL_BYTES", 0));
        // The Accept header comes from the request's ACCEPT_HEADER extra.
        assertEquals("audio/*", harness.lastAccept);
        assertArrayEquals(TONE, Files.readAllBytes(tone.toPath()));

        downloader.received.clear();
        File page = new File(harness.app.getCacheDir(), "page.mp3");
        // page.html is served as text/html, which download lists as unacceptable, so an ERROR is
        // expected and no file is left.
        harness.app.startService(download(harness.url("/page.html"), page));
        harness.waitFor(() -> downloader.has(DOWNLOADER + "ERROR"));
        assertFalse(downloader.has(DOWNLOADER + "DOWNLOADED"));
        assertFalse(page.exists());

        downloader.received.clear();
        File big = new File(harness.app.getCacheDir(), "big.mp3");
        String bigUrl = harness.url("/big.mp3");
        harness.app.startService(download(bigUrl, big));
        // Waiting for the first progress makes sure the cancel meets a running transfer.
        harness.waitFor(() -> downloader.has(DOWNLOADER + "PROGRESS"));
        harness.app.startService(new Intent(PACKAGE_PREFIX + "FileDownloader.action.CANCEL", null, harness.app, FileDownloader.class)
                                         .putExtra(FROM_URI, bigUrl));
        harness.waitFor(() -> downloader.has(DOWNLOADER + "CANCELLED"));
        // Unblocks the server handler so the stalled stream ends and the partial file can be
        // removed.
        harness.release.countDown();
        harness.waitFor(() -> !big.exists());
        assertEquals(bigUrl, downloader.last(DOWNLOADER + "CANCELLED").getStringExtra(FROM_URI));
        assertFalse(downloader.has(DOWNLOADER + "DOWNLOADED"));

        // a cancel that matches nothing is no download request; a request with no extras is refused
        Recorder errors = harness.record(DOWNLOADER + "ERROR");
        harness.app.startService(new Intent(PACKAGE_PREFIX + "FileDownloader.action.CANCEL", null, harness.app, FileDownloader.class)
                                         .putExtra(FROM_URI, ""));
        harness.app.startService(new Intent(harness.app, FileDownloader.class));
        harness.waitFor(() -> errors.has(DOWNLOADER + "ERROR"));
        // Only one ERROR arrives, and it carries no URL, so it belongs to the extra-less request
        // rather than the empty-URL cancel.
        assertEquals(1, errors.received.size());
        assertEquals(null, errors.last(DOWNLOADER + "ERROR").getStringExtra(FROM_URI));
    }

    /**
     * An item flagged before any cache file is chosen must still count as downloaded after
     * setCurrentFile names the first file.
     */
    @Test
    public void firstCacheFileKeepsTheItemsAlreadyInMemory() {
        AudioCacheService service = harness.start(AudioCacheService.class);
        service.setItemFlag("http://example.com/a.mp3", true);
        service.setCurrentFile("test_cache.dat");
        assertTrue(service.isItemDownloaded("http://example.com/a.mp3"));
    }

    /**
     * Builds a FileDownloader request: source URL, target path, the Accept header to send and a
     * list of refused MIME types holding only text/html.
     */
    private Intent download(String url, File to) {
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        return new Intent(harness.app, FileDownloader.class)
                .putExtra(FROM_URI, url)
                .putExtra(PACKAGE_PREFIX + "extra.TO_PATH", to.getPath())
                .putExtra(PACKAGE_PREFIX + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(PACKAGE_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
    }
}
