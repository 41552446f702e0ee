package net.mivorio.dev715649.app1006548;

/**
 * What a player can do with the track it holds.
 */
public interface PlaybackCapabilities {
    enum Capability {
        /** The track has a known length, so it can be sought. Live streams cannot. */
        SEEK_TO
    }

    boolean hasCapability(Capability capability);
}
