/*
 * Runnable that swaps the track-info progress dialog for the track-info dialog, filling it only
 * from the item's title and description and clearing artist, album, year and shoutcast to empty
 * strings.
 */
package net.mivorio.dev715649.app1006548;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio566383 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio566383.DIALOG_TRACK_INFO);
    }
}
