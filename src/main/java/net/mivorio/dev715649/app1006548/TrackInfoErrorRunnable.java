package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio566383 audio;

    TrackInfoErrorRunnable(Audio566383 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // The dialog is removed first, so it does not stay on screen behind the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
