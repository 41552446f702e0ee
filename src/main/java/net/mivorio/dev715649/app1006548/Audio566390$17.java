package net.mivorio.dev715649.app1006548;

final class Audio566390$17 implements TrackInfoTask.Callback {
	final /* synthetic */ Audio566390 activity;
	
	final /* synthetic */ AudioItem item;

    Audio566390$17(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void onMetadata(AudioItem metadata) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	activity.removeDialog(3);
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
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// Set before showDialog(2) is called.
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
    }
}
