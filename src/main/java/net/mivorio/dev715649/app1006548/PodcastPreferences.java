package net.mivorio.dev715649.app1006548;

import android.content.Context;

/**
 * Playback settings of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Gets the player type to use. STREAM is the only type there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
