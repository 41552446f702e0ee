/*
 * Passes a track-info lookup result for one AudioItem back to the Audio566383 activity.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566391$16 implements TrackInfoTask.Listener {
	final Audio566383 audio;
	final AudioItem item;

	Audio566391$16(Audio566383 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastMetadata result) {
		this.audio.onTrackInfoLoaded(this.item, result);
	}

	public final void onBadHtml(String html, int resultCode) {
		// Only result codes -3 and -1 keep the HTML on the activity; other codes drop it.
		if (resultCode == -3 || resultCode == -1)
			this.audio.lastBadHtml = html;
	}
}
