/*
 * Shows the track-info dialog for one AudioItem with only its title and description, after closing
 * the progress dialog.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566391$18 implements Runnable {
	final Audio566383 audio;
	final AudioItem item;

	Audio566391$18(Audio566383 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
		this.audio.trackInfoTitle = this.item.title;
		// These fields are set to empty so values from an earlier lookup don't reappear in the
		// dialog.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio566383.DIALOG_TRACK_INFO);
	}
}
