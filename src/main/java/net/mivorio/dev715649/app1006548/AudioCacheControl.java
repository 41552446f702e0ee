package net.mivorio.dev715649.app1006548;

/**
 * Control surface of the audio cache, implemented by {@link AudioCacheService}.
 */
public interface AudioCacheControl {

    /**
     * Told of every status change of a cached item.
     */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
