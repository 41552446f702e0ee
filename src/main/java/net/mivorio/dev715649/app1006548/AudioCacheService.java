/*
 * Android service that owns the app's current audio cache map, keyed by source URL, and drives the
 * helper services that download files into it and save, load and update its persisted cache files.
 * Callers reach it through start intents dispatched in onStartCommand or through its public
 * methods. Work goes by intent to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their replies come back as local broadcasts to four inner receivers.
 * Those receivers update item status and re-broadcast AudioCache.broadcast actions to the rest of
 * the app. A static registry maps cache file names to maps: a map is registered under its name
 * before a save and looked up by name when a load reports in. Shared state links the flows: an
 * active-download count holds the foreground notification, a pending-URL set suppresses
 * duplicates, change and save timestamps decide whether a save is due, and in-flight save and load
 * names stop a second run of the same file.
 */
package net.mivorio.dev715649.app1006548;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Set in onCreate and used both to register the four receivers and to send every
     * AudioCache.broadcast action, so none of the broadcast helpers works before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile picks one, and
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no usable name.
     */
    private String currentFileName = "";

    /**
     * Reports what a map does when it evicts an entry: a deleted file becomes a DELETED broadcast,
     * a failed delete becomes an ERROR broadcast whose message names the path. It is attached to
     * every map this service creates or adopts from the registry.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String tag, String path, boolean success) {
            if (success)
                broadcastDeleted(tag, path);
            else
                broadcastErrorMessage(tag, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built with the instance so a map exists before onCreate; cacheListener is declared further
     * down and is still null while this initializer runs, so onCreate attaches it afterwards.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);

    /**
     * URLs handed to FileDownloader, or reported DOWNLOADING, that still await a terminal reply;
     * created lazily and set back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;

    /**
     * Number of startForeground calls not yet matched by a terminal downloader or updater reply;
     * when a reply brings it to zero or below it is clamped to 0, unsaved changes are saved and
     * the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Each receiver is non-null while it is registered with localBroadcast; onDestroy unregisters
     * and nulls all four.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file whose load waits for the current save to end; when the saver reports SAVED,
     * CANCELLED or ERROR it is loaded and cleared, and startLoad also clears it when it loads that
     * name directly.
     */
    private String queuedFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Static, so the filename-to-map registry outlives any single service instance and is
     * reachable through the public static methods; it is created on first registration as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose save is in flight, or empty; startSave skips another save of
     * the same name until the saver replies for it.
     */
    private String saverFileName;
    /**
     * The same guard for loads started through startLoad; loadAndMerge neither checks nor sets it.
     */
    private String loaderFileName;

    /**
     * lastChangeTime is stamped on every status change and after a load or merge, lastSaveTime
     * only when the saver confirms SAVED; hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Installed as each current map's listener so every status change marks the cache dirty, is
     * re-broadcast as STATUS_CHANGE with the status name and item key, and is then forwarded to
     * statusListener.
     */
    private AudioCacheControl.AudioCacheListener cacheListener = new AudioCacheControl.AudioCacheListener() {
        @Override
        public void onStatusChanged(String fileKey, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            // re-broadcast the status change
            Intent intent = new Intent();
            intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.STATUS", newStatus.name());
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILE", fileKey);
            localBroadcast.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(fileKey, newStatus);
        }
    };

    /**
     * Optional second receiver of status changes; while it is null only the broadcast is sent.
     */
    private AudioCacheControl.AudioCacheListener statusListener;

    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so content text and progress set for one
     * download stay on it until the next call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Creates the notification channel, makes sure a usable map is current, and registers the four
     * receivers; helper replies are handled only while these registrations last.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get a local broadcast manager to talk with the rest of the app
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel, and the id audio_cache here must match
        // the one getNotificationBuilder uses. Low importance with lights, vibration and badge off
        // keeps progress reposts quiet, and secret visibility hides them on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY instance is replaced with a fresh map of
        // default size before cacheListener is attached, so status changes are never routed
        // through the shared empty map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        currentCache.listener = cacheListener;

        // listen for broadcasts from FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight for this instance yet.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loaderFileName = "";
            }
        }

        // AudioCacheUpdater is started only for downloads made under a cache file other than the
        // current one, and its replies land here.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond creating the service,
     * and an unknown action is ignored. START_NOT_STICKY means the system does not recreate the
     * service on its own after killing its process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.START")) {
            ;
        } else if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
            // With no FILENAME extra, or an empty one, the current file name is used; if both are
            // empty, startSave receives an empty or null name and does nothing.
            if (cacheFileName == null || cacheFileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    cacheFileName = currentFileName;
            // With ONLY_IF_CHANGED true the save runs only when a status change is newer than the
            // last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCacheFile(cacheFileName);
        } else if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0)
                if (currentFileName != null && currentFileName.length() > 0)
                    cacheFileName = currentFileName;
            // startLoad ignores an empty name and a file whose load is already in flight.
            startLoad(cacheFileName);
        } else if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download request and is sent by
            // FileDownloaderReceiver when a DOWNLOADED reply carries AUTOPLAY and this intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev715649.app1006548.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
            // The boolean result is dropped here; callers learn the outcome only through DELETED
            // or ERROR broadcasts.
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and reposts under the one shared notification id,
     * so concurrent downloads share a single foreground notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges is true; called when
     * the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFileName, currentCache);
        }
    }

    private void saveCacheFile(String cacheFileName) {
        startSave(cacheFileName, currentCache);
    }

    /**
     * Skips a null map, an empty name or a name whose save is still in flight; for example two
     * quick saves of a.cache start one saver run, and the second is dropped until a saver reply
     * clears saverFileName. The intent carries only the file name, and the map is placed in the
     * registry under that name first.
     */
    private void startSave(String cacheFileName, AudioCacheMap cacheToSave) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheToSave != null && !cacheFileName.equals(saverFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheFileName, cacheToSave);
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", cacheFileName);
            saverFileName = cacheFileName;
            // ContextCompat starts it as a foreground service on Android O and later, and with
            // startService on earlier versions.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless the name is empty or its load is already
     * in flight; loaderFileName stays set until a LOADED reply for the current file, a cancel, a
     * not-found or an error clears it.
     */
    final void startLoad(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(loaderFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", cacheFileName);
            loaderFileName = cacheFileName;
            startService(intent);
            // Loading the queued file directly satisfies the queue, so the saver replies will not
            // start it again.
            if (cacheFileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. Example:
     * registerCache("a.cache", m) followed by registerCache("a.cache", null) leaves no map for
     * a.cache.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty or null name, before anything has been registered, and for a name
     * never registered.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        return (filename == null || filename.length() == 0 || cacheMaps == null) ? null
                : cacheMaps.get(filename);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE so its items join the current map, skipping
     * names marked not found and the current file itself. loaderFileName is not involved, so a
     * merge can run beside a normal load; the reply is handled by the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String cacheFileName) {
        if (cacheFileName.length() > 0
                && !isMarkedNotFound(this, cacheFileName)
                && !cacheFileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", cacheFileName);
            intent.putExtra("net.mivorio.dev715649.app1006548.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Writes the outgoing file under its own name before setCurrentFile switches away from it.
     */
    private void persistCurrentCache() {
        registerCache(currentFileName, currentCache);
        saveCacheFile(currentFileName);
    }

    /**
     * An unregistered name gets a fresh empty map (or, with saveCurrent, keeps the in-memory one),
     * registered at once, and a load is started. When LOADED arrives for this file, switchCache
     * runs again with saveCurrent true and merges those items into the loaded map.
     */
    private void switchCache(String cacheFileName, boolean saveCurrent) {
        AudioCacheMap newCache = getRegisteredCache(cacheFileName);
        if (newCache == null) {
            if (!saveCurrent || currentCache == null)
                currentCache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            currentCache.listener = cacheListener;
            registerCache(cacheFileName, currentCache);
            startLoad(cacheFileName);
        } else {
            // A map taken from the registry gets this service's listeners before it becomes
            // current, so its status changes and evictions reach the broadcasts here.
            newCache.evictionListener = evictionListener;
            newCache.listener = cacheListener;
            // The merge is skipped when both are the same object, as when the registry still holds
            // the map registered on the first pass.
            if (saveCurrent && currentCache != null && newCache != currentCache)
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        currentFileName = cacheFileName;
    }

    /**
     * A new non-empty name takes one of three paths: with no map it is switched to directly; with
     * no current name yet the in-memory items carry over into the new file's map; otherwise the
     * old file is saved first and a registered or fresh map takes over. Example: current a.cache,
     * call with b.cache: a.cache is registered and saved, then b.cache becomes current and, if
     * unregistered, starts empty while its load runs. The same name changes nothing.
     */
    public final void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (currentCache == null)
                switchCache(cacheFileName, false);
            else if (!cacheFileName.equals(currentFileName)) {
                if (currentFileName == null || currentFileName.length() <= 0)
                    switchCache(cacheFileName, true);
                else {
                    persistCurrentCache();
                    switchCache(cacheFileName, false);
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers go first, so replies from helpers still running are no longer handled and the
     * in-flight names are cleared. A due save still starts, but its SAVED reply can no longer
     * reach this instance. Listeners are detached because the map may stay in the static registry
     * after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.listener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: a status change at 5000 ms after a confirmed save at 4000 ms gives true; a
     * cancelled or failed save leaves lastSaveTime unchanged, so the cache stays dirty until a
     * later save succeeds.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * The set is created on first use; adding a URL already present changes nothing.
     */
    private void markPending(String from) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(from);
    }

    /**
     * Returns false rather than failing when the set or the URL is null.
     */
    final boolean isPending(String from) {
        return pendingUrls != null && from != null && pendingUrls.contains(from);
    }

    /**
     * Shorthand for enqueueDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String from) {
        return enqueueDownload(from, false, false, null);
    }

    /**
     * Built once with the channel id created in onCreate; setOnlyAlertOnce keeps progress reposts
     * from alerting again, and setOngoing keeps the notification from being swiped away while
     * downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader; false with no map, an empty URL or no connection. A downloaded flag whose
     * file no longer exists falls through to a fresh download. The overwrite argument only skips
     * that cache check, and the downloader request always carries OVERWRITE false.
     */
    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from))
            return true;
        if (currentCache != null && from != null && from.length() > 0) {
            // Example: a URL flagged downloaded whose path still exists is set READY and announced
            // with ALREADY_IN_CACHE, with no network use and no change to the foreground count.
            if (!overwrite && currentCache.isDownloaded(from)) {
                String oldFileName = currentCache.getPath(from);
                if (new File(oldFileName).exists()) {
                    currentCache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, oldFileName);
                    return true;
                }
            }
            // Offline, nothing is counted or marked and the method returns false.
            if (ConnectivityChecker.isConnected()) {
                // Only a request that reaches the downloader goes through startForeground, with an
                // empty-text notification, so every count is matched by a terminal reply.
                startDownloadForeground(getNotificationBuilder().setContentText("").build());
                // mark the item as queued
                currentCache.setStatus(from, CacheItem.Status.QUEUED);
                // create a new temporary filename in our cache directory
                new File(currentCache.getDirectory()).mkdirs();
                // The temp path is stored in the map before the intent is built, so TO_PATH reads
                // it back from there.
                currentCache.setPath(from, currentCache.makeTempPath(from));
                // start the downloader service to download the file from the given URI
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH", currentCache.getPath(from));
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file current now; the receiver compares it with
                // currentFileName to tell whether the cache was switched while the download ran.
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev715649.app1006548.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending after startService, so a repeat call for the URL returns true at
                // the top without starting a second download.
                markPending(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item QUEUED or DOWNLOADING is cancelled; the CANCELLED reply handled in
     * FileDownloaderReceiver then sets the status and releases the foreground count.
     */
    public final void cancelDownload(String from) {
        if (currentCache != null && from != null && from.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // ask the downloader service to stop this download
                Intent intent = new Intent("net.mivorio.dev715649.app1006548.FileDownloader.action.CANCEL", null,
                                           getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Handles each downloader reply only when it is tagged with the current cache file or its URL
     * is already in the current map. Other replies are ignored, except that a DOWNLOADED reply for
     * another cache file is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.AUDIO_CACHE_FILENAME");
            // False when the request was made under a different cache file, including one current
            // before a switch.
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file downloading
                String from = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        String to = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH");
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Re-marking keeps the URL pending even when DOWNLOADING is the first this
                        // instance hears of it.
                        markPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from);
                        downloadingIntent.putExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH", to);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file downloaded
                String from = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        String to = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH");
                        currentCache.setFlag(from, true);
                        currentCache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded as complete.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                        }
                        // Read before the URL leaves the set; a reply for the current file counts
                        // as pending even when the set lacks it, so its foreground count is
                        // released as well.
                        boolean wasPending = isCurrent || isPending(from);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(from, to);
                        if (wasPending) {
                            --activeDownloads;
                            // With two downloads running, the first DOWNLOADED leaves 1 and keeps
                            // the service in the foreground; the second reaches 0, saves if
                            // changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the current map also holds the URL, both branches run: the current map
                    // was updated and the pending entry removed above, so the updater's later
                    // SAVED reply broadcasts DOWNLOADED without a second decrement.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so let the updater record it there
                        String crossPath = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                            from != null && !from.isEmpty() &&
                            crossPath != null && !crossPath.isEmpty()) {
                            Intent updaterIntent = new Intent("net.mivorio.dev715649.app1006548.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                              null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every downloader extra, including AUTOPLAY and its PendingIntent,
                            // goes with the updater request, and the cache file name, KEY and PATH
                            // are set on top.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("net.mivorio.dev715649.app1006548.extra.KEY", from);
                            updaterIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PATH", crossPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the map and item status are untouched.
            if ("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // file download progress update
                String from = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        long progress = intent.getLongExtra("net.mivorio.dev715649.app1006548.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("net.mivorio.dev715649.app1006548.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH");
                        String toFileName = "";
                        if (toPath != null) {
                            // The file name is the text after the last '/' or, failing that, the
                            // last backslash; /data/cache/song.tmp becomes song.tmp, and a path
                            // with neither separator is shown whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0)
                                slash = toPath.lastIndexOf('\\');
                            toFileName = (slash < 0)
                                         ? toPath
                                         : toPath.substring(slash + 1)
                                    ;
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file cancelled
                String from = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.Status.CANCELLED);
                        // Unlike DOWNLOADED, the pending entry here is removed only when the reply
                        // counts as pending.
                        boolean wasPending = isCurrent || isPending(from);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("net.mivorio.dev715649.app1006548.FileDownloader.broadcast.ERROR".equals(action)) {
                // file download error
                String from = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || currentCache.contains(from)) {
                        currentCache.setStatus(from, CacheItem.Status.ERROR);
                        // A message is re-broadcast with the URL as FILE; with none,
                        // broadcastError sends a bare ERROR with an empty FILE.
                        String message = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FILE", from);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else broadcastError();
                        boolean wasPending = isCurrent || isPending(from);
                        if (wasPending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Sent for a download in the current map and again from AudioCacheUpdaterReceiver for a
     * cross-cache one, so listeners may hear DOWNLOADED twice for one URL.
     */
    final void broadcastDownloaded(String from, String to) {
        // re-broadcast the downloaded file path
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns true whenever a connection exists and the item is flagged downloaded, though the
     * delete itself runs later in DeleteFileTask; false with no map, an empty URL, no connection
     * or an item not downloaded. The inner else pairs with the exists check, so a missing file is
     * unflagged at once without a DELETED broadcast, and an empty path does nothing but return
     * true.
     */
    public final boolean deleteCachedFile(String url) {
        if (currentCache != null && url != null && url.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (currentCache.isDownloaded(url)) {
                    String path = currentCache.getPath(url);
                    if (path != null && path.length() > 0)
                        if (new File(path).exists())
                            new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        currentCache.setFlag(url, false);
                                        currentCache.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        else {
                            currentCache.setFlag(url, false);
                            currentCache.setStatus(url, CacheItem.Status.READY);
                        }
                    return true;
                }
            }
        }
        return false;
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH", to);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Like the accessors below, falls back to a neutral value when currentCache is null, as it is
     * after onDestroy.
     */
    public final String getCacheDirectory() {
        return (currentCache != null)
               ? currentCache.getDirectory()
               : ""
                ;
    }

    /**
     * With no map, an empty CacheItem is returned instead of null.
     */
    public final CacheItem getCacheItem(String url) {
        return (currentCache != null)
               ? currentCache.getCacheItem(url)
               : CacheItem.empty()
                ;
    }

    public final boolean containsItem(String key) {
        return (currentCache != null) ? currentCache.contains(key) : false;
    }

    public final boolean isItemDownloaded(String key) {
        return (currentCache != null) ? currentCache.isDownloaded(key) : false;
    }

    /**
     * These setters do nothing when there is no map.
     */
    public final void setItemFlag(String key, boolean downloaded) {
        if (currentCache != null)
            currentCache.setFlag(key, downloaded);
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null)
            currentCache.setSize(key, size);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(key, status);
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(key, size, status);
    }

    public final String getItemPath(String key) {
        return (currentCache != null) ? currentCache.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return (currentCache != null) ? currentCache.getTempPath(key) : "";
    }

    /**
     * Only replies for the save in flight count; a reply naming another file is ignored. Each
     * counted reply frees saverFileName and starts the queued load, but only SAVED stamps
     * lastSaveTime, so after CANCELLED or ERROR the cache stays dirty and the next saveIfChanged
     * tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (savedFilename != null)
                    if (savedFilename.equals(saverFileName)) {
                        lastSaveTime = System.currentTimeMillis();
                        Intent cacheIntent = new Intent();
                        cacheIntent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.SAVED");
                        cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cacheIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", savedFilename);
                        localBroadcast.sendBroadcast(cacheIntent);
                        saverFileName = "";
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            startLoad(queuedFileName);
                            queuedFileName = "";
                        }
                    }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (filename != null && filename.equals(saverFileName)) {
                    broadcastError();
                    saverFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded into another cache file. SAVED fires the autoplay
     * intent and always re-broadcasts DOWNLOADED, but releases the foreground count only when the
     * key is still pending, which holds when the current map did not contain the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    String cachePath = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                    }
                    if (isPending(cacheKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(cacheKey);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(cacheKey, cachePath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(cacheKey, cachePath);
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(cacheKey);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(cacheKey);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE comes from loadAndMerge; a plain LOADED counts only for the
     * current file, so a load that finishes after setCurrentFile has moved on is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.MERGE_AND_DELETE", false)) {
                        boolean cacheSwitched = false;
                        // The map registered under the merged file's name takes in the current
                        // items and becomes current, yet stays registered under currentFileName.
                        // The merged file is then deleted, marked not found and dropped from the
                        // registry, so loadAndMerge skips it from then on. Example: current
                        // a.cache, merge old.cache: both sets of items end up as a.cache's map,
                        // and notfound_old.cache is set true.
                        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(currentFileName)) {
                            AudioCacheMap newCache = getRegisteredCache(cacheFileName);
                            if (newCache != null) {
                                cacheSwitched = true;
                                newCache.evictionListener = evictionListener;
                                newCache.listener = cacheListener;
                                if (newCache != currentCache && currentCache != null)
                                    newCache.mergeFrom(currentCache);
                                currentCache = newCache;
                                registerCache(currentFileName, currentCache);
                                // the merged file is no longer needed
                                File file = getFileStreamPath(cacheFileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (cacheFileName != null && cacheFileName.length() > 0)
                                    if (cacheMaps != null)
                                        cacheMaps.remove(cacheFileName);
                            }
                        }
                        // Marking a change makes the merged map count as unsaved, so the next save
                        // writes it under the current name.
                        if (cacheSwitched) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // saveCurrent true merges the items gathered while the load ran into the
                        // loaded map.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                        // On LOADED, only this branch frees loaderFileName.
                        loaderFileName = "";
                    }
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loaderFileName)) {
                    broadcastCancelled(cacheFileName);
                    loaderFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loaderFileName)) {
                    broadcastError();
                    loaderFileName = "";
                }
            } else if ("net.mivorio.dev715649.app1006548.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.FILENAME");
                if (!intent.getBooleanExtra("net.mivorio.dev715649.app1006548.extra.MERGE_AND_DELETE", false))
                    if (cacheFileName != null && cacheFileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
            }
        }
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", cacheFileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILENAME", cacheFileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        localBroadcast.sendBroadcast(new Intent().setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.DELETED")
                                     .addCategory(Intent.CATEGORY_DEFAULT)
                                     .putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", from)
                                     .putExtra("net.mivorio.dev715649.app1006548.extra.TO_PATH", to));
    }

    /**
     * Carries no message and an empty FILE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        localBroadcast.sendBroadcast(new Intent().setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.ERROR")
                                     .addCategory(Intent.CATEGORY_DEFAULT)
                                     .putExtra("net.mivorio.dev715649.app1006548.extra.FILE", ""));
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev715649.app1006548.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev715649.app1006548.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Records the name in private SharedPreferences under notfound_ plus the name, such as
     * notfound_old.cache; apply writes in the background. This class only ever sets the flag to
     * true.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same key written by markNotFound; an empty or null name is never treated as
     * marked.
     */
    private static boolean isMarkedNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return (sp != null) && sp.getBoolean("notfound_" + cacheFileName, false);
        }
        return false;
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

}
