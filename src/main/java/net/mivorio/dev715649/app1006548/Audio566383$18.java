/*
 * Fallback that shows the track-info dialog with only the item's title and description, blanking
 * every other field. The fields are set before showDialog, in the same order the metadata callback
 * uses.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566383$18 implements Runnable {
    final Audio566383 audio;
    final AudioItem item;

    Audio566383$18(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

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
