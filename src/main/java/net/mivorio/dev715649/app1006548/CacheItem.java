package net.mivorio.dev715649.app1006548;

/**
 * One entry of an {@link AudioCacheMap}: where a track's file is, whether it is cached, its
 * saved size (the saved position) and its status.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The persistent "file is cached" flag. */
    public boolean downloaded;
    public Status status = Status.NONE;
    public String fileName = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
