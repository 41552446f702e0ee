/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage through
 * local broadcasts. onStartCommand runs on the main thread before an intent is queued, so a cancel
 * can act while a download is running. It matches the cancel against the fromUri and timestamp
 * fields that onHandleIntent stores. Each download gets a new DownloadProgressListener, whose
 * cancelled flag is returned from every progress callback to FileDownloadManager. Every outgoing
 * broadcast first copies the request's extras, so receivers can tell which request it belongs to.
 */
package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; the cancel paths set the current one's flag so the running
     * transfer sees it.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Set by onDestroy and by a matching cancel; onHandleIntent reads it after the download
     * returns to choose the cancelled broadcast.
     */
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so the next onProgress call reports
        // cancellation to FileDownloadManager.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before super hands the intent to the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side always matches; otherwise the cancel must not be
                // older, e.g. cancel 100 against current 200 fails, so a stale cancel cannot stop
                // a newer download.
                final boolean timestampMatches =
                        timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // && binds tighter than ||, so a null fromUri cancels whatever is running, while
                // an empty string never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the URI of the running download, not the one carried by the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    final class DownloadProgressListener implements FileDownloadManager.Listener {

        private Intent originalIntent;
        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        @Override
        public final int getBufferSize() {
            // Takes 5% of the total size, with a floor of 2097152 bytes; e.g. 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 500,000 and is raised to 2097152.
            // Before setTotalBytes is called, totalBytes is 0, which yields the floor.
            return Math.max((int) (totalBytes * .05),2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts are sent, and true is returned on each
            // later call.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts, so a cancel arriving meanwhile has something to match
        // against.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null fromUri here, since either missing value triggers
        // it.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked first, so a download that returned a file still reports
        // cancelled; a null file after an IOException sends nothing more, because downloadFile
        // already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (outputFile != null) {
            broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File result = null;

        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, the file name is guessed from the URI alone, with no content
            // disposition or MIME type; a null guess throws instead of broadcasting.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    toFile = new File(toFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // With overwrite off and the file already present, the existing file is returned with
            // no download, so only a downloaded broadcast follows.
            if (overwrite || !toFile.exists()) {
                // A full-mode Wi-Fi lock keeps the radio active during the transfer.
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // it however the acquire went.
                        wifiLock.setReferenceCounted(false);
                        /* a failed acquire is logged and the download goes on */
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);
                    // The listener gets its own copy of the request intent, used for its progress
                    // broadcasts.
                    listener = new DownloadProgressListener(fromUri, new Intent(intent));
                    FileDownloadManager.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                    // Reached only when download returns without an IOException.
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // Released only if actually held, since the acquire may have failed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }
        return result;
    }

    public static final String ACTION_CANCEL = "net.mivorio.dev715649.app1006548.FileDownloader.action.CANCEL";

    /**
     * Actions of the outgoing local broadcasts, each sent with CATEGORY_DEFAULT and the request's
     * extras.
     */
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev715649.app1006548.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1006548.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1006548.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app1006548.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app1006548.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app1006548.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app1006548.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app1006548.extra.TIMESTAMP";

    /**
     * Set only on outgoing broadcasts, never read from requests.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app1006548.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app1006548.extra.TOTAL_BYTES";

    /**
     * Read by onHandleIntent as an ArrayList of strings and passed to FileDownloadManager.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app1006548.extra.UNACCEPTABLE_MIME_TYPES";

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Request extras are copied first, so the putExtra calls below replace any request
            // values under the same keys.
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies the extras straight from the request intent rather than through its Bundle.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }


}
