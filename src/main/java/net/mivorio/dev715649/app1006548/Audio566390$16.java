/*
 * Passes fetched track info for one item to the activity. For failure types -3 and -1 it keeps the
 * returned page text in the activity's mLastBadHtml.
 */
package net.mivorio.dev715649.app1006548;

final class Audio566390$16 implements TrackInfoTask.Listener {
	final Audio566390 activity;
	
	final AudioItem item;

    Audio566390$16(Audio566390 activity, AudioItem item) {
       this.activity = activity; this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastMetadata info) {
    	activity.showTrackInfo(item, info);
    }

    /**
     * Other failure types are ignored, so mLastBadHtml keeps its earlier value.
     */
    public final void onError(String html, int failureType) {
		// Keep the returned page only for these failure types
		if (failureType == -3 || failureType == -1) {
			activity.mLastBadHtml = html;
		}
    }
}
