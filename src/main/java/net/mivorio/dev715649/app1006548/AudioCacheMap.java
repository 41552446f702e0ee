/*
 * Keeps a CacheItem per track key, with its file path, downloaded flag, size and status, in a
 * LinkedHashMap kept in access order. Each get makes a key the newest, and each put beyond
 * capacity evicts the least recently used key and deletes its file. Readers and setters lock the
 * map's monitor; setStatus and mergeFrom collect changes under the lock and tell the status
 * listener after releasing it. write and read save and restore the items oldest first, so a
 * reloaded map evicts in the order it had.
 */
package net.mivorio.dev715649.app1006548;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Least-recently-used map from a track key (its URI) to its {@link CacheItem}. Cached files live
 * under the app's cache directory; an evicted item's file is deleted and the result reported to
 * {@link #evictionListener}. Every status change is reported to {@link #listener}.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String tag, String path, boolean success);
    }

    /**
     * With capacity 0, each put is removed again at once, so this map never holds an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheControl.AudioCacheListener listener;
    public EvictionListener evictionListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    private String directory;

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
        // The third argument true orders entries by access, not insertion: both get and put move a
        // key to the newest end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For capacity 2 holding A then B, a get of A followed by a
                // put of C evicts B, the eldest by access.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        if (item.fileName == null || item.fileName.length() == 0)
            return;
        File file = new File(item.fileName);
        // A file that is already gone counts as a successful eviction.
        boolean success = file.delete() || !file.exists();
        if (evictionListener != null)
            evictionListener.onEvicted(key, item.fileName, success);
    }

    private void statusChanged(String key, CacheItem.Status status) {
        // Copied to a local so that a concurrent change of the field to null between the check and
        // the call cannot throw.
        AudioCacheControl.AudioCacheListener l = listener;
        if (l != null)
            l.onStatusChanged(key, status);
    }

    /** The item for key, added when unknown. */
    private CacheItem obtain(String key) {
        // get counts as an access, so obtaining a known key also makes it the newest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        // containsKey, unlike get, leaves the access order unchanged.
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** The item's file path; a key that is not in the map comes back as is if it is an absolute path. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.fileName;
        // For an unknown key, an absolute path such as one starting with a slash is taken as the
        // file itself; anything else, such as a URI with a scheme, gives the empty string.
        return (key != null && new File(key).isAbsolute()) ? key : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /** The file name a key gets in the cache directory. */
    public String getTempPath(String key) {
        // Named after the key's hash in hex, so a key hashing to 255 maps to ff.tmp; keys with
        // equal hashes share this name.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + ".tmp").getPath();
    }

    /** A path in the cache directory for key that no file uses yet. */
    public String makeTempPath(String key) {
        String base = Integer.toHexString(key.hashCode());
        File file = new File(getTempPath(key));
        // Counts up until a free name is found: if ff.tmp and ff_1.tmp exist, the result is
        // ff_2.tmp.
        for (int n = 1; file.exists(); n++)
            file = new File(getDirectory(), base + "_" + n + ".tmp");
        return file.getPath();
    }

    public synchronized String getDirectory() {
        // Built once, under the lock, from the application context's cache directory.
        if (directory == null)
            directory = new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
        return directory;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Only a real change is reported; setting the same status again stays silent.
            changed = item.status != status;
            item.status = status;
        }
        // The listener is called outside the lock, so its code runs without holding this map's
        // monitor.
        if (changed)
            statusChanged(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // The stored item itself is returned, so changes to it change the map; an unknown key gets
        // CacheItem.empty() and is not added.
        return (item != null) ? item : CacheItem.empty();
    }

    /** Copies every item of source into this map; the source's items win. */
    public void mergeFrom(AudioCacheMap source) {
        // The source is read under its own lock first and this map under its own afterwards, so
        // the two locks are never held together.
        List<Map.Entry<String, CacheItem>> merged = source.snapshot();
        List<Map.Entry<String, CacheItem>> changed = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : merged) {
                // The entries hold copies from snapshot, so later changes to the source do not
                // reach this map; a put beyond capacity can evict an item here.
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                // A key new to this map is always reported; a known key is reported only when its
                // status differs.
                if (old == null || old.status != entry.getValue().status)
                    changed.add(entry);
            }
        }
        for (Map.Entry<String, CacheItem> entry : changed)
            statusChanged(entry.getKey(), entry.getValue().status);
    }

    /** Copies of the entries, least recently used first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Fresh copies, so callers can use the list outside the lock while the map keeps
            // changing.
            CacheItem copy = new CacheItem();
            copy.downloaded = item.downloaded;
            copy.status = item.status;
            copy.fileName = item.fileName;
            copy.size = item.size;
            list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy));
        }
        return list;
    }

    /** Writes the map to the app-private file: a count, then key, path, flag, size and status per item. */
    public void write(Context context, String fileName) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing path is stored as the empty string.
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.downloaded);
                out.writeInt(item.size);
                // Stored by enum name; read turns it back with valueOf, which throws
                // IllegalArgumentException, not IOException, for a name the enum lacks.
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /** Reads a map written by {@link #write}; a missing file throws FileNotFoundException. */
    public static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Entries are put oldest first, which rebuilds the access order that write saved.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.size = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                // Put straight into items, bypassing the setters, so no status listener is told.
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
