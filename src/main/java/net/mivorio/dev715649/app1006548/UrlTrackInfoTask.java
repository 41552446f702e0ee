package net.mivorio.dev715649.app1006548;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected Object read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
