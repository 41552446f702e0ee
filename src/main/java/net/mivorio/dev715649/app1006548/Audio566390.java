package net.mivorio.dev715649.app1006548;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the adapter's click and context-menu listener and also handles the mini player's button
 * clicks. mPlaylist is the list on screen and mPlayerService the bound player. After
 * onServiceConnected both can refer to one Playlist object, so a change made through one is seen
 * through the other.
 */
public class Audio566390 extends MivorioActivity
		implements AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * File name given to the playlist manager for every load, save and expand request, and for the
	 * load PendingIntent attached to download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio566390_playlist.json";

	/**
	 * Used only by the no-argument getPreferences below, which stores the repeat and shuffle
	 * modes. The list scroll state goes through Activity.getPreferences(int), which is a separate
	 * preferences file named after the activity.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev715649.app1006548.AudioActivity";
	/**
	 * Id given to each playlist this screen builds, both the direct build in onCreate and the
	 * expander in expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio566390/playlist_2";
	/**
	 * Launch intent extra with the index of the track to play once the player is bound or the
	 * adapter is refreshed. The value -1 means no auto-play.
	 */
	private static final String AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys written by saveListState into the activity's own preferences. KEY_LIST_INDEX is read
	 * back by restoreListScroll to scroll the list to the same row.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Values are stored as enum constant names and parsed back with valueOf by loadRepeatModePref
	 * and loadPlaylistModePref.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Extras on intents sent to AudioService. PLAYER_TYPE_KEY carries PlayerType.ordinal(), not
	 * the enum itself.
	 */
	final static String PLAYER_TYPE_KEY = "net.mivorio.dev715649.app1006548.extra.PLAYER_TYPE";
	final static String PLAYLIST_ID_KEY = "net.mivorio.dev715649.app1006548.extra.PLAYLIST_ID";
	final static String TRACK_INDEX_KEY = "net.mivorio.dev715649.app1006548.extra.TRACK_INDEX";

	/**
	 * Actions the AudioServiceReceiver registers for in onStart. The receiver drops every one of
	 * them unless the service is playing this screen's playlist.
	 */
	private static final String BROADCAST_STATE_CHANGED = "net.mivorio.dev715649.app1006548.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev715649.app1006548.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "net.mivorio.dev715649.app1006548.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "net.mivorio.dev715649.app1006548.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1006548.broadcast.ERROR";

	/**
	 * Result actions that SetRingtoneReceiver turns into a success or failure toast after
	 * setSystemSound starts SetRingtoneService.
	 */
	private static final String RINGTONE_SET = "net.mivorio.dev715649.app1006548.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "net.mivorio.dev715649.app1006548.SetRingtoneService.ERROR";

	/**
	 * Actions PlaylistManagerReceiver listens for. LOADED and EXPANDED mean a new playlist is
	 * waiting in the manager's shared slot, and NOT_LOADED triggers an expand.
	 */
	private static final String PLAYLIST_LOADED = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.broadcast.ERROR";

	/**
	 * Ids for the legacy showDialog mechanism. DIALOG_GETTING_TRACK_INFO is a spinner whose
	 * onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO shows the collected fields once the
	 * fetch ends.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups.
	private static final int AUDIO_SETRINGTONE = 1;
	/**
	 * Group ids only: onCreateContextMenu passes the track index as the item id, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int AUDIO_SETNOTIFICATION = 2;
	private static final int AUDIO_SETALARM = 3;
	private static final int AUDIO_SHARE_CURRENT = 4;
	private static final int AUDIO_GETTRACKINFO = 6;
	/**
	 * This group and those after it each select a download, cache or playback action in
	 * onContextItemSelected, which acts on the track index carried as the menu item id.
	 */
	private static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_ADDTOCACHE = 12;
	private static final int AUDIO_REMOVEFROMCACHE = 13;
	private static final int AUDIO_PLAYTRACK = 14;
	private static final int AUDIO_PLAYITEM = 15;
	private static final int AUDIO_PLAYITEM_PAUSE = 16;
	private static final int AUDIO_PLAYITEM_STOP = 17;
	private static final int AUDIO_PLAYITEM_RESTART = 18;
	private static final int AUDIO_REMOVECACHEDFILE = 19;

	// Permission request codes.
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * Each value doubles as the permission request code passed to requestPermissions and as
	 * mPendingRequestCode, so onRequestPermissionsResult can map the result back to the sound
	 * type.
	 */
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. It differs from 1 to 3, so
	 * onActivityResult can tell this result apart from the sound request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Ringtone types passed to the ringtone service.
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Types passed to SetRingtoneService. getRingtoneTypeName accepts only 1, 2 and 4 and throws
	 * for any other value.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

	private static boolean sAutoPlayEnabled = true;
	/**
	 * Shared by all instances of this screen. isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * Darker vibrant colour from the toolbar swatch. It is applied as the mini controller
	 * background only when the swatch supplies one.
	 */
	private int mToolbarColor;
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the saved state, and
	 * updateNowPlayingUi compares it with the no_track string to decide whether the service's
	 * title should replace it.
	 */
	private String mStatusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the bind completes,
	 * which is why nearly every use checks it first.
	 */
	private AudioService mPlayerService;
	private AudioServiceReceiver mAudioServiceReceiver;
	private boolean mCacheServiceBound;
	/**
	 * Holds the return value of bindService. onStop unbinds the cache connection only when this is
	 * true, and a refused bind leaves it false so the next onStart tries again.
	 */
	private boolean mCacheBindRequested;
	private AudioCacheService mCacheService;
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	private SetRingtoneReceiver mRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it outright.
	 */
	private CacheSyncTask mCacheSyncTask;
	private View mTrackInfoView;
	/**
	 * Track-info dialog content. These fields are saved in onSaveInstanceState and written into
	 * the dialog views by onPrepareDialog each time DIALOG_TRACK_INFO is shown.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null only while the spinner dialog is up, and if
	 * it is restored as non-null, onCreate treats the info dialog as showing.
	 */
	AudioItem mTrackInfoItem;
	/**
	 * Running info fetch. It is cancelled when the spinner dialog is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * URL that hasNewBadHtml compares against. Because the field is volatile, a read on any thread
	 * sees the latest write.
	 */
	volatile String mLastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than the direct resource
	 * build. It decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean mPlaylistIsExpandable;
	private boolean mPendingAutoPlay;
	private boolean mConfigRetained;
	protected RecyclerView mRecycler;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * Refresh action item. It is null until onCreateOptionsMenu runs, or when the menu drops the
	 * refresh item.
	 */
	private MenuItem mRefreshItem;
	/**
	 * Records a spinner request made before mRefreshItem existed. onCreateOptionsMenu starts the
	 * spinner when it sees the flag, and the flag is kept in the saved state.
	 */
	private boolean mStartProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
	 */
	private boolean mNeedRefreshAction;
	/**
	 * True while the track-info dialog is on screen. Both of its dismiss paths clear it, and
	 * onSaveInstanceState reads it to decide whether to save the scroll offset.
	 */
	boolean mShowingTrackInfo;
	private Playlist mPlaylist;
	private AudioCacheControl mPendingLoader;
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTotalTimeView;
	private TextView mTrackTitleView;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppInfo.getNameId, and it names the app in
	 * the fallback share text.
	 */
	int mDefaultTitleRes = -1;
	/**
	 * Together with mPendingTrackIndex this holds a sound request across the rationale dialog, the
	 * system permission prompt and the write-settings screen. -1 in both means nothing is pending.
	 */
	private int mPendingRequestCode = -1;
	private int mPendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart. The service receives only its ordinal.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the old text instead of opening
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the mini controller views. They keep these translucent white defaults until
	 * applyThemeColors replaces them.
	 */
	private int mPrimaryColor = 0xDFFFFFFF;
	private int mSecondaryColor = 0xDFFFFFFF;
	/**
	 * mBound is set by the connection callbacks. mBindingPending is set when bindService is called
	 * and cleared in onStop, which keeps onStart from binding twice and tells onStop to unbind.
	 */
	private boolean mBound = false;
	private boolean mBindingPending = false;
	private boolean mRingtoneMenuEnabled = true;
	private boolean mNotificationMenuEnabled = true;
	private boolean mAlarmMenuEnabled = true;
	private boolean mShareMenuEnabled = true;
	private boolean mShareOptionEnabled = true;
	/**
	 * Visibility the next blink tick applies to the current-time text.
	 */
	private boolean mBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private int mDisplayRotation = -1;
	/**
	 * Track index from the launch intent, or -1. It is reset to -1 after one play attempt, so the
	 * auto-play runs at most once.
	 */
	private int mAutoPlayTrack = -1;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Reads the service out of the binder's service reference. The code below checks
			// mPlayerService for null before using it.
			mPlayerService = (AudioService) ((ServiceBinder) service).service.get();
			mBound = true;
			updateNowPlayingUi();
			isSeekDebugEnabled();
			// A service already paused on this playlist resumes the blinking time display, which
			// is the only paused cue.
			if (mPlayerService != null && isPlayingCurrentPlaylist()
					&& mPlayerService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that isSameAs this one, the
			// service's object is adopted so both share its current index and state. If the
			// service holds nothing or an empty list, this screen's list is handed over. A service
			// holding a different non-empty list is left as it is.
			if (mPlaylist != null && mPlayerService != null) {
				Playlist serviceList = mPlayerService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (mPlaylist.isSameAs(serviceList)) {
						// The service already holds this playlist, so use its copy.
						mPlaylist = serviceList;
						mPlayerService.playerType = mPlayerType.ordinal();
						mPlayerService.setAutoResume(isAutoStartEnabled());
						isAutoStartEnabled();
						AudioListAdapter adapter = (AudioListAdapter) mRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					mPlayerService.setPlaylist(mPlaylist);
					mPlayerService.playerType = mPlayerType.ordinal();
					mPlayerService.setAutoResume(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				// Auto-play requested by the launch intent runs here once the service exists, and
				// the field is reset so the track does not play again later.
				if (mAutoPlayTrack >= 0) {
					playTrack(mAutoPlayTrack);
					mAutoPlayTrack = -1;
					mPendingAutoPlay = false;
				} else if (mPendingAutoPlay) {
					playTrack(0);
					mPendingAutoPlay = false;
				}
			}
			// Shuffle and repeat indicators are redrawn last, so getPlaylistMode and getRepeatMode
			// can fall back on the service when needed.
			updatePlaylistIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			mCacheServiceBound = true;
			// The cache service is pointed at its working file, and the per-screen cache file is
			// merged in before the first sync reads item states.
			mCacheService.setCurrentFile("audio_cache.dat");
			mCacheService.loadAndMerge("Audio566390_cache.dat");
			startCacheSync();
			isAutoStartEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCacheServiceBound = false;
			mPendingLoader = null;
			// Rows stop querying a cache service that is gone. The next bind hands a fresh one
			// over through startCacheSync.
			if (mRecycler != null && mRecycler.getAdapter() != null) {
				((AudioListAdapter) mRecycler.getAdapter()).setCacheService(null);
			}
			isAutoStartEnabled();
		}
	};

	/** Toggles the current time text on and off while paused. */
	private final Blinker mBlinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeView != null) {
				// mBlinkVisible flips once applied, so each tick shows the opposite of the last
				// one.
				if (mBlinkVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				} else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/** Keeps track of the current playing time and updates the seek bar accordingly. */
	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mPlayerService != null) {
				if (mSeekBar != null) {
					int position = mPlayerService.getCurrentPosition();
					// A position of -1 means the player has none. ProgressBar clamps -1 to 0, and
					// the time text shows 0:00.
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reschedules itself once a second only while playing. After a
					// pause or stop the chain ends until updateNowPlayingUi posts it again.
					if (mPlayerService.isPlaying()) {
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
					return;
				}
				isSeekDebugEnabled();
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Answers from the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio566390_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: views and the list are set up first, saved state is restored next,
		// and only then is the playlist built or requested, because refreshPlaylistAdapter needs
		// mRecycler and mLayoutManager.
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio566390_activity_title);

		ViewStub miniController = (ViewStub) findViewById(R.id.music_controls);
		if (miniController != null) {
			miniController.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps whatever id its own layout declares
			// instead of taking one from the stub. Later lookups by R.id.music_controls find it
			// only if that layout gives it that id.
			miniController.setInflatedId(View.NO_ID);
			// ViewStub.inflate replaces the stub with the music_controls layout. The stub is
			// hidden only if no view comes back.
			View inflated = miniController.inflate();
			if (inflated == null) {
				miniController.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up lazily, and a listener is attached only to those the layout
		// contains. updatePlayPauseButtons repeats the same lookup for play and pause.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		mRecycler = (RecyclerView) findViewById(R.id.recycler);
		// Item changes do not resize the RecyclerView itself, so it can skip full layout passes
		// when rows change.
		mRecycler.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecycler.setLayoutManager(mLayoutManager);

		if (mDefaultTitleRes == -1) {
			mDefaultTitleRes = AppInfo.getNameId(this);
		}

		boolean showingTrackInfo;

		// Restore everything from the saved instance state.
		if (savedInstanceState != null) {
			// The local flag also becomes true when a fetch was under way, because mTrackInfoItem
			// was saved. Its only use is choosing the playlist max age below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = showingTrackInfo;
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mTrackInfoItem != null) {
				showingTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mStatusText = savedInstanceState.getString("StatusText");
			// Shows the last title again right away, before the service reconnects and
			// updateNowPlayingUi runs.
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		// Read on the first create only, so a recreated screen does not play the track again.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_INDEX, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		mPendingAutoPlay = false;

		// While the manager is already loading or expanding, no new request is sent. The reply is
		// handled by PlaylistManagerReceiver once onStart registers it.
		if (!Audio566390_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandable playlists are loaded by the playlist manager.
			mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio566390_track_types, R.array.Audio566390_track_files);
			if (mPlaylistIsExpandable) {
				mNeedRefreshAction = true;
				// A normal start accepts a saved playlist up to one day old, which is 86,400,000
				// ms. When the info dialog is up or its fetch was pending, 0 is passed instead.
				long maxAgeMillis = (!mShowingTrackInfo && !showingTrackInfo) ? TimeUnit.DAYS.toMillis(1) : 0L;
				requestPlaylistLoad(maxAgeMillis);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with no manager involved.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander withResources = expander.addTracks(this,
						R.array.Audio566390_track_files,
						R.array.Audio566390_track_titles,
						R.array.Audio566390_track_descriptions,
						R.array.Audio566390_track_types);
				withResources.updateMode = Playlist.UpdateMode.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = getRepeatMode();
				// Same activityClassName as expandPlaylist sets.
				withResources.activityClassName = getClass().getName();
				mPlaylist = withResources.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags are computed here. After recreation the values
				// restored from the saved state are kept.
				mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio566390_track_types, R.array.Audio566390_track_files);
			}
			// The spinner is requested now. If the menu does not exist yet, it starts from
			// onCreateOptionsMenu through mStartProgressWhenReady.
			if (Audio566390_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			mDisplayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Sets mPrimaryColor, from the toolbar theme's primary text colour when defaultColor is -1 and
	 * from defaultColor otherwise. mSecondaryColor comes from the theme, with the primary colour
	 * as its fallback. The primary colour tints the transport buttons, title and times, and the
	 * secondary colour tints the shuffle and repeat indicators. Because opaque white, 0xFFFFFFFF,
	 * equals -1 as an int, passing white here takes the theme path.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int newThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (newThemeRes != 0) {
				mPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, newThemeRes));
			}
		} else {
			mPrimaryColor = defaultColor;
		}
		mSecondaryColor = mPrimaryColor;

		// The theme attribute is looked up again so the secondary colour is derived even when an
		// explicit primary colour was given.
		int newThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (newThemeRes != 0) {
			mSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, newThemeRes), mPrimaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTrackTitle = (TextView) findViewById(R.id.track_title);
		if (currentTrackTitle != null) {
			currentTrackTitle.setTextColor(mPrimaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(mPrimaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(mPrimaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColorDarker, int defaultColor) {
		// -1 means the swatch has no vibrant colour, so the controller background stays as it is
		// while the text colours are still updated.
		if (vibrantColorDarker != -1) {
			mToolbarColor = vibrantColorDarker;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(mToolbarColor);
			}
		}
		applyThemeColors(defaultColor);
	}

	private static String getBroadcastEventName() {
		// Lower-casing "Audio" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on every start, so a preference change takes effect when
		// the screen returns to the foreground.
		mPlayerType = PodcastPreferences.getPlayerType(this);
		if (!mBound && !mBindingPending) {
			mBindingPending = true;
			// The bind intent carries the START action and the player type, so the service sees
			// them when it is created by this bind.
			Intent bindIntent = new Intent("net.mivorio.dev715649.app1006548.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra(PLAYER_TYPE_KEY, mPlayerType.ordinal());
			bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
		}
		if (!mCacheBindRequested) {
			// bindService returns false when the service cannot be bound. The flag then stays
			// false and the next onStart tries again.
			mCacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so every onStart registers each receiver exactly once.
		if (mAudioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
			}
		}
		if (mAudioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1006548.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			mBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
		}
		if (mRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
			intentFilter.addAction(RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneReceiver = new SetRingtoneReceiver();
			if (mRingtoneReceiver != null) {
				mBroadcastManager.registerReceiver(mRingtoneReceiver, intentFilter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
			intentFilter.addAction(PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the bar from whatever the service knows. Until the bind completes this resets
		// the bar to the no-track state.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists need refreshing after a restart. A resource-built list is
		// already complete.
		if (!mPlaylistIsExpandable) {
			return;
		}
		AdLoader.resume();
		PlaylistStatus playlistStatus = Audio566390_PlaylistManager.loadStatus(this);
		// EXPANDED status re-expands from resources, and SAVED status loads the saved file if it
		// is at most a day old. Any other status does nothing here.
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			// Reload the playlist if the saved copy is older than a day.
			requestPlaylistLoad(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Save position for onResume().
		saveListState();
		mConfigRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Write the playlist to storage unless the playlist manager is already busy with it.
		if (mPlaylistIsExpandable && !Audio566390_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (mCacheSyncTask != null) {
			// The sync task is cancelled before the cache service is unbound, so its loop stops at
			// the next isCancelled check instead of working on a released service.
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}
		// mBindingPending marks that bindService was called. Unbinding resets both flags, so the
		// next onStart binds again.
		if (mBindingPending) {
			unbindService(mConnection);
			mBound = false;
			mBindingPending = false;
		}
		if (mCacheBindRequested) {
			unbindService(cacheConnection);
			mCacheBindRequested = false;
			mCacheServiceBound = false;
			mCacheService = null;
		}
		if (mAudioServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mAudioCacheServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
			mAudioCacheServiceReceiver = null;
		}
		if (mRingtoneReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
			mRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		// Dropping the cached title and seek bar views forces a fresh lookup after restart. A null
		// mTrackTitleView also lets updateNowPlayingUi take the title from the service.
		mTrackTitleView = null;
		mSeekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps a late result from posting dialog work to a destroyed
		// activity.
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mTrackInfoItem = null;
		mPlayerService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears it
		// again.
		mConfigRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
		}
		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last saved value in mTrackInfoScrollY is kept.
		if (mShowingTrackInfo && (mTrackInfoView != null)) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		outState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an expander with no tracks, carrying only the id, modes and activity class, and
	 * places it in the manager's shared slot before starting the manager. The manager gets the
	 * resource array ids, the file name and SAVE_AFTER_EXPANDING=true. The expanded list arrives
	 * as PLAYLIST_EXPANDED and is read back from the same shared slot.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566390_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio566390_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566390_track_files);
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566390_track_titles);
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566390_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566390_track_types);
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, and later calls swap the playlist into it. The list
	 * position and the cache sync are then restored. Pending auto-play starts only when the
	 * service is stopped, or paused on a different playlist. For example, with mAutoPlayTrack 3
	 * and the service paused on this same list, nothing plays, but the request is still cleared.
	 */
	private void refreshPlaylistAdapter() {
		if (mRecycler == null) {
			return;
		}
		if (mRecycler.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio566390);
			mRecycler.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)mRecycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		restoreListScroll();
		startCacheSync();
		if ((mPlaylist != null) && (mPlayerService != null)) {
			if (mAutoPlayTrack >= 0) {
				boolean playlistMatches = mPlaylist.isSameAs(mPlayerService.getPlaylist());
				if (mPlayerService.isStopped() || (mPlayerService.isPaused() && !playlistMatches)) {
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
				mPendingAutoPlay = false;
			} else if (mPendingAutoPlay) {
				boolean playlistMatches = mPlaylist.isSameAs(mPlayerService.getPlaylist());
				if (mPlayerService.isStopped() || (mPlayerService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				mPendingAutoPlay = false;
			}
		}
	}

	/** Hands the cache service to the adapter and syncs the cache states of the shown playlist. */
	private void startCacheSync() {
		if (mRecycler != null && mRecycler.getAdapter() != null) {
			((AudioListAdapter) mRecycler.getAdapter()).setCacheService(mCacheService);
		}
		if (mCacheService == null || mPlaylist == null) {
			return;
		}
		// Cancelling the old task keeps two syncs from writing item states at the same time.
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
		}
		mCacheSyncTask = new CacheSyncTask();
		// The task reads the activity's fields from its background thread through this reference.
		mCacheSyncTask.activity = this;
		mCacheSyncTask.execute();
	}

	@Override
	public final void onItemClicked(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getBroadcastEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first, even when the service is missing, so the selection
	 * is kept. Play is sent only when the adapter has an item at that index and the service is
	 * bound. The playlist, the player type and autoResume=false are set on the service before the
	 * PLAY action carries the index. If the service is not bound yet, the same intent is used to
	 * bind it.
	 */
	private void playTrack(int index) {
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)mRecycler.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item == null || mPlayerService == null) {
			return;
		}
		mPlayerService.setPlaylist(mPlaylist);
		mPlayerService.playerType = mPlayerType.ordinal();
		mPlayerService.setAutoResume(false);
		Intent intent = new Intent(mPlayerService.getPlayAction(), null,  Audio566390.this, mPlayerService.getClass());
		intent.putExtra(TRACK_INDEX_KEY, index);
		startService(intent);
		// Clearing mTrackTitleView makes updateNowPlayingUi take the title from the service, as it
		// only does so when mTrackTitleView is null or the title is missing or the no_track text.
		mTrackTitleView = null;
		// When not yet bound, onServiceConnected refreshes the bar. When bound, it is refreshed
		// here.
		if (!mBound) {
			mBindingPending = true;
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlayingUi();
		}
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, and stores the name
	 * with commit, which writes synchronously. A toast appears only for a non-empty message. The
	 * menu passes null, and the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
		if (mPlayerService != null) {
			mPlayerService.setRepeatMode(repeat);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffle;
			// Choosing SHUFFLE reorders the list at once. Returning to SEQUENTIAL only changes the
			// mode, and the current order is kept.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (mPlayerService != null) {
			serviceList = mPlayerService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffle;
			// The service list is shuffled separately only when hasSameOrder reports an order
			// different from mPlaylist. This avoids a second shuffle when the first one already
			// reached the service's list, as happens when both fields hold one object.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (mPlaylist == null || !serviceList.hasSameOrder(mPlaylist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffle.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins. The fallbacks (playlist, then service, then OFF) apply only when
	 * loadRepeatModePref gives null, which happens only if getPreferences returns null. A missing
	 * key already yields OFF through the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			} else if (mPlayerService != null) {
				repeatMode = mPlayerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = loadPlaylistModePref();
		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			} else if (mPlayerService != null) {
				shuffleMode = mPlayerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			// A missing key falls back to OFF. valueOf throws IllegalArgumentException for a
			// stored name that is not a RepeatMode constant.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadPlaylistModePref() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences preferences = getPreferences();
		if (preferences != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
			// constant.
			shuffle = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffle;
	}

	private void restoreListScroll() {
		// This is Activity.getPreferences(int), not the no-argument helper above, so the key is
		// read from the activity's own file. A missing key scrolls to row 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
			if (mLayoutManager != null) {
				mLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (mLayoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
			// visible, and row 0 is stored instead.
			int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (mPlaylist != null) {
						// The playlist state and current index are written alongside the scroll
						// row when a playlist exists.
						editor.putString(KEY_PLAYER_STATE, mPlaylist.state.name());
						editor.putInt(KEY_CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as an action with the share
		// icon. When it is disabled, the item is removed.
		if (mShareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh exists only for expandable playlists. A spinner requested before the menu
		// existed starts now that mRefreshItem is set.
		if (mNeedRefreshAction) {
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Defers to the base class's three-argument variant for the rest of the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the radio item that matches the current mode, so the submenus open with
				// the right choice marked. Any shuffle mode other than SEQUENTIAL checks the "on"
				// item.
				MenuItem m = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any unlisted repeat mode keep repeat_mode_off checked.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem m = subMenu.findItem(id);
				if (m != null) {
					m.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
			} break;
			case R.id.refresh: {
				// The scroll row is saved before re-expanding, so the refreshed list reopens at
				// the same place.
				saveListState();
				expandPlaylist();
				getBroadcastEventName();
				getActivityTitleForAnalytics();
				consumed = true;
			} break;
			// Repeat choices are consumed only when a playlist exists. Without one they pass on to
			// super.
			case R.id.repeat_mode_all: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
			} break;
			case R.id.repeat_mode_off: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
			} break;
			case R.id.share: {
				String shareText = "";
				// Order of preference: the service's title (unless it is no_track) plus its URL
				// when the item is remote, then the playlist's current item, then the app title.
				if (mPlayerService != null && mPlayerService.isPrepared()) {
					String title = mPlayerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = mPlayerService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					shareText = buildShareText(mPlaylist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getName(this, mDefaultTitleRes));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				consumed = true;
			} break;
			// The shuffle cases leave consumed false, so the item also reaches
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop: {
				if (mPlayerService != null) {
					startService(new Intent(mPlayerService.getStopAction(), null, Audio566390.this,  mPlayerService.getClass()));
				}
				consumed = true;
			} break;
			default:
				break;
		}
		if (consumed) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the bound service holds a playlist that isSameAs this screen's playlist.
		// The receivers, the seek bar and the buttons all use it as their gate.
		return (mPlayerService != null && mPlaylist != null) && mPlaylist.isSameAs(mPlayerService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// An invalid index adds nothing, and an empty menu is not shown.
		if (mPlaylist == null || !mPlaylist.isValidIndex(index)) {
			return;
		}
		AudioItem item = mPlaylist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each entry carries the row index as its item id and the action as its group id, and
			// onContextItemSelected decodes both.
			menu.add(AUDIO_GETTRACKINFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the flag and a device with telephony.
		if (mRingtoneMenuEnabled && isCellularPhone()) {
			menu.add(AUDIO_SETRINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (mNotificationMenuEnabled) {
			menu.add(AUDIO_SETNOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (mAlarmMenuEnabled) {
			menu.add(AUDIO_SETALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (mShareMenuEnabled) {
			menu.add(AUDIO_SHARE_CURRENT, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An item id of -1 comes from a menu built elsewhere, and it is left to super.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int itemGroup = item.getGroupId();
		switch (itemGroup) {
			case AUDIO_GETTRACKINFO: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						mTrackInfoItem = audioItem;
						// The spinner dialog's onPrepareDialog reads mTrackInfoItem and starts the
						// fetch, so the field must be set first.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} break;
			case AUDIO_SETRINGTONE: {
				if (mRingtoneMenuEnabled) {
					// When system settings are writable, the request goes straight to the storage
					// permission step. Otherwise the write-settings screen is opened first, and
					// onActivityResult continues from the pending fields.
					if (canWriteSettings()) {
						requestSoundSetting(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsThen(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
			} break;
			case AUDIO_SETNOTIFICATION: {
				if (mNotificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundSetting(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsThen(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					}
				}
			} break;
			case AUDIO_SETALARM: {
				if (mAlarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundSetting(REQUEST_SET_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsThen(REQUEST_SET_ALARM_SOUND, trackIndex);
					}
				}
			} break;
			case AUDIO_SHARE_CURRENT: {
				if (mShareMenuEnabled) {
					Intent intent = null;
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getName(this, mDefaultTitleRes));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			} break;
			case AUDIO_DOWNLOAD_AND_PLAY: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(trackIndex);
					// Only cacheable items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// Android does not treat it as an existing PendingIntent with the same
						// intent.
						int requestCode = RequestCodes.next();
						Playlist playlist = mPlaylist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev715649.app1006548.audio.action.PLAY", null, Audio566390.this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX_KEY, trackIndex);
						playIntent.putExtra(PLAYER_TYPE_KEY, mPlayerType.ordinal());
						if (playlist != null) {
							playIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYLIST_MANAGER_PREFIX", Audio566390_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.TITLE", title);
						}
						Intent loadIntent = Audio566390_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// A PendingIntent for a playlist-manager load of PLAYLIST_FILENAME travels
						// with the play intent.
						playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service queues the download directly with the play
							// PendingIntent. Otherwise the cache service is started with the
							// DOWNLOAD action and AUTOPLAY=true.
							if (mCacheService != null) {
								mCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getBroadcastEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio566390.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			} break;
			case AUDIO_ADDTOCACHE: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (mCacheService != null) {
							mCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			} break;
			case AUDIO_REMOVEFROMCACHE: {
				// Cancelling a download needs the bound cache service, and there is no intent
				// fallback as the other cache actions have.
				if (mPlaylist != null && mCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						mCacheService.cancelDownload(audioItem.uri);
					}
				}
			} break;
			case AUDIO_PLAYTRACK: {
				playTrack(trackIndex);
				getBroadcastEventName();
				getActivityTitleForAnalytics();
			} break;
			case AUDIO_PLAYITEM: {
				playTrack(trackIndex);
				getBroadcastEventName();
				getActivityTitleForAnalytics();
			} break;
			case AUDIO_PLAYITEM_PAUSE: {
				if (mPlayerService != null && mPlaylist != null) {
					// Pause, and stop below, act only when the row is the current track of the
					// service's playlist, so a long-press on another row cannot stop the player.
					boolean isCurrent = mPlaylist.isSameAs(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						mPlayerService.playerType = mPlayerType.ordinal();
						mPlayerService.setAutoResume(false);
						startService(new Intent(mPlayerService.getPauseAction(), null, Audio566390.this, mPlayerService.getClass()));
					}
				}
			} break;
			case AUDIO_PLAYITEM_STOP: {
				if (mPlayerService != null && mPlaylist != null) {
					boolean isCurrent = mPlaylist.isSameAs(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						mPlayerService.playerType = mPlayerType.ordinal();
						mPlayerService.setAutoResume(false);
						startService(new Intent(mPlayerService.getStopAction(), null, Audio566390.this, mPlayerService.getClass()));
					}
				}
			} break;
			case AUDIO_PLAYITEM_RESTART: {
				boolean refreshView = false;
				if (mPlayerService != null && mPlaylist != null) {
					boolean isCurrent = mPlaylist.isSameAs(mPlayerService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						mPlayerService.playerType = mPlayerType.ordinal();
						mPlayerService.setAutoResume(false);
						// The current track restarts from 0. In both branches the cache item size
						// for that URI is reset to 0, and every row is redrawn.
						mPlayerService.seekTo(0);
						if (mCacheService != null) {
							mCacheService.setItemSize(mPlaylist.getTrackUri(trackIndex), 0);
						}
						refreshView = true;
					} else if (mCacheService != null) {
						mCacheService.setItemSize(mPlaylist.getTrackUri(trackIndex), 0);
						refreshView = true;
					}
					if (refreshView) {
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			case AUDIO_REMOVECACHEDFILE: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						if (mCacheService != null) {
							mCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			} break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * type is both the sound kind and the permission request code. Without WRITE_EXTERNAL_STORAGE,
	 * either the rationale dialog or the system prompt is shown and the method returns. The result
	 * then arrives in onRequestPermissionsResult, which reads mPendingTrackIndex. With the
	 * permission granted, the sound is set at once and the pending fields are cleared.
	 */
	private void requestSoundSetting(int type, int index) {
		// Writing the sound file needs WRITE_EXTERNAL_STORAGE permission.
		mPendingRequestCode = type;
		mPendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// mPendingRequestCode still holds type here, and it is used as the
								// request code.
								ActivityCompat.requestPermissions(Audio566390.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										mPendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								mPendingRequestCode = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
					}
				});
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		}
		switch (type) {
			case REQUEST_SET_RINGTONE:
				setSystemSound(index, RINGTONE_TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setSystemSound(index, RINGTONE_TYPE_NOTIFICATION_SOUND);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setSystemSound(index, RINGTONE_TYPE_ALARM_SOUND);
				break;
			default:
				break;
		}
		mPendingRequestCode = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Dismissing without a button reaches cancelListener. Both callers use it to clear the pending
	 * request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener handles both buttons.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(mPendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
			} break;
			case REQUEST_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(mPendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
			} break;
			case REQUEST_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(mPendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
				}
			} break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared after every result, including codes passed to super.
		mPendingRequestCode = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Stores the request and shows a rationale. OK opens the system page for this package with
	 * REQUEST_WRITE_SETTINGS, and onActivityResult checks canWrite again before continuing.
	 */
	private void requestWriteSettingsThen(final int requestCode, final int trackIndex) {
		mPendingRequestCode = requestCode;
		mPendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev715649.app1006548"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						mPendingRequestCode = -1;
						mPendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRequestCode = -1;
				mPendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// From API 23 on, writing system settings needs explicit permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite reports whether the user has granted this app write access
			// on the system page.
			return (Settings.System.canWrite(this));
		} else {
			// Before API 23, writing system settings needs no runtime grant.
			return true;
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch through mHandler so it runs on
	 * the main thread whichever thread calls this. The posted code removes the spinner, fills the
	 * fields, resets the scroll to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem itemCopy, final ShoutcastMetadata info) {
		mTrackInfoTask = null;
		mTrackInfoItem = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(itemCopy, info);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(itemCopy.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from mLastBadHtml. A live item whose URL equals
	 * it skips the Shoutcast fetch and shows empty info.
	 */
	private boolean hasNewBadHtml(String url) {
		return ((url != null) && (!url.equals(mLastBadHtml)));
	}

	/**
	 * Called once per id by the legacy dialog mechanism. The Activity caches the dialog until
	 * removeDialog, so the inflated mTrackInfoView is kept for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO: {
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// Both dismiss paths clear the flag, so a recreated screen does not show
						// the dialog again.
						mShowingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mShowingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the fetch and removes the dialog, so the
						// next request builds a fresh spinner.
						if (mTrackInfoTask != null) {
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before every showing, including the one after recreation. Each of artist, album, year,
	 * Shoutcast and description hides its heading, divider and text together when it is empty or
	 * null.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && (mTrackInfoView != null)) {
				TextView titleText = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title string instead of a
					// blank.
					if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
						titleText.setText(mTrackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(mTrackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(mTrackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(mTrackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(mTrackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(mTrackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// Scrolling before layout would be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Starting the fetch here means it restarts when a restored spinner is shown again
			// after recreation.
			final AudioItem item = mTrackInfoItem;
			if (item != null) {
				// Live streams get Shoutcast metadata unless their URL equals mLastBadHtml. In
				// that case the dialog opens with empty metadata.
				if (item.type.isLiveStream()) {
					if (hasNewBadHtml(item.uri)) {
						mTrackInfoItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(ShoutcastMetadata info) {
								showTrackInfo(item, info);
							}
						});
						mTrackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, ShoutcastMetadata.empty());
					return;
				}
				mTrackInfoItem = item;
				// The metadata's artist, album and year are set after fillTrackInfo, because
				// fillTrackInfo resets those three fields to empty strings.
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public void onMetadata(final AudioItem metadata) {
						mTrackInfoTask = null;
						mTrackInfoItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, ShoutcastMetadata.empty());
									if (metadata != null) {
										mTrackInfoArtist = metadata.artist;
										mTrackInfoAlbum = metadata.album;
										mTrackInfoYear = metadata.year;
									}
									mTrackInfoScrollY = 0;
									mShowingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Asset tracks are opened through the AssetManager at folder/uri, or at uri alone
				// when the folder is null or empty. For example, folder "sounds" and uri "a.mp3"
				// give "sounds/a.mp3".
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					mTrackInfoTask = task;
					try {
						String url = item.uri;
						String folder = mPlaylist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						mTrackInfoTask = null;
						mTrackInfoItem = null;
						if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									fillTrackInfo(item, ShoutcastMetadata.empty());
									mTrackInfoScrollY = 0;
									mShowingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Every other item is read by URL.
				UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
				mTrackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no item, as when the spinner is shown again after its fetch ended, the spinner
			// is removed.
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// After the write-settings screen closes, the request resumes only if it is still
				// pending and the grant was given.
				if (mPendingRequestCode != -1 && mPendingTrackIndex != -1) {
					requestSoundSetting(mPendingRequestCode, mPendingTrackIndex);
				}
			} else {
				// Permission denied.
				mPendingRequestCode = -1;
				mPendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. It also counts
	 * as a phone when the manager is unavailable.
	 */
	private boolean isCellularPhone() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isPhone;
	}

	/**
	 * Runs its checks in order: mounted external storage, a playlist, a valid index, an item that
	 * is not a live stream, and for ringtones a telephony device. Each failed check shows its own
	 * toast. If all pass, the item, its folder and the type go to SetRingtoneService, whose result
	 * actions SetRingtoneReceiver reports.
	 */
	private void setSystemSound(int position, final int ringtoneType) {
		if (isStorageMounted()) {
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(position)) {
					item = mPlaylist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio566390.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(Audio566390.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent i = new Intent(this, SetRingtoneService.class);
					i.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
					i.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				} else {
					Toast.makeText(Audio566390.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio566390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio566390.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the localized name used in the error toasts. Any type other than the three constants
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String type = null;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE: {
				type = getString(R.string.ringtone);
			} break;
			case RINGTONE_TYPE_NOTIFICATION_SOUND: {
				type = getString(R.string.notification_sound);
			} break;
			case RINGTONE_TYPE_ALARM_SOUND: {
				type = getString(R.string.alarm_sound);
			} break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return type;
	}

	private static boolean isStorageMounted() {
		// True only for MEDIA_MOUNTED. A read-only mount counts as not mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds "Title (artist, album, year)" from the non-empty parts and adds the URL after a space
	 * when the item is remote. Without a title it falls back to the URL alone. For example, title
	 * "Song", artist "Ann" and album "Live" give "Song (Ann, Live)". A non-empty result goes
	 * through R.string.listening_to; an empty one stays empty.
	 */
	private String buildShareText(AudioItem audioItem) {
		String shareText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With only a year, "Song" becomes "Song (1999)". With no artist, album or year,
				// the title stays bare. An item with no title but a URI shares the URI alone.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				boolean isRemote = audioItem.isRemote();
				shareText = title;
				if (isRemote) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Handles the mini player buttons by id.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (mPlayerService != null) {
				mPlayerService.setPlaylist(mPlaylist);
				mPlayerService.playerType = mPlayerType.ordinal();
				Intent intent = new Intent(mPlayerService.getPlayAction(), null,  Audio566390.this, mPlayerService.getClass());
				// Play resumes at the playlist's current index, or at 0 when there is no playlist.
				intent.putExtra(TRACK_INDEX_KEY, mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
				intent.putExtra(PLAYER_TYPE_KEY, mPlayerType.ordinal());
				startService(intent);
				getBroadcastEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (mPlayerService != null) {
				startService(new Intent(mPlayerService.getPauseAction(), null,  Audio566390.this, mPlayerService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (mPlayerService != null) {
				startService(new Intent(mPlayerService.getStopAction(), null,  Audio566390.this, mPlayerService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service.
			// Otherwise only the local current index moves, and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(mPlayerService.getRewindAction(), null,  Audio566390.this, mPlayerService.getClass()));
			} else if (mPlaylist != null) {
				mPlaylist.previous();
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio566390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(mPlayerService.getSkipAction(), null,  Audio566390.this, mPlayerService.getClass()));
			} else if (mPlaylist != null) {
				mPlaylist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio566390.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through repeat modes if the Repeat button was clicked.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Swaps the refresh icon for the progress layout. Without a menu item, the request is recorded
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_progress);
			mStartProgressWhenReady = false;
		} else {
			// Start once the refresh item exists.
			mStartProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag as well, so a later onCreateOptionsMenu does not start a spinner
	 * that was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshItem, (View) null);
		}
		mStartProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on each call because onStop nulls it. With the service on this
	 * playlist, the bar is enabled and filled. Otherwise the bar, the times and the title are
	 * reset to their no-track state and the rows are redrawn.
	 */
	private void updateNowPlayingUi() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mPlayerService != null && isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(true);
				if (mPlayerService.isPrepared()) {
					mSeekBar.setMax(mPlayerService.getDuration());
					// The service's title replaces the shown one only when the title view was
					// reset, for example by playTrack or onStop, or when there is no title or only
					// the no_track text. This keeps error text from being overwritten.
					if (mTrackTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
						setTrackTitle(mPlayerService.getNowPlayingText());
					}
					int position = mPlayerService.getCurrentPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = mPlayerService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (mPlayerService.isPlaying()) {
						// Starts the once-a-second updater, which keeps itself going while
						// playback lasts.
						mSeekBar.postDelayed(mProgressUpdater, 1000L);
					}
				} else {
					mSeekBar.setProgress(0);
				}
				// A new listener is set on each call. It seeks only on user drags and only while
				// the service plays this playlist.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Ignore.
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Ignore.
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
						if (!fromUser) {
							// Ignore programmatic seeking.
							return;
						}
						if (mPlayerService == null) {
							return;
						}
						if (isPlayingCurrentPlaylist()) {
							mPlayerService.seekTo(seekPosition);
						}
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				});
				updatePlayPauseButtons(mPlayerService.isPlaying());
			} else {
				// Disable the seek bar.
				mSeekBar.setEnabled(false);
				mSeekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing the maximum age in milliseconds. The
	 * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.action.LOAD", null, Audio566390.this, Audio566390_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("net.mivorio.dev715649.app1006548.Audio566390.PlaylistManager.action.SAVE", null, Audio566390.this, Audio566390_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The shared slot is filled before the service starts, in the same order expandPlaylist
		// uses.
		Audio566390_PlaylistManager.setSharedPlaylist(mPlaylist);
		startService(saveIntent);
	}

	/**
	 * Exactly one of play and pause is visible. Playing counts only when the service is on this
	 * playlist, so another playlist's playback still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isReallyPlaying = playing;
		if (!playing || !isPlayingCurrentPlaylist()) {
			isReallyPlaying = false;
		}
		if (mPlayButton == null) {
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			if (isReallyPlaying) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			if (isReallyPlaying) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the primary tint. Every other mode resets the
	 * plain shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS both end with the primary
	 * tint, and OFF uses the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		// The Toast is created on first use with empty text, and its text is updated before each
		// show.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * These setters find their view once, then keep it. A missing view makes the call a no-op.
	 */
	private void setTotalTime(String text) {
		if (mTotalTimeView == null) {
			mTotalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (mTotalTimeView != null) {
			mTotalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (mCurrentTimeView == null) {
			mCurrentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeView != null) {
			mCurrentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded before the view lookup, so mStatusText holds it even when the view
		// is missing.
		mStatusText = text;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(text);
		}
	}

	private void stopBlinking() {
		// Without a current-time view there is nothing to reveal, so the blinker is left alone.
		if (mBlinkTimer != null && mCurrentTimeView != null) {
			mBlinkTimer.stop();
			mCurrentTimeView.setVisibility(View.VISIBLE); // Make sure there's no invisible text.
		}
	}

	private void startBlinking() {
		if (mBlinkTimer != null) {
			mBlinkTimer.start();
		}
	}

	/**
	 * False for a null or empty name or an unbound cache service. Otherwise checks that the file
	 * at the cache service's path for the name exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return mCacheService != null && fileName != null && fileName.length() > 0
				&& new File(mCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A real info object adds the stream's song title under the item title, separated by two line
	 * separators. For example, "Radio X" and "Tune" give "Radio X", a blank line, then "Tune". The
	 * Shoutcast text lists status, listeners, peak, max and bitrate. Artist, album and year are
	 * always reset to empty strings, and callers overwrite them afterwards.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastMetadata info) {
		// A null info, or the same object as ShoutcastMetadata.empty(), gives the plain title
		// and an empty Shoutcast section.
		if (info != null && info != ShoutcastMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				mTrackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			} else {
				mTrackInfoTitle = item.title;
			}
			// A non-zero status shows online, and 0 shows offline.
			mTrackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ newLine + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			mTrackInfoTitle = item.title;
			mTrackInfoShoutcast = "";
		}
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Called when playback stops. The seek bar is found again if onStop has cleared it.
	 */
	private void resetSeekBar() {
		if (mSeekBar == null) {
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands the given playlist to the service, carrying over the current track and player state
	 * from the service's playlist when both hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		if (mPlayerService != null && playlist != null) {
			Playlist serviceList = mPlayerService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareComparison();
				// Both callers pass mPlaylist, so this compares the service list with the given
				// playlist. When the contents are equal, no index is carried over and only the
				// state is copied.
				if (!serviceList.contentEquals(mPlaylist)) {
					// Differing contents that are not isSameAs leave the service unchanged. The
					// early return skips the handover below.
					if (!serviceList.isSameAs(playlist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// The service's own current index is trusted only if its item is the service's
					// current item. Otherwise the current item is searched for in the new list,
					// first as a whole item and then by URL. For example, a track at index 2 of
					// the old list and index 4 of the new one gives setCurrentIndex(4).
					if (currentIndex == -1
							|| !AudioItem.areSameTrack(serviceList.getItem(currentIndex), mPlayerService.getCurrentItem())) {
						AudioItem current = mPlayerService.getCurrentItem();
						if (current != null) {
							currentIndex = playlist.indexOf(current);
							if (currentIndex == -1) {
								// Match the current index by URL instead of whole item.
								currentIndex = playlist.indexOfUri(current.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.state = mPlayerService.getState();
			}
			mPlayerService.setPlaylist(playlist);
			mPlayerService.playerType = mPlayerType.ordinal();
		}
	}

	/**
	 * Both indicators follow the effective modes, with stored preferences first.
	 */
	private void updatePlaylistIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static boolean isUiRefreshEnabled() {
		return true;
	}

	private static boolean isSeekDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isAutoStartEnabled() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each result action shows a long toast, and other actions are ignored.
			if (RINGTONE_SET.equals(action)) {
				Toast.makeText(Audio566390.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
			} else if (RINGTONE_ERROR.equals(action)) {
				Toast.makeText(Audio566390.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED swap in the shared playlist,
	 * NOT_LOADED starts an expand, and errors can stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before mPlaylist is replaced, so it compares against the old list. It
				// is true when the service exists and either has no playlist or holds one that
				// isSameAs the old playlist.
				boolean updateService = !(mPlayerService == null
						|| (mPlayerService.getPlaylist() != null && !mPlayerService.getPlaylist().isSameAs(mPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio566390_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					// The saved repeat and shuffle preferences override whatever modes the loaded
					// file carried.
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = playlistMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistAdapter();
					updatePlaylistIndicators();
					// The loaded list is saved again through the manager after it is synced with
					// the service.
					savePlaylist();
					if (updateService) {
						mPlayerService.setPlaylist(mPlaylist);
						mPlayerService.playerType = mPlayerType.ordinal();
					}
					isUiRefreshEnabled();
					updateNowPlayingUi();
					isSeekDebugEnabled();
					// A paused service on this list gets the blinking time display back after the
					// reload.
					if (mPlayerService != null && isPlayingCurrentPlaylist() && mPlayerService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isAutoStartEnabled();
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// No usable saved playlist triggers a full expand from resources.
				expandPlaylist();
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				boolean updateService = !(mPlayerService == null
						|| (mPlayerService.getPlaylist() != null && !mPlayerService.getPlaylist().isSameAs(mPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio566390_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					// Same steps as LOADED but without a save, because the expand intent already
					// asked for SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist
					// came back.
					mPlaylist = expandedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = playlistMode;
					syncServicePlaylist(mPlaylist);
					refreshPlaylistAdapter();
					updatePlaylistIndicators();
					if (updateService) {
						mPlayerService.setPlaylist(mPlaylist);
						mPlayerService.playerType = mPlayerType.ordinal();
					}
					isAutoStartEnabled();
				}
				stopRefreshAnimation();
			} else if (PLAYLIST_SAVED.equals(action)) {
			} else if (PLAYLIST_ERROR.equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Any cache status change redraws every row, so the per-row cache icons are up to date.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
			RecyclerView.Adapter adapter = mRecycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are dropped while the service is on another playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_KEY, 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (mPlayerService != null) {
							setTrackTitle(mPlayerService.getNowPlayingText());
						}
						// Preparing already shows the pause button and resets the time, so the bar
						// reacts before playback starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (mSeekBar != null) {
							mSeekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					} break;
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks the title, except when it reads no_track.
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Playing: {
						isUiRefreshEnabled();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
					} break;
					default:
						break;
				}
				// Rows are redrawn after every state change, so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (mSeekBar != null) {
					// A missing SEEK_POSITION extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("net.mivorio.dev715649.app1006548.extra.SEEK_POSITION", 0);
					mSeekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					isSeekDebugEnabled();
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				isNowPlayingEnabled();
				String text = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A new text that arrives while stopped
				// is blanked unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (mPlayerService != null) {
						AudioService.PlaybackState pbState = mPlayerService.getState();
						if (pbState == AudioService.PlaybackState.Stopped && mStatusText != null) {
							if (!mStatusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
			} else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error message replaces the title. A missing message changes nothing.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Brings the cache states of the playlist items in line with the cached files and the player. */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by startCacheSync before execute. The background pass reads the activity's fields
		 * through it.
		 */
		Audio566390 activity;

		@Override
		protected void onPostExecute(Boolean requiresUIUpdate) {
			// Runs on the main thread after the pass and redraws the rows only when the pass
			// reported a change.
			if (!isCancelled() && requiresUIUpdate && activity.mRecycler != null) {
				RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Boolean doInBackground(Object[] args) {
			Playlist playlist = activity.mPlaylist;
			boolean requiresUIUpdate = false;
			if (playlist != null && activity.mCacheService != null) {
				boolean onWifi = ConnectivityChecker.isCachingAllowed();
				boolean onlineStatus = ConnectivityChecker.isDownloadAllowed();
				if (activity.mPlayerService != null) {
					boolean playlistMatches = activity.mPlaylist.isSameAs(activity.mPlayerService.getPlaylist());
					// When the player holds a different playlist, AudioItem.empty() is used as the
					// current item for the isSameTrack comparisons.
					AudioItem currentItemCopy = playlistMatches ? activity.mPlayerService.getCurrentItem() : AudioItem.empty();
					int count = activity.mPlaylist.size();
					// The loop checks isCancelled on each item, so cancelling stops it between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.mPlaylist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String url = playlistItem.uri;
						boolean itemMatches = playlistItem.isSameTrack(currentItemCopy);
						if (activity.mCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
							// A downloaded flag stays set only on Wi-Fi with its cached file
							// present. An unflagged DOWNLOADED item is flagged under the same
							// condition, otherwise reset to NONE.
							if (cacheItem.downloaded) {
								if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
									activity.mCacheService.setItemFlag(url, false);
									requiresUIUpdate = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.mCacheService.setItemFlag(url, true);
								} else {
									activity.mCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								requiresUIUpdate = true;
							}
							CacheItem.Status status = cacheItem.status;
							// QUEUED items start downloading again once downloads are allowed, but
							// only if they are cacheable and not live.
							if (onlineStatus && status == CacheItem.Status.QUEUED) {
								if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
									activity.mCacheService.download(playlistItem.uri);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!playlistMatches || !itemMatches)) {
								activity.mCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								requiresUIUpdate = true;
							}
						}
						// The player's current item is marked STREAMING, PLAYING or PAUSED. When
						// it is neither playing nor paused, its status is left unchanged and no
						// redraw is flagged.
						if (playlistMatches && itemMatches) {
							if (activity.mPlayerService.isPlaying()) {
								if (activity.mPlayerService.isStreaming()) {
									activity.mCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
								} else {
									activity.mCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
								}
							} else {
								if (!activity.mPlayerService.isPaused()) {
									continue;
								}
								activity.mCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
							}
							requiresUIUpdate = true;
						}
					}
				} else {
					// Without a connected player only the downloaded flag is brought in line.
					int count = activity.mPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.mPlaylist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String url = playlistItem.uri;
						if (activity.mCacheService.containsItem(url)) {
							CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
							// A flag that is still valid is skipped. Otherwise the flag is
							// cleared, or a DOWNLOADED status is converted to the flag or reset to
							// NONE.
							if (cacheItem.downloaded) {
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.mCacheService.setItemFlag(url, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
									activity.mCacheService.setItemFlag(url, true);
								} else {
									activity.mCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
							}
							requiresUIUpdate = true;
						}
					}
				}
			}
			return requiresUIUpdate;
		}

		@Override
		protected void onCancelled() {
		}
	}
}
