/*
 * On the worker thread, a SET_DOWNLOADED request names a cache file, a track key and a local path.
 * The map comes from AudioCacheService when one is registered under that file; otherwise it is
 * read from the file, or started empty when no file exists. The key is set to the path, flagged
 * downloaded and given DOWNLOADED status, and the whole map is written back. One local broadcast
 * reports the outcome and carries every extra of the request.
 */
package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's),
 * saves that file and replies SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "net.mivorio.dev715649.app1006548.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev715649.app1006548.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.mivorio.dev715649.app1006548.extra.KEY";
    private static final String EXTRA_PATH = "net.mivorio.dev715649.app1006548.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no reply at all.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String reply = BROADCAST_ERROR;
        // All three extras must be non-empty; otherwise the reply is ERROR and no map is touched.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
                if (map == null) {
                    try {
                        // A map read here has no listeners, so the status change below is heard
                        // only when the registered map is used.
                        map = AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error, because the write below creates it.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Done before the cancel check, so a registered map is updated in memory even when
                // the file is not written.
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                if (cancelled) {
                    reply = BROADCAST_CANCELLED;
                } else {
                    // Writes the whole map, replacing the file's earlier contents.
                    map.write(this, fileName);
                    reply = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so the receiver gets back the action's file name, key and
        // path.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
