package net.mivorio.dev715649.app1006548;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio566389 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio566389 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        audio.removeDialog(3);
        Audio566389.access$4600(audio);
        audio.trackInfoTitle = item.title;
        // A null result blanks the fields, so the dialog does not show values from a previous
        // track.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio566389.access$4300(audio);
        // The fields are filled before the dialog is shown, because the dialog reads them.
        audio.showingTrackInfo = true;
        Audio566389.access$4800(audio);
        audio.showDialog(2);
    }
}
