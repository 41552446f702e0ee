/*
 * Handles one request at a time on IntentService's worker thread. It looks up the map
 * AudioCacheService has registered under the FILENAME extra and writes it to the app-private file
 * of that name unless the service was destroyed meanwhile. It then sends one local broadcast that
 * names the outcome and echoes the file name. AudioCacheUpdater reuses enterForeground to start in
 * the foreground the same way.
 */
package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getRegisteredCache})
 * to its app-private file and replies SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1006548.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the savers with startForegroundService, so from Android O they go
     * to the foreground at once, on the service's "audio_cache" channel.
     */
    static void enterForeground(Service service) {
        // Before Android O, nothing is posted and the service stays in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            service.startForeground(R.id.audio_download_notification,
                                    new NotificationCompat.Builder(service, "audio_cache")
                                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                            .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate so the foreground notification is posted before any request is
        // handled.
        enterForeground(this);
    }

    @Override
    public void onDestroy() {
        // Read by onHandleIntent on the worker thread; volatile lets it see this change made on
        // the main thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // Stays ERROR when no map is registered under the name and when writing throws an
        // IOException.
        String reply = BROADCAST_ERROR;
        if (map != null) {
            // Checked only before writing; a stop during the write does not turn the reply into
            // CANCELLED.
            if (cancelled) {
                reply = BROADCAST_CANCELLED;
            } else {
                try {
                    map.write(this, fileName);
                    reply = BROADCAST_SAVED;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent result = new Intent(reply);
        // A receiver must list CATEGORY_DEFAULT in its filter to get this reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
