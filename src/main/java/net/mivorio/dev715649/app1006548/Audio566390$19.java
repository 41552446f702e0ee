package net.mivorio.dev715649.app1006548;

import android.widget.Toast;

final class Audio566390$19 implements Runnable {
	final /* synthetic */ Audio566390 activity;

    Audio566390$19(Audio566390 activity) {
       this.activity = activity;
    }

    @Override
    public final void run() {
		activity.removeDialog(3);
		// Removes dialog 3 and shows a long toast in place of track info.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
