package net.mivorio.dev715649.app1006548;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    /** Tracks are played by AudioService, streaming remote ones. */
    STREAM
}
