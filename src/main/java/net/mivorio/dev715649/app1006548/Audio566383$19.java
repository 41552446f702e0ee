package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class Audio566383$19 implements Runnable {
    final Audio566383 audio;

    Audio566383$19(Audio566383 audio) {
        this.audio = audio;
    }

    public final void run() {
        audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
        // The progress dialog is closed and no info dialog follows.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
