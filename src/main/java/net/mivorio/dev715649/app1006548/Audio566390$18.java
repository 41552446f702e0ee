/*
 * Shows the track info dialog with only the item's title and description after removing the
 * progress dialog. The other fields are set exactly as in the null-metadata path of
 * Audio566390$17.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566390$18 implements Runnable {
	final Audio566390 activity;
	
	final AudioItem item;

    Audio566390$18(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void run() {
    	activity.removeDialog(Audio566390.DIALOG_GETTING_TRACK_INFO);
		activity.mTrackInfoTitle = item.title;
		// Blanked so that values left from an earlier lookup do not appear next to this item.
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// Set before the info dialog is shown.
		activity.mShowingTrackInfo = true;
		activity.showDialog(Audio566390.DIALOG_TRACK_INFO);
    }
}
