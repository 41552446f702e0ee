package net.mivorio.dev715649.app1006548;

/**
 * What a SHOUTcast server's status page tells about its stream.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream source is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** Bitrate in kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Gets the shared instance that stands for "no metadata"; compare with ==.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Gets the title of the song playing, or "" when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
