/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through the static getStatus
 * helpers. The loaded or expanded playlist is kept in a static field that outlives the service
 * instance: expand reads its source from it, save writes it, and load and expand replace it. A
 * cancel request acts in onStartCommand on the main thread, because the worker only sees queued
 * intents after the current one finishes.
 */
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

public class Audio566383_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate; every result and error leaves the service through it as an in-process
	 * broadcast.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so once a cancel arrives, every later load or expand handled by
	 * this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value stored by setStatus; broadcastError copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist survives the service stopping and is visible to the static accessors
	 * without an instance.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio566383_PlaylistManager()
	{
		super("Audio566383_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone so the write can finish; only
		// expansion is cancelled unconditionally.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && ( expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel intent still reaches super and is queued, but onHandleIntent ignores it; the
		// real work is flagging the loader and expander that are running right now.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
		    cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);	
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is stored before the filename is checked, so pollers see it for the
				// whole time this request runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the staleness check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLI_SECS);
				if (filename == null || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if reading failed or the file was missing.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
						if (playlist == null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							if (playlist != null)
							{
								// The new playlist is stored before the broadcast is sent, so
								// receivers of PLAYLIST_LOADED can already read it through
								// getCurrentPlaylist.
								AudioService.playlistLoaded(playlist);
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
								
							}
						}
					}
				}
			}

			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist source = getCurrentPlaylist();
				String sourcePlaylistId = null;
				if (source != null)
				{
					sourcePlaylistId = source.id;
					// Absent IDs default to 0, which is not a valid resource ID, so getStringArray
					// would throw; callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, because "".equals(null) is false;
					// savePlaylist later rejects it with ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Returning here skips the expander entirely, so no expanded playlist is built
					// or broadcast.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						if (source != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Kept in the field so a cancel arriving while addTracks or build
								// runs can reach it.
								expander = new Playlist.PlaylistExpander(source.id, source.title);
								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The constructor only takes the id and title, so the
									// remaining metadata is copied over from the source before
									// building.
									expander.description = source.description;
									expander.album = source.album;
									expander.artist = source.artist;
									expander.artworkUrl = source.artworkUrl;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is tested before the null check, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							// The save runs after the EXPANDED broadcast, so receivers see the
							// expansion before the SAVED or error broadcast.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
					}
				}
				else
				{
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or expanded yet, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when reading succeeds and the file is fresh; otherwise it returns
	 * null and the status holds the reason. Example: with maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms old, age exceeds the limit, giving STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Stored in the field so onStartCommand can set its state to CANCELLED while read is
		// running.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the duration of the read doesn't add to the
				// computed age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled but not failed read sets no status here; the caller detects the
				// cancellation itself.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale
					// when a limit is set.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);						
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field; onDestroy sees status SAVING and leaves this writer
			// running.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay the same.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
	    SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
			    // commit writes synchronously, so a getStatus call made right after this returns
			    // sees the new value.
			    editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);

		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		    
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio566383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any readable file is loaded however old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(final String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads the status field at the moment of sending, so each caller calls setStatus first.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Intent filter actions and broadcasts.

	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.";
	}

	/**
	 * getActionPrefix is a method returning a literal, so these initializers don't depend on
	 * declaration order.
	 */
	private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extras carry their own literal prefix rather than getActionPrefix, so changing that method
	 * leaves these keys unchanged.
	 */
	static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1006548.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLI_SECS = 1000L * 60L * 60L * 24L;

	/**
	 * Name of the preferences file holding the status under key PREF_STATUS, shared between the
	 * service and the static getStatus.
	 */
	private static final String SETTINGS_NAME = "net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
