package net.mivorio.dev715649.app1006548;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from, its title and description, and the tags read
 * from the file (artist, album, year).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The names are the values of the *_track_types arrays. */
    public enum TrackType {
        /** A file bundled in the assets, under the playlist's folder. */
        ASSET,
        /** A remote file, which can be downloaded to the cache. */
        REMOTE,
        /** A live stream. */
        LIVE,
        /** An M3U list, bundled or remote, that PlaylistExpander replaces by its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no track; no other item is the same track as it. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** True for tracks fetched over the network, whose URI is shared. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** True for remote files, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same type and URI; an item without a URI is no track. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type
                && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
