/*
 * Receives track-info results for one item and forwards them to the activity; on error types -3 or
 * -1 it records the failing URL in lastBadHtml.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566383$16 implements TrackInfoTask.Listener {
    final Audio566383 audio;
    final AudioItem item;

    Audio566383$16(Audio566383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastMetadata info) {
        audio.onTrackInfoLoaded(this.item, info);
    }

    public final void onTrackError(String url, int errorType) {
        if (errorType == -3 || errorType == -1) {
            audio.lastBadHtml = url;
        }
    }
}
