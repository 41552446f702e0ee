package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is also
 * acted on at once in onStartCommand. Every status change is written to shared preferences so
 * activities can read it through loadStatus.
 */
public class Audio566390_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 hours: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static so the playlist outlives this service instance. It is replaced just before the LOADED
	 * and EXPANDED broadcasts.
	 */
	private static Playlist sharedPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	// Broadcast-related fields
	private LocalBroadcastManager broadcastManager;
	
	public Audio566390_PlaylistManager() {
		super("Audio566390_PlaylistManager");
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running load unless a save is in progress, and cancel any running expansion.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();		
			// Handled here, on the main thread, because queued intents wait until the current one
			// finishes. A CANCEL handled only in onHandleIntent would arrive after the load or
			// expansion it meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears this flag, so later LOAD and EXPAND intents on the
				// same instance also report as cancelled.
				cancelRequested = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is also queued, and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra, playlists older than 24 hours count as stale. A value of 0 or
            	// less turns the age check off.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// Null or empty names fail at once, and the error broadcast then carries no
            	// filename.
            	if (fileName == null || "".equals(fileName)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				sendErrorBroadcast(fileName, null);
            	}
            	else {
            		Playlist playlist = loadPlaylist(fileName, maxAge);
            		// Cancellation through the flag, the loader or the expander wins over any
            		// loaded result.
            		if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            			if (playlist != null) {
            				AudioService.playlistLoaded(playlist);
                    		sendPlaylistLoadedBroadcast(playlist, fileName);
            			}
            		    else {
            				sendPlaylistNotLoadedBroadcast(fileName);
            		    }
            		}
            		else {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				sendErrorBroadcast(fileName, null);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
            	// Read once into a local so a later setSharedPlaylist cannot swap the source
            	// mid-expansion.
            	Playlist source = sharedPlaylist;
            	if (source != null) {
                	String playlistId = source.id;
	            	// All four resource ids are required. getStringArray throws
	            	// Resources.NotFoundException for the default 0.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String saveName = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null saveName passes this test. savePlaylist then rejects it with
	            	// ERROR_SAVING.
	            	boolean save = !"".equals(saveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist newPlaylist = null;
	      		    if (cancelRequested) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			sendErrorBroadcast(null, source.id);
	        			return;
	      		    }
	      		    else if (source != null) {
	      		    	final Resources resources = getResources();
	                	if (resources != null) {
			            	expander = new Playlist.PlaylistExpander(source.id, source.title);
			            	if (expander != null) {
			            		String[] songFiles = resources.getStringArray(filesResId);
			            		String[] songTitles = resources.getStringArray(titlesResId);
			            		String[] songDescriptions = resources.getStringArray(descriptionsResId);
			            		String[] songTrackTypes = resources.getStringArray(trackTypesResId);
			            		expander.description = source.description;
			            		expander.album = source.album;
			            		expander.artist = source.artist;
			            		expander.artworkUrl = source.artworkUrl;
			            		newPlaylist = expander.addTracks(songFiles, songTitles, songDescriptions, songTrackTypes).build();
			            	}
	                	}
	            	}
	      		    
	          		// A cancelled expander reports CANCELLED_EXPANDING even if build() returned a
	          		// playlist.
	          		if (expander != null && expander.isCancelled()) {
	      				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      				sendErrorBroadcast(null, playlistId);
	          		}
	          		else if (newPlaylist != null) {
	    				// Status is set before each broadcast because sendErrorBroadcast reads the
	    				// status field, and receivers may read the stored status.
	    				setStatus(PlaylistStatus.EXPANDED);
	    				AudioService.playlistExpanded(newPlaylist);
		        		sendPlaylistExpandedBroadcast(newPlaylist);
		        		if (save) {
		        			// Saving happens after the EXPANDED broadcast and moves the status on
		        			// to SAVING, then SAVED or ERROR_SAVING.
		        			savePlaylist(newPlaylist, saveName);
		        		}
	          		}
	          		else {
	          			setStatus(PlaylistStatus.ERROR_EXPANDING);
	          			sendErrorBroadcast(null, playlistId);
	          		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = sharedPlaylist;
            	String saveName = intent.getStringExtra(EXTRA_FILENAME);
            	// With no shared playlist this ends in ERROR_SAVING.
            	savePlaylist(playlist, saveName);
            }
            else if (ACTION_CANCEL.equals(action)) {
            }
		}
	}
	
	/** 
	 * Loads the playlist stored under the given file name. A positive maxAge rejects
	 * playlists older than that many milliseconds as stale.
	 * 
	 * @return The loaded playlist if it was found and fresh, else null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
	        try {
	        	// Taken before read() so the time spent loading does not count toward the age.
	        	long now = System.currentTimeMillis();
	    		loader.read(this, fileName);
				// A cancelled load returns null without changing the status set by the caller; a
				// failed one sets ERROR_LOADING.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age = now - loader.timestamp;
						// A negative age (modified time in the future) is stale too. Example:
						// maxAge 86,400,000 and a file written 25 hours ago gives an age of
						// 90,000,000, so STALE and null.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
		    				setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = loader.createPlaylist(this);
		    				setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
        	}
	        catch (FileNotFoundException e) {
        		// Must stay ahead of the IOException catch. FileNotFoundException is a subclass,
        		// and the reverse order does not compile.
        		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	        	e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist to a local file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String saveName) {
		if (playlist == null || saveName == null || "".equals(saveName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(saveName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy and CANCEL act on the saving loader rather than an
			// earlier one.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, saveName);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(saveName);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(saveName, null);
				}
			}
		}
	}

	/**
	 * Store manager status and save it in a shared preference, 
	 * so calling Activity/Activities can access it easily.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Store manager status variable visible to other threads
		this.status = status;
		// And make it available to calling UI Activity/Activities using shared preferences
		saveStatus(KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString(key, status.name());
	    		// commit() writes synchronously, so the stored status is on disk before the
	    		// broadcast that follows.
	    		editor.commit();
	    	}
		}
	}
	
    /**
     * @param context
     * @return The current status of the Service.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    /**
     * @param context
     * @return true if service is expanding playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if service is loading or expanding playlist, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return true if service is saving or expanding playlist, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 * @param context
	 * @param fileName
	 * @return
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio566390_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
    	// 0 turns off the age check, so any existing file loads however old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts a BROADCAST_PLAYLIST_SAVED message with the playlist filename if successfully saved locally.
	 * 
	 * @param fileName
	 */
	private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a BROADCAST_PLAYLIST_ERROR message with the current status and, if known, the filename and playlist ID.
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands when called, so callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts a BROADCAST_PLAYLIST_LOADED message with the filename and the loaded playlist's ID
	 * after making the playlist the shared one.
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void sendPlaylistLoadedBroadcast(Playlist playlist, String fileName) {
		if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
       		// Set before sending so receivers that call getSharedPlaylist see this playlist.
       		setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts a BROADCAST_PLAYLIST_NOT_LOADED message with the current status and the playlist filename if not loaded from local App storage.
	 * 
	 * @param fileName
	 */
	private void sendPlaylistNotLoadedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a BROADCAST_PLAYLIST_EXPANDED message with playlist ID after playlist has been successfully expanded.
	 * 
	 * @param playlist
	 */
	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers that call getSharedPlaylist get the expanded playlist.
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get action prefix for the playlist manager service.
	 * 
	 * @return String
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
