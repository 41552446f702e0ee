/*
 * Metadata callback that closes the progress dialog, fills the activity's track-info fields and
 * opens the info dialog. Title and description always come from the clicked item; artist, album
 * and year come from the result, or are blanked when it is null.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566383$17 implements TrackInfoTask.Callback {
    final Audio566383 audio;
    final AudioItem item;

    Audio566383$17(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(AudioItem trackInfo) {
        audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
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
        // The activity keeps these fields between calls, so clearing the Shoutcast field stops an
        // earlier value from showing here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set.
        audio.showDialog(Audio566383.DIALOG_TRACK_INFO);
    }
}
