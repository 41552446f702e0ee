package net.mivorio.dev715649.app1006548;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up information about a track in the background and hands it to a Listener (stream
 * metadata) or a Callback (tags). A cancelled task calls neither.
 *
 * @param <P> What the track is read from.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /** Receives the metadata of a live stream; empty() when there is none. */
    public interface Listener {
        void onTrackInfo(ShoutcastMetadata info);
    }

    /** Receives a track's tags (artist, album and year), or null when they cannot be read. */
    public interface Callback {
        void onMetadata(AudioItem tags);
    }

    private final Listener listener;
    private final Callback callback;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
        this.callback = null;
    }

    TrackInfoTask(Callback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * Reads the track, off the main thread.
     *
     * @return ShoutcastMetadata for a Listener, AudioItem tags for a Callback, or null.
     */
    protected abstract Object read(P source);

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        return sources.length > 0 ? read(sources[0]) : null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // AsyncTask calls onCancelled instead once the task is cancelled.
        if (listener != null) {
            listener.onTrackInfo(result instanceof ShoutcastMetadata
                    ? (ShoutcastMetadata) result : ShoutcastMetadata.empty());
        }
        if (callback != null) {
            callback.onMetadata((AudioItem) result);
        }
    }

    /**
     * Reads the tags of the retriever's data source, then releases it.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        try {
            AudioItem tags = AudioItem.empty();
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing is left to free.
        }
    }
}
