package net.mivorio.dev715649.app1006548;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    protected Object read(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            release(retriever);
            return null;
        } finally {
            try {
                asset.close();
            } catch (IOException ignored) {
                // The descriptor is no longer needed.
            }
        }
        return readTags(retriever);
    }
}
