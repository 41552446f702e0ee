/*
 * Tests AudioCacheMap on its own, its least-recently-used eviction and how mergeFrom combines a
 * loaded map with one held in memory, and follows the status broadcasts AudioCacheService sends
 * for one URL. Each test gets a fresh AudioCacheTest.Harness, which resets local broadcasts and
 * the registered cache maps, serves tracks over HTTP and delivers started services; tearDown
 * closes it.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.mivorio.dev715649.app1006548.AudioCacheTest.CACHE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private AudioCacheTest.Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AudioCacheTest.Harness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * Creates the map's directory, writes an empty file at the temp path for the key and records
     * it as a downloaded item, so eviction has a real file to delete.
     */
    private static String cachedFile(AudioCacheMap map, String key) throws IOException {
        new File(map.getDirectory()).mkdirs();
        String path = map.makeTempPath(key);
        new FileOutputStream(path).close();
        map.setPath(key, path);
        map.setFlag(key, true);
        return path;
    }

    @Test
    public void lruEvictionDeletesTheLeastRecentlyUsedFile() throws IOException {
        List<String> evicted = new ArrayList<>();
        // Capacity 2; the listener records each eviction as tag, path and success flag.
        AudioCacheMap map = new AudioCacheMap(2, (tag, path, success) -> evicted.add(tag + " " + path + " " + success));
        String a = cachedFile(map, "http://host/a.mp3");
        String b = cachedFile(map, "http://host/b.mp3");
        assertTrue(map.getDirectory().startsWith(harness.app.getCacheDir().getPath()));
        // Reading a touches it, so b becomes least recently used; adding c as the third item then
        // evicts b and deletes its file.
        map.isDownloaded("http://host/a.mp3");
        String c = cachedFile(map, "http://host/c.mp3");

        assertEquals(Arrays.asList("http://host/b.mp3 " + b + " true"), evicted);
        assertFalse(new File(b).exists());
        assertFalse(map.contains("http://host/b.mp3"));
        assertTrue(new File(a).exists() && new File(c).exists());
        assertTrue(map.isDownloaded("http://host/a.mp3") && map.isDownloaded("http://host/c.mp3"));
    }

    @Test
    public void mergeKeepsInMemoryItemsAndReportsTheirStatus() {
        // loaded plays the map read from a file and memory the one already held; after the merge
        // memory's values win for a, b stays as loaded, and c is added.
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath("a", "/cache/a.tmp");
        loaded.setFlag("a", true);
        loaded.setStatus("a", CacheItem.Status.DOWNLOADED);
        loaded.setStatus("b", CacheItem.Status.READY);
        AudioCacheMap memory = new AudioCacheMap(10, null);
        memory.setSizeAndStatus("a", 42, CacheItem.Status.QUEUED);
        memory.setStatus("c", CacheItem.Status.PLAYING);
        List<String> reported = new ArrayList<>();
        // Only statuses the merge changes are reported; setting b to READY again, the status it
        // already has, must add no report.
        loaded.listener = (key, status) -> reported.add(key + " " + status);

        loaded.mergeFrom(memory);
        loaded.setStatus("b", CacheItem.Status.READY);

        assertEquals(Arrays.asList("a QUEUED", "c PLAYING"), reported);
        CacheItem a = loaded.getCacheItem("a");
        assertEquals(CacheItem.Status.QUEUED, a.status);
        assertEquals(42, a.size);
        assertFalse(a.downloaded);
        assertEquals(CacheItem.Status.READY, loaded.getStatus("b"));
        assertEquals(CacheItem.Status.PLAYING, loaded.getStatus("c"));
    }

    /**
     * Collects, in arrival order, the STATUS extra of each recorded broadcast whose FILE extra
     * names the key.
     */
    private List<String> statuses(AudioCacheTest.Recorder recorder, String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.received)
            if (key.equals(intent.getStringExtra(AudioCacheTest.PACKAGE_PREFIX + "extra.FILE")))
                statuses.add(intent.getStringExtra(AudioCacheTest.PACKAGE_PREFIX + "extra.STATUS"));
        return statuses;
    }

    @Test
    public void downloadStatusFlow() throws Exception {
        AudioCacheTest.Recorder status = harness.record(CACHE + "STATUS_CHANGE");
        AudioCacheTest.Recorder cache = harness.record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE");
        AudioCacheService service = harness.start(AudioCacheService.class);
        String tone = harness.url("/tone.mp3");
        // The first download ends in DOWNLOADED; the second finds the file cached and ends in
        // ALREADY_IN_CACHE, after which the status list must hold the whole sequence through
        // READY.
        service.download(tone);
        harness.waitFor(() -> cache.has(CACHE + "DOWNLOADED"));
        service.download(tone);
        harness.waitFor(() -> cache.has(CACHE + "ALREADY_IN_CACHE"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(status, tone));
    }
}
