/*
 * Passes a track-info result for one item on to the Audio566383 object; on an error, only codes -3
 * and -1 keep the returned HTML in lastBadHtml, and other codes are dropped.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566389TrackListener implements TrackInfoTask.Listener {
    final Audio566383 audio;
    final AudioItem item;

    Audio566389TrackListener(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastMetadata info) {
        audio.onTrackInfoLoaded(item, info);
    }

    public final void onError(String html, int err) {
        if (err == -3 || err == -1) {
            audio.lastBadHtml = html;
        }
    }
}
