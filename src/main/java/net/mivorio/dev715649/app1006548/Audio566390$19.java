package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class Audio566390$19 implements Runnable {
	final Audio566390 activity;

    Audio566390$19(Audio566390 activity) {
       this.activity = activity;
    }

    @Override
    public final void run() {
		activity.removeDialog(Audio566390.DIALOG_GETTING_TRACK_INFO);
		// Removes the progress dialog and shows a long toast in place of track info.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
