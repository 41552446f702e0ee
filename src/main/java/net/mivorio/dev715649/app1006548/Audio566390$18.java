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
		Audio566390.access$4600(activity);
		Audio566390.access$4800(activity);
		// Same as the metadata path, but artist, album and year are always left empty.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio566390.access$4300(activity);
		// Set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
