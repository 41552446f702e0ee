/*
 * Fills the activity's track info fields from the item and from the fetched metadata, then
 * replaces the progress dialog with the track info dialog. When the metadata is null, artist,
 * album and year are blanked.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566390$17 implements TrackInfoTask.Callback {
	final Audio566390 activity;
	
	final AudioItem item;

    Audio566390$17(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void onMetadata(AudioItem metadata) {
    	// The progress dialog is removed before the info dialog is shown.
    	activity.removeDialog(Audio566390.DIALOG_GETTING_TRACK_INFO);
		activity.mTrackInfoTitle = item.title;
		if (metadata != null) {
			activity.mTrackInfoArtist = metadata.artist;
			activity.mTrackInfoAlbum = metadata.album;
			activity.mTrackInfoYear = metadata.year;
		} else {
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		// Always cleared on this path, so Shoutcast text from an earlier lookup is never shown
		// with this item.
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// Set before the info dialog is shown.
		activity.mShowingTrackInfo = true;
		activity.showDialog(Audio566390.DIALOG_TRACK_INFO);
    }
}
