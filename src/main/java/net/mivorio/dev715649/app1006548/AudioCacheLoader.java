/*
 * Runs on IntentService's worker thread, one request at a time. It reads the cache map named by
 * the FILENAME extra from app-private storage, hands it to AudioCacheService.registerCache unless
 * the service was destroyed meanwhile, and sends one local broadcast whose action tells the
 * outcome. The reply echoes the request's file name and MERGE_AND_DELETE flag so the receiver can
 * match it to its request.
 */
package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its app-private file, registers it with
 * {@link AudioCacheService#registerCache} and replies LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1006548.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app1006548.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread while onHandleIntent may still be reading on the worker
     * thread; volatile makes the change visible there.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a missing or empty file name and for any read failure other than a
        // missing file.
        String reply = BROADCAST_ERROR;
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.read(this, fileName, AudioCacheService.defaultCacheSize());
                // The file is read in full before this check, so a stop during the read still
                // discards the map instead of registering it.
                if (cancelled) {
                    reply = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCache(fileName, map);
                    reply = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                reply = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(reply);
        // A local receiver's filter must list CATEGORY_DEFAULT, or this intent will not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
