/*
 * Callback that closes the track-info progress dialog, fills the track-info fields and shows the
 * track-info dialog once metadata arrives.
 */
package net.mivorio.dev715649.app1006548;

final class TrackInfoLoadedCallback implements TrackInfoTask.Callback {
    final Audio566383 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onMetadata(AudioItem trackInfo) {
        audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
        // Title and description always come from the item, never from the fetched metadata.
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio566383.DIALOG_TRACK_INFO);
    }
}
