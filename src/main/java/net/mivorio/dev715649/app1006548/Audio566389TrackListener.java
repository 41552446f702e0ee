package net.mivorio.dev715649.app1006548;

final class Audio566389TrackListener implements StreamInfoLoader.TrackListener {
    final Audio566389 audio;
    final AudioItem item;

    Audio566389TrackListener(Audio566389 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio566389.access$2900(audio, item, info);
    }

    @Override
    public final void onError(String html, int err) {
        // The HTML is kept only for these two error codes. All other errors are ignored.
        if (err == -3 || err == -1) {
            audio.lastBadHtml = html;
        }
    }
}
