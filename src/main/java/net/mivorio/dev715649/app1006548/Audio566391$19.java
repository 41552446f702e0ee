/*
 * Closes the track-info progress dialog and tells the user, in a long toast, that track info could
 * not be fetched.
 */
package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class Audio566391$19 implements Runnable {
	final Audio566383 audio;

	Audio566391$19(Audio566383 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio566383.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
