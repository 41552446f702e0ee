package net.mivorio.dev715649.app1006548;

final class Audio566390$17 implements TrackMetadataListener {
	final /* synthetic */ Audio566390 activity;
	
	final /* synthetic */ AudioItem item;

    Audio566390$17(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
    	// Dialog 3 is removed before dialog 2 is shown.
    	activity.removeDialog(3);
		Audio566390.access$4600(activity);
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio566390.access$4300(activity);
		// Set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		Audio566390.access$4800(activity);
		activity.showDialog(2);
    }
}
