/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying track
 * information could not be fetched.
 */
package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio566383 audio;

    TrackInfoErrorRunnable(Audio566383 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
