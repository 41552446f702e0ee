package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class Audio566383$19 implements Runnable {
    final Audio566383 audio;

    Audio566383$19(Audio566383 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no info dialog follows.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
