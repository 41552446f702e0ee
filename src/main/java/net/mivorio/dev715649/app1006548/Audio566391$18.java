package net.mivorio.dev715649.app1006548;

/**
 * Shows dialog 2 with only the item's own title and description, with every looked-up field left
 * empty.
 */
final class Audio566391$18 implements Runnable {
	final Audio566383 audio;
	final /* synthetic */ AudioItem val$item;

	Audio566391$18(Audio566383 audio, AudioItem item) {
		this.audio = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown so both are never up together.
		this.audio.removeDialog(3);
		this.audio.trackInfoTitle = this.val$item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.val$item.description;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
