/*
 * Fills the Audio566383 activity's track-info fields from a metadata lookup for one AudioItem,
 * then swaps the progress dialog for the track-info dialog.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566391$17 implements TrackInfoTask.Callback {
	final Audio566383 audio;
	final AudioItem item;

	Audio566391$17(Audio566383 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(AudioItem trackInfo) {
		this.audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
		this.audio.trackInfoTitle = this.item.title;
		// With null metadata the dialog still opens, with artist, album and year set to empty so
		// earlier values don't show.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio566383.DIALOG_TRACK_INFO);
	}
}
