package net.mivorio.dev715649.app1006548;

final class Audio566390$18 implements Runnable {
	final /* synthetic */ Audio566390 activity;
	
	final /* synthetic */ AudioItem item;

    Audio566390$18(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
		// Same as the metadata path, but artist, album and year are always left empty.
		activity.mTrackInfoTitle = item.title;
		activity.mTrackInfoArtist = "";
		activity.mTrackInfoAlbum = "";
		activity.mTrackInfoYear = "";
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		// Set before showDialog(2) is called.
		activity.mShowingTrackInfo = true;
		activity.showDialog(2);
    }
}
