/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * player controls, a seek bar, shuffle and repeat indicators, options menu items and per-track
 * context menus. onStart binds the audio and cache services and registers four local broadcast
 * receivers; onStop saves the playlist, unbinds both services and unregisters the receivers, so
 * these calls are meant to come in matched pairs. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved through
 * Audio566383_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Context items set sounds after permission checks, share tracks, queue downloads, or
 * fill a track info dialog from background tasks, and a CacheSyncTask reconciles cache entries
 * with files and playback state.
 */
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Main audio activity.
 * 
 * Displays audio playlist.
 */
@SuppressWarnings({"unused", "deprecation"})
public class Audio566383 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /** Context menu groups; the sound groups double as permission request codes. */
    private static final int MENU_GROUP_RINGTONE = 1;
    // Each of these group IDs is passed to menu.add, while the item ID of every context item
    // carries the playlist index, so onContextItemSelected reads the command from getGroupId and
    // the track from getItemId.
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    // The track info group is tested before the switch in onContextItemSelected and opens the
    // progress dialog instead of running a command.
    private static final int MENU_GROUP_TRACK_INFO = 6;
    // Groups 11 to 19 are matched in onContextItemSelected and act on the track whose playlist
    // index is the menu item's ID.
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_AUDIO_OPTIONS_PLAY = 15;
    private static final int MENU_GROUP_AUDIO_OPTIONS_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_OPTIONS_STOP = 17;
    private static final int MENU_GROUP_AUDIO_OPTIONS_DELETE_SAVED_STATS = 18;
    private static final int MENU_GROUP_AUDIO_OPTIONS_DELETE_FROM_CACHE = 19;

    /** Dialog IDs */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** Request code for the write settings screen */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;

    /** Used to check whether activity's parent can be reached. */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    
    private static boolean firstLaunch = true;

    /** Background color of the music controls */
    private int accentColor;

    // Last text given to setTrackTitle; saved and restored across recreation and compared with
    // R.string.no_track to decide whether the title line may be overwritten or cleared.
    private String statusText;

    /** The broadcast event manager */
    private LocalBroadcastManager broadcastManager;
    /** Bound audio service */
    private AudioService audioService;
    /** Bound audio cache service */
    private AudioCacheService audioCacheService;
    /** Receiver for audio service broadcasts */
    private AudioServiceReceiver audioServiceReceiver;

    /** Task that syncs cache state with the playlist */
    private Audio566383.CacheSyncTask cacheSyncTask;
    /** Receiver for the cache's status changes */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /** Receiver for set ringtone broadcasts */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for playlist manager broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** View for displaying
     *  track artist/album/description. */
    private View trackInfoView;
    /** Scroll Y position for track info view */
    int trackInfoScrollY;
    /** Title of track info */
    String trackInfoTitle;
    /** Album of track info */
    String trackInfoAlbum;
    /** Artist of track info */
    String trackInfoArtist;
    /** Year of track info */
    String trackInfoYear;
    /** Shoutcast of track info */
    String trackInfoShoutcast;
    /** Description of track info */
    String trackInfoDescription;
    /** Item to which we are
     *  currently looking for
     *  track information. */
    AudioItem pendingItem;
    /** Sub-class of AsyncTask
     *  used to look up
     *  track information. */
    TrackInfoTask trackInfoTask;
    /** Last bad HTML that we got
     *  when looking up track
     *  information for SHOUTCast streams */
    volatile String lastBadHtml;
    /** Flag that denotes that the playlist can be expanded. */
    private boolean playlistExpandable;

    // When true, track 0 is played once both the service and a playlist are present;
    // onServiceConnected and refreshPlaylistAdapter clear it after their attempt, and onCreate
    // resets it to false.
    private boolean autoPlayPending;

    // Display rotation read in onCreate; -1 until a display is found.
    private int lastRotation = -1;
    
    // Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    private boolean retainingInstance;

    // Its adapter is always an AudioListAdapter created in refreshPlaylistAdapter; many methods
    // cast getAdapter() to that type and call it without first checking that the view was found.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /** Refresh menu item */
    private MenuItem refreshMenuItem;

    /** Flag that indicates that starting progress
     *  animation is pending, and should be delayed
     *  until menu is ready. */
    private boolean progressPending;
    // True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
    // it is set, and it survives recreation through the saved state.
    private boolean needRefreshAction;

    /** Flag that indicates:
     * (1) trackInfoView still exists, and
     * (2) it has been shown, or show is pending. */
    boolean showingTrackInfo;

    /** Playlist that we are playing */
    private Playlist playlist;
    /** Cache control object; cleared when the cache service disconnects. */
    private AudioCacheControl playlistRegistry;

    /** Seekbar for player */
    private SeekBar seekBar;
    /** "Time" field
     *  under SeekBar for player */
    private TextView currentTimeView;
    /** Total time field
     *  under SeekBar for player */
    private TextView totalTimeView;
    /** Text label above SeekBar for player */
    private TextView trackTitleView;
    /** Play button for player */
    private ImageButton playButton;
    /** Pause button for player */
    private ImageButton pauseButton;

    /** Value passed to AppInfo.getName() for the default share text, or -1 until set. */
    int defaultTitleRes = -1;

    /** ID of request for permission. */
    private int pendingPermissionRequest = -1;

    /** Playlist item index of item for which we could not get permission. */
    private int pendingPermissionItem = -1;

    /**
     * The player type in use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast view used to display brief information. */
    private Toast toast = null;

    /** Default color for touch icons (buttons) */
    private int defaultIconColor = 0xDFFFFFFF;
    /** Alternate color for touch icons (buttons) */
    private int secondaryIconColor = 0xDFFFFFFF;

    /** Flag that indicates whether service has been bound */
    private boolean serviceBound = false;

    /** Flag that indicates whether bind is still pending. */
    private boolean bindRequested = false;

    /**
     * Flag that indicates whether to use ringtone
     * option.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Flag that indicates whether to use notification
     * option.
     */
    private boolean notificationEnabled = true;

    /**
     * Flag that indicates whether to use alarm
     * option.
     */
    private boolean alarmEnabled = true;

    // Gates both adding the Share context item and handling it when selected.
    private boolean shareEnabled = true;
    
    // Decides in onCreateOptionsMenu whether the share toolbar item is pinned as an always-visible
    // action or removed from the menu.
    private boolean shareActionEnabled = true;

    /** Flag that toggles the visibility of the
     *  time position field while it blinks.
     */
    private boolean blinkVisible = false;

    /**
     * Handler to post work to the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Index of track to auto-play when player
     * is initialized, or -1 if none.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * Service connection for Audio Service binding
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The service's state is taken over here: the UI is refreshed, the time field blinks if
        // this playlist is paused, then the two playlists are reconciled. If the service holds a
        // non-empty list that isSameAs this one, the activity adopts the service's object so both
        // work on one instance; if the service has no list or an empty one, it is given this
        // activity's list. A pending auto-play is then started, and only while a playlist exists.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            // The binder is expected to be the in-process ServiceBinder; any other binder fails this
            // cast. A null service is tolerated by the checks below.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
            serviceBound = true;
            updatePlaybackUi();
            
            // A paused player is shown by blinking the current time; the blinker is stopped again
            // by stopBlinking on Preparing, Stopped or Playing.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio566383.this.timeBlinker != null) {
                    Audio566383.this.timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() != 0) {
                    boolean sameList = playlist.isSameAs(serviceList);
                    if (sameList) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index changes made by the service are what the adapter draws.
                        playlist = serviceList;
                        
                        // The player type read at start matches the PLAYER_TYPE extra sent with
                        // the bind and play intents.
                        audioService.playerType = playerType.ordinal();
                        audioService.setAutoResume(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service list is replaced by this activity's list, with
                    // auto-resume turned off as in every other hand-over.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = playerType.ordinal();
                    audioService.setAutoResume(false);
                }

                // pendingAutoPlayIndex comes from the launch intent's AutoPlayTrack extra; it is
                // reset to -1 after one play so a later reconnect does not start the track again.
                // If the playlist is not loaded yet, refreshPlaylistAdapter makes this attempt
                // instead.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            
            // Both indicators use the preference-first lookups, so they show the user's last
            // choice rather than the service's mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference stays set until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Flag that indicates whether the cache service is bound */
    private boolean cacheServiceBound;
    /** Flag that indicates whether a cache service bind was requested */
    private boolean cacheBindRequested;

    /**
     * Service connection for Cache Service binding
     */
    private ServiceConnection cacheServiceConnection =
                new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder serviceBinder) {
            // The current cache file is set, a per-activity cache file is merged in, and only then
            // does startCacheSync hand the service to the adapter and start the task, so the task
            // runs against the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio566383_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses the cache service here, but audioCacheService itself is cleared
            // only in onStop.
            cacheServiceBound = false;
            playlistRegistry = null;
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((AudioListAdapter) recyclerView.getAdapter()).setCacheService(null);
            }
        }
    };

    /**
     * Blinks the current time field.
     */
    private Blinker timeBlinker = new Blinker(
        new Runnable() {
            // Each run flips blinkVisible after applying it, so successive runs alternate the time
            // field between visible and invisible; nothing happens until the time view has been
            // looked up.
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(TextView.VISIBLE);
                    else
                        currentTimeView.setVisibility(TextView.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
       }
    );

    /**
     * The Runnable for updating the player timing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and time label, showing 0:00 when the
        // service reports -1. It reposts itself after 1000 ms only while the service is playing,
        // so the chain ends when playback stops and updatePlaybackUi starts a new one.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Answers through the static parentChecker with a fixed key, so every instance gets the same
    // result from the shared checker.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // The class names come from a string array resource rather than from code.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566383_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    // Supplies the layout resource for this screen; the music controls and list are found inside
    // it in onCreate.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the base class runs first, then the controls stub is inflated
        // before any control is looked up, then saved state is restored before the playlist is
        // chosen, since the restored flags decide how it is loaded.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio566383_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is given its layout here, so the controls can be swapped by changing this
            // one resource.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the ID from its own layout instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                // If inflation produced no view, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayButtonsVisible toggles them on every
        // state change; the other buttons only need a click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) this.findViewById(R.id.prev);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) this.findViewById(R.id.next);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
            if (button != null)
                button.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) this.findViewById(R.id.indicator_repeat);
            if (button != null)
                button.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes never alter its own size,
        // so it can skip a full relayout when items change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance; -1 is the marker for not yet looked up.
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getNameId(this);
        }
        boolean haveTrackInfo = false;
        // Every key read here must match the key written in onSaveInstanceState, character for
        // character.
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            this.pendingItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored item means a track info lookup was running before recreation;
            // haveTrackInfo then forces a zero maximum age on the playlist load below.
            if (this.pendingItem != null) {
                haveTrackInfo = true;
            }
            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText =
                 savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Puts the saved title back into the title view right away, before the service
                // reconnects and possibly replaces it.
                setTrackTitle(this.statusText);
            }
            this.progressPending =
                 savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                 savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                 savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent =
                this.getIntent();
        // Read on the first create only, so a recreated screen does not play the track again.
        if (launchIntent != null && savedInstanceState == null) {
            this.pendingAutoPlayIndex =
                    launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so only the launch intent's explicit index can trigger
        // auto-play.
        autoPlayPending = false;
        
        // When the playlist manager is idle, this activity decides how to get a playlist; when it
        // is busy, the result will arrive later as a broadcast to PlaylistManagerReceiver.
        if (!Audio566383_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                               R.array.Audio566383_track_types,
                               R.array.Audio566383_track_files);
            // Example: with track info neither shown nor pending, loadPlaylist receives
            // DateUtils.DAY_IN_MILLIS; with either set it receives 0 instead.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (this.showingTrackInfo
                        || haveTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // A saved playlist up to one day old is accepted.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built at once from four parallel resource arrays,
                // using the same playlist ID that expandPlaylist gives the manager's playlist.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio566383/playlist_0";
                // addTracks returns the expander to use from here on, so the result is assigned
                // back before more fields are set.
                expander =
                        expander.addTracks(this,
                                   R.array.Audio566383_track_files,
                                   R.array.Audio566383_track_titles,
                                   R.array.Audio566383_track_descriptions,
                                   R.array.Audio566383_track_types);
                // Shuffle and repeat modes are taken from the preference-first lookups so a new
                // playlist starts in the user's last chosen modes.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                
                // The built playlist is shown at once; no manager broadcast is involved on this
                // path.
                this.playlist = expander.build();
                
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a fresh create the flags are computed; on recreation the values restored from
            // saved state are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction =
                        this.playlistExpandable =
                                Playlist.isExpandable(this,
                                           R.array.Audio566383_track_types,
                                           R.array.Audio566383_track_files);
            }
            // While an expansion is still running, the refresh spinner is shown, or deferred
            // through progressPending until the menu exists.
            if (Audio566383_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Create/initiate AdLoader for content ad layout. */
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is available.
            this.lastRotation =
                    display.getRotation();
        }

        /* Update colors */
        applyColors(-1);
    }

    /**
     * Applies icon and text colors to the player controls.
     *
     * @param swatchColor Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int swatchColor) {
        // Apply toolbar theme to widgets
        int toolbarTheme;
        // Example: swatchColor -1 takes the icon color from the primary text color of the toolbar
        // theme, if the theme attribute is set; any other value is used as the icon color
        // directly.
        if (swatchColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            defaultIconColor = swatchColor;
        }
        // The secondary color starts equal to the default one and is replaced by the theme's
        // secondary text color only when a toolbar theme exists.
        this.secondaryIconColor = defaultIconColor;

        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), defaultIconColor);
        }
        {
            // Main controls and text use defaultIconColor; the shuffle and repeat indicators use
            // secondaryIconColor and are recolored later by their update methods according to the
            // active mode.
            ImageView img = (ImageView) findViewById(R.id.play);
            if (img != null) img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView img = (ImageView) this.findViewById(R.id.pause);
            if (img != null) img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView text = (TextView) findViewById(R.id.track_title);
            if (text != null) text.setTextColor(defaultIconColor);
        }
        {
            TextView text = (TextView) findViewById(R.id.time_current);
            if (text != null) text.setTextColor(defaultIconColor);
        }
        {
            ImageView img = (ImageView) this.findViewById(R.id.prev);
            if (img != null) img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView img = (ImageView) this.findViewById(R.id.next);
            if (img != null) img.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView img = (ImageView) this.findViewById(R.id.indicator_shuffle);
            if (img != null) img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            ImageView img = (ImageView) this.findViewById(R.id.indicator_repeat);
            if (img != null) img.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView text = (TextView) findViewById(R.id.time_total);
            if (text != null) text.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int swatchColor) {
        // A vibrant color of -1 leaves the controls' background unchanged; any other value becomes
        // accentColor and the controls' background.
        if (vibrantColor != -1) {
            accentColor =
                vibrantColor;
            {
                LinearLayout v = (LinearLayout) this.findViewById(R.id.music_controls);
                if (v != null) {
                    v.setBackgroundColor(accentColor);
                }
            }
        }
        // Runs in either case, so a new swatch always retints icons and text.
        applyColors(swatchColor);
    }

    private static String getEventName() {
        // Lowercases "Audio" and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase()
                 + "_event";
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed preference reaches the next bind and every later play
        // request.
        this.playerType =
                PodcastPreferences.getPlayerType(this);

        // Bind to Audio Service if needed...
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart cannot issue another bind while the
            // connection is still pending.
            bindRequested = true;
            Intent bindIntent =
                    new Intent("net.mivorio.dev715649.app1006548.audio.action.START",
                               null,
                               Audio566383.this,
                               AudioService.class);
            // The player type is sent with the bind intent so the service knows it when it starts.
            bindIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYER_TYPE", playerType.ordinal());
            bindService(bindIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bind to Audio Cache Service if needed...
        if (!cacheBindRequested) {
            // Keeps bindService's result: if binding fails the flag stays false and the bind is
            // tried again on the next onStart.
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, which keeps registration and unregistration paired.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1006548.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1006548.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1006548.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1006548.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1006548.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1006548.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1006548.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1006548.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.ringtoneReceiver =
                    new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        
        // The service may not be connected yet; this shows the no-track state, and
        // onServiceConnected calls it again once the service arrives.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable playlist is taken up from the manager:
        // EXPANDED starts expandPlaylist, SAVED loads with a one-day maximum age, and any other
        // status leaves the current list as it is.
        super.onRestart();
        /*
         * If playlist can be expanded, try to load
         * completed playlist from PlaylistManager.
         */
        if (this.playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status =
                    Audio566383_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                // Handle completed expand
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Try to load saved playlist
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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
        // Saves the first fully visible row and the playlist's state and current index each time
        // the screen leaves the foreground.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /* Create/initiate AdLoader for content ad layout. */
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Teardown order: save the playlist, cancel the sync task, unbind both services,
        // unregister all receivers, then drop cached views and stop the refresh spinner.
        super.onStop();

        /*
         * Save playlist unless the playlist manager is
         * already saving or expanding it.
         */
        if (this.playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, so two writes of
            // the playlist file are not started at once.
            if (!Audio566383_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // Stop syncing cache information
        if (this.cacheSyncTask != null) {
            // cancel(true) lets the task end early; its loops test isCancelled before each item.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind Audio Service if needed...
        if (bindRequested) {
            unbindService(audioServiceConnection);
            // Cleared here because Android calls onServiceDisconnected only when the service dies,
            // not on a normal unbind.
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind Audio Cache Service if needed...
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBindRequested = false;
            cacheServiceBound = false;
            // With the field cleared, menu handlers fall back to sending intents to the cache
            // service, and startCacheSync will not start a task until the next connection.
            audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.ringtoneReceiver!= null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        
        // Cleared so setTrackTitle and updatePlaybackUi look the views up again after the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;
        
        stopRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its item dropped so no result arrives for a dismissed
        // screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this destruction is a configuration change; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a lookup is pending, so onCreate reads null otherwise.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                                   this.pendingItem);
        }
        outState.putString("LastBad7Html",
                            this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                            this.showingTrackInfo);
        // Scroll position is stored only while the info dialog is open; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY =
                        scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                                 this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                            this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                            this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                            this.trackInfoArtist);
        outState.putString("TrackInfoYear",
                            this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                            this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                            this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                             this.progressPending);
        outState.putBoolean("NeedRefreshAction",
                             this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                             this.playlistExpandable);
        
        outState.putString("StatusText",
                            this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expands playlist, using PlaylistManager.
     */
    private void expandPlaylist() {
        // A new empty playlist with this screen's ID and modes is registered with the manager, and
        // an EXPAND intent carries the resource IDs of the four track arrays and the file name,
        // asking the manager to save after expanding. The finished list arrives as a
        // PLAYLIST_EXPANDED broadcast handled in PlaylistManagerReceiver.
        Intent intent =
                new Intent("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.action.EXPAND",
                           null,
                           this.getApplicationContext(),
                           Audio566383_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio566383/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // Registered before the intent is sent, so the manager has a current playlist when it
        // handles EXPAND.
        Audio566383_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio566383_track_files);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio566383_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio566383_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio566383_track_types);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME",
                        "Audio566383_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        this.showRefreshAction();
    }
    
    /**
     * Refreshes playlist and updates list adapter.
     */
    private void refreshPlaylistAdapter() {
        // Without the list view there is nothing to update, so no scroll, cache sync or auto-play
        // happens.
        if (this.recyclerView == null) {
            return;
        }
        AudioListAdapter currentAdapter;
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context listener;
            // later calls only swap in the new playlist.
            currentAdapter =
                    new AudioListAdapter(this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_audio566383);
            this.recyclerView.setAdapter(currentAdapter);
        } else {
            currentAdapter =
                    (AudioListAdapter) this.recyclerView.getAdapter();
            if (currentAdapter != null) {
                currentAdapter.setPlaylist(this.playlist);
            }
        }

        // Scroll is restored after the adapter has the new playlist so the saved row index refers
        // to it.
        restoreListScroll();

        startCacheSync();

        if (this.playlist != null) {
            if (this.audioService != null) {
                // Example: with pendingAutoPlayIndex 3 and a stopped service, track 3 plays; if
                // the service is paused on this same list, or playing anything, nothing starts.
                // The index is reset to -1 either way, so it is tried only once.
                if (pendingAutoPlayIndex >= 0) {
                    boolean samePlaylist = this.playlist
                            .isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(pendingAutoPlayIndex);
                    }
                    pendingAutoPlayIndex = -1;
                } else {
                    // Without a pending index, auto-play runs only when autoPlayPending is set,
                    // and then with track 0.
                    if (!autoPlayPending)
                        return;
                    boolean samePlaylist = this.playlist
                            .isSameAs(this.audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        this.playTrack(0);
                    }
                }
                // Reached only with a connected service; without one, the pending values stay for
                // onServiceConnected to act on.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the cache service to the list adapter and starts syncing the
     * shown playlist with the cache.
     */
    private void startCacheSync() {
        // The adapter always receives the current cache service, null included; the sync task
        // starts only when both the service and a playlist exist, and any earlier task is
        // cancelled so only one runs.
        if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
            ((AudioListAdapter) this.recyclerView.getAdapter())
                    .setCacheService(this.audioCacheService);
        }
        if (this.audioCacheService == null || this.playlist == null) {
            return;
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task keeps a reference to this activity and reads its playlist and services from its
        // worker thread.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    
    @Override
    public final void onItemClicked(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) 
            return;
        this.playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // The playlist's current index is set first, the item is read through the adapter, and with a
    // service present the playlist is handed over and a play intent carrying TRACK_INDEX is sent.
    private void playTrack(final int index) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            // The index is set even when no service is connected, so the selection is kept for
            // later.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter currentAdapter =
                (AudioListAdapter) this.recyclerView.getAdapter();
        if (currentAdapter != null) {
            audioItem =
                    (AudioItem) currentAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = playerType.ordinal();
                audioService.setAutoResume(false);
                
                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                   null,
                                   Audio566383.this,
                                   audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.TRACK_INDEX",
                                index);
                startService(intent);
                
                // Clearing the cached title view makes updatePlaybackUi take the service's
                // now-playing text instead of keeping the old title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // When not bound, the play intent itself is used to bind, and
                    // onServiceConnected refreshes the UI.
                    bindService(intent,
                                audioServiceConnection,
                                Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Gets audio preferences.
     * 
     * @return Context.getSharedPreferences() result for audio preferences.
     */
    private SharedPreferences getAudioPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE; this file is separate from the activity-private
        // preferences from getPreferences that keep list scroll and playlist state.
        SharedPreferences prefs =
                getSharedPreferences("net.mivorio.dev715649.app1006548.AudioActivity",
                                     Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets repeat mode.
     * 
     * @param newRepeatMode Mode to set.
     * @param toastText If not null or empty, toast to display
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
                               String toastText) {
        // The new mode is applied to the service and the playlist, shown on the indicator, saved
        // with a synchronous commit, and announced when toast text is given.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        /* Indicate new repeat mode on player */
        updateRepeatIndicator(newRepeatMode);

        /* Save new repeat mode in preferences */
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                                      newRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * Sets shuffle mode.
     * 
     * @param newShuffleMode Mode to set.
     * @param toastText If not null or empty, toast to display
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
                                String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            // Choosing SHUFFLE reorders this activity's list at once; choosing SEQUENTIAL only
            // changes the mode.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: when the service adopted this activity's playlist object in
                // onServiceConnected, the two already have the same order after the shuffle above,
                // so the service list is not shuffled a second time; a separate copy in a
                // different order is shuffled.
                boolean isNewOrder = true;
                if (playlist != null) {
                    isNewOrder =
                            !servicePlaylist.hasSameOrder(playlist);
                }
                if (isNewOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        /* Indicate new shuffle mode on player */
        updateShuffleIndicator(newShuffleMode);

        /* Save new shuffle mode in preferences */
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE",
                                      newShuffleMode.name());
                // Stores the enum constant's name, which loadShuffleMode turns back with valueOf.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Gets current repeat mode, suitable for initializing playlist.
     * 
     * @return Use mode from the following priority:
     * 
     * (a) Preferences repeat mode (last mode set by user)
     * 
     * (b) playlist repeat mode
     * 
     * (c) audioService repeat mode (current audio service mode)
     * 
     * (d) {@link Playlist.RepeatMode#OFF}
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        // loadRepeatMode already substitutes OFF for a missing key, so the playlist and service
        // fallbacks apply only when it returns null, which happens only when getAudioPrefs returns
        // null.
        repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Gets current shuffle mode, suitable for initializing playlist.
     * 
     * @return Use mode from the following priority:
     * 
     * (a) Preferences shuffle mode (last mode set by user)
     * 
     * (b) playlist shuffle mode
     * 
     * (c) audioService shuffle mode (current audio service mode)
     * 
     * (d) {@link Playlist.ShuffleMode#SEQUENTIAL}
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        // As with repeat, a missing key already yields SEQUENTIAL, so the fallbacks apply only
        // when preferences are null.
        shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Loads repeat mode from preferences.
     * 
     * @return Mode from preferences (OFF if none is stored),
     * or null if the preferences are unavailable.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                                                   Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }
    
    /**
     * Loads shuffle mode from preferences.
     * 
     * @return Mode from preferences (SEQUENTIAL if none is stored),
     * or null if the preferences are unavailable.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // constant.
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }
    
    /**
     * Restores previous list scroll position.
     */
    private void restoreListScroll() {
        SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by saveListState, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Saves current list scroll position.
     */
    private void saveListState() {
        int index = 0;
        if (this.layoutManager != null) {
            // Example: if no row is fully visible, findFirstCompletelyVisibleItemPosition returns
            // RecyclerView.NO_POSITION and 0 is stored instead.
            index =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Playlist state name and current index are stored with the scroll
                        // position in one commit, only when a playlist exists.
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
                this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned as an always-visible action with its
        // icon; otherwise it is removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem =
                        menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction record a pending request instead of
            // touching a removed item.
            this.refreshMenuItem =
                    null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu =
                    shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int checkedId =
                        R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                switch (currentShuffleMode) {
                    case SEQUENTIAL:
                        checkedId =
                                R.id.shuffle_mode_off;
                        break;
                    default:
                        checkedId =
                                R.id.shuffle_mode_on;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu =
                    repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int checkedId =
                        R.id.repeat_mode_off;
                // OFF and any mode not listed leave the "off" item checked.
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkedId =
                                R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId =
                                R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                isHandled = true;
                // This item only shows a toast and never moves the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                isHandled = true;
                // Scroll position is saved before expanding so it can be restored once the new
                // list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case R.id.share:
                isHandled = true;
                String trackNameToShare = "";
                // Example: with the service prepared and now-playing text "Song", the text is the
                // listening_to string for "Song"; a remote current item appends a space and its
                // URI. Without a prepared service, the displayed playlist's current item is used,
                // and an empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        trackNameToShare =
                             getString(R.string.listening_to,
                                       nowPlaying);
                    }
                    AudioItem audioItem =
                            audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackNameToShare.length() > 0)
                            trackNameToShare += " ";
                        trackNameToShare += audioItem.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        trackNameToShare = buildListeningText(this.playlist.getCurrentItem());
                    }
                }
                if (trackNameToShare.length() == 0) {
                    trackNameToShare =
                        getString(R.string.listening_to,
                                  AppInfo.getName(this, defaultTitleRes));
                }
                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackNameToShare);
                startActivity(shareIntent);
                break;
                
            // The shuffle cases leave isHandled false, so the base class also receives these
            // selections.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items count as handled only while a playlist exists; without one the base
                // class receives them.
                if (this.playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                }
                break;
                
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                }
                break;
                
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                }
                break;

            case R.id.stop:
                isHandled = true;
                if (this.audioService != null) {
                    // Stop goes to the service as an intent; without a connected service nothing
                    // is sent.
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks if currently playing playlist matches
     * displayed playlist.
     * 
     * @return True if currently playing playlist
     * matches the displayed playlist, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the displayed list isSameAs the service's list; most
        // playback commands and broadcasts depend on this.
        return this.audioService != null &&
               this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Without a playlist no menu items are added at all.
        if (this.playlist == null)
            return;
        boolean allow = this.playlist.isValidIndex(index);
        if (allow) {
            AudioItem audioItem =
                    this.playlist.getItem(index);
            if (audioItem != null) {
                // The item's title heads the menu and the track info entry is offered only for a
                // readable item; otherwise a generic header is shown.
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                         index, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device reports telephony, so ringtones are
            // not offered on devices without a phone type.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE,
                         index, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND,
                         index, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM_SOUND,
                         index, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE,
                         index,
                         Menu.NONE,
                         R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist index set in onCreateContextMenu; -1 means no track and the
        // base class handles it.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != MENU_GROUP_TRACK_INFO) {
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // Sound settings need write-settings access first; without it
                            // requestWriteSettings asks for it, and onActivityResult later retries
                            // requestSoundSetting with the saved group and index.
                            if (this.canWriteSettings()) {
                                requestSoundSetting(MENU_GROUP_RINGTONE,
                                                    index);
                            } else {
                                requestWriteSettings(
                                        MENU_GROUP_RINGTONE,
                                        index);
                            }
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSoundSetting(
                                        MENU_GROUP_NOTIFICATION_SOUND,
                                        index);
                            } else {
                                requestWriteSettings(
                                        MENU_GROUP_NOTIFICATION_SOUND,
                                        index);
                            }
                        }
                        break;
                    // Each sound type first needs write-settings access; the storage permission is
                    // then checked in requestSoundSetting.
                    case MENU_GROUP_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSoundSetting(MENU_GROUP_ALARM_SOUND,
                                                    index);
                            } else {
                                requestWriteSettings(MENU_GROUP_ALARM_SOUND,
                                                     index);
                            }
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem =
                                        this.playlist.getItem(index);
                                if (audioItem != null) {
                                    // An empty listening text falls back to the app name, so a
                                    // share always carries some text.
                                    String trackToShare = buildListeningText(audioItem);
                                    if (trackToShare.length() == 0) {
                                        trackToShare =
                                            getString(R.string.listening_to,
                                                      AppInfo.getName(this, defaultTitleRes));
                                    }
                                    shareIntent =
                                            new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackToShare);
                                } else {
                                    // An unreadable item or a missing playlist shows an error
                                    // toast and no share sheet.
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case MENU_GROUP_DOWNLOAD_AND_PLAY:
                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            // Only cacheable items that are not live streams can be downloaded;
                            // others are silently skipped.
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                                // Build intent to start audio service...
                                int requestCode =
                                        RequestCodes.next();
                                // Build "auto-play" intent
                                Playlist autoPlaylist =
                                        this.playlist;
                                String autoPlayTag =
                                        audioItem.title;
                                Intent playIntent =
                                        new Intent("net.mivorio.dev715649.app1006548.audio.action.PLAY",
                                                 null,
                                                 Audio566383.this,
                                                 AudioService.class);
                                playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.TRACK_INDEX", index);
                                playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYER_TYPE", playerType.ordinal());
                                if (autoPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYLIST_ID",
                                                              autoPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYLIST_MANAGER_PREFIX",
                                                          Audio566383_PlaylistManager.getActionPrefix());
                                // The title extra is added only when non-empty.
                                if (autoPlayTag != null && !autoPlayTag.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.TITLE", autoPlayTag);
                                }
                                // The load intent lets the service reload this screen's playlist
                                // file when the download finishes; it gets its own request code
                                // from RequestCodes.next().
                                Intent loadIntent =
                                        Audio566383_PlaylistManager.createLoadIntent(Audio566383.this,
                                                                                  "Audio566383_playlist.json");
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this,
                                                                 RequestCodes.next(),
                                                                 loadIntent,
                                                                 0);
                                playIntent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYLIST_LOAD_INTENT",
                                                          loadPendingIntent);
                                // Convert PlayIntent into a PendingIntent for use with download queue.
                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                                             requestCode,
                                                             playIntent,
                                                             0);
                                if (playPendingIntent != null) {
                                    // With a bound cache service the download is enqueued
                                    // directly; otherwise a DOWNLOAD intent carries the URI, the
                                    // auto-play flag and the play PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.enqueueDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                    } else {
                                        // Send download intent to Audio Cache Service...
                                        Intent downloadIntent =
                                                new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           Audio566383.this.getApplicationContext(),
                                                           AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI",
                                                      audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY",
                                                      true);
                                        downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY_INTENT",
                                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // A null PendingIntent ends the action with an error toast.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                         .show();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_QUEUE_FOR_DOWNLOAD:
                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null &&
                                    audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream()) {
                                // Same filter as download-and-play, but with auto-play off and no
                                // play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    // Send download intent to Audio Cache Service...
                                    Intent downloadIntent =
                                            new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       Audio566383.this.getApplicationContext(),
                                                       AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI",
                                                  audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1006548.extra.AUTOPLAY", 
                                                  false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_CANCEL_DOWNLOAD:
                        // Cancelling needs a bound cache service; there is no intent fallback
                        // here.
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case MENU_GROUP_PLAY:
                    // Both play groups start the selected track through playTrack.
                    case MENU_GROUP_AUDIO_OPTIONS_PLAY:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_GROUP_AUDIO_OPTIONS_PAUSE:
                        // Pause is sent only when the service plays this playlist and the selected
                        // row is its current item; any other row is ignored.
                        if (this.audioService != null && this.playlist != null) {
                            boolean doPause = false;
                            boolean samePlaylist =
                                    this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                                doPause = true;
                            }
                            if (doPause) {
                                audioService.playerType = playerType.ordinal();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(),
                                                        null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case MENU_GROUP_AUDIO_OPTIONS_STOP:
                        // Same rule as pause: stop is sent only for the current item of the list
                        // the service is playing.
                        if (this.audioService != null && this.playlist != null) {
                            boolean doStop = false;
                            boolean samePlaylist =
                                    this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                                doStop = true;
                            }
                            if (doStop) {
                                audioService.playerType = playerType.ordinal();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(),
                                                        null, this, audioService.getClass()));
                            }
                        }
                        break;
                    case MENU_GROUP_AUDIO_OPTIONS_DELETE_SAVED_STATS:
                        if (this.audioService != null && this.playlist != null) {
                            boolean doUpdate = false;
                            boolean samePlaylist =
                                    this.playlist.isSameAs(this.audioService.getPlaylist());
                            // For the playing item the position is reset to 0 and its cached size
                            // set to 0; for any other item only the cache size is reset, and only
                            // with a cache service. The list is redrawn when either happened.
                            if (samePlaylist && this.playlist.isCurrentIndex(index)) {
                                this.audioService.playerType = playerType.ordinal();
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getTrackUri(index), 0);
                                }
                                doUpdate = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getTrackUri(index), 0);
                                doUpdate = true;
                            }
                            if (doUpdate) {
                                RecyclerView.Adapter currentAdapter =
                                        this.recyclerView.getAdapter();
                                if (currentAdapter != null) {
                                    currentAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case MENU_GROUP_AUDIO_OPTIONS_DELETE_FROM_CACHE:
                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null) {
                                // Deletes directly through a bound cache service, or sends a
                                // DELETE intent carrying the item's URI otherwise.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    // Send delete intent to Audio Cache Service...
                                    Intent deleteIntent =
                                            new Intent("net.mivorio.dev715649.app1006548.AudioCache.action.DELETE",
                                                       null,
                                                       Audio566383.this.getApplicationContext(),
                                                       AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev715649.app1006548.extra.FROM_URI",
                                                  audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the base class.
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem =
                        this.playlist.getItem(index);
                if (audioItem != null) {
                    // Setting pendingItem before showDialog matters: onPrepareDialog for the
                    // progress dialog reads it to start the lookup.
                    this.pendingItem =
                            audioItem;
                    this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            // Any group other than the default case counts as handled, even when the chosen action
            // did nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    // This runs once write-settings access is available and checks WRITE_EXTERNAL_STORAGE
    // before setAudioAs. The sound menu group doubles as the permission request code.
    private void requestSoundSetting(int itemId, int menuIndex) {
        // Both values are stored first so the rationale dialog and onRequestPermissionsResult can
        // finish the request later; they are cleared on refusal, on cancel and after setAudioAs.
        pendingPermissionRequest = itemId;
        pendingPermissionItem = menuIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if the system says we should.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission with the saved group as request code; Cancel or any
                // other button clears the pending request.
                DialogInterface.OnClickListener onDone = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio566383.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
    
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                final String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation, onDone, onCancel);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemId);
            }
        } else {
            // Permission has already been granted
            switch (itemId) {
                // With storage permission already granted, the sound is set immediately according
                // to the group.
                case MENU_GROUP_RINGTONE:
                    setAudioAs(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAudioAs(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAudioAs(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Ignore unexpected item ID
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    private void showPermissionDialog(final String explanation,
                                      DialogInterface.OnClickListener onDone,
                                      DialogInterface.OnCancelListener onCancel) {
        // Both buttons share onDone, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(explanation)
            .setPositiveButton(android.R.string.ok, onDone)
            .setNegativeButton(android.R.string.cancel, onDone)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the sound menu group passed to requestPermissions; each group sets
        // its own sound type only on a grant, and grantResults is empty when the request was
        // cancelled.
        switch(requestCode) {
            case MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Prompt user to grant permission to manage write settings.
     * 
     * @param itemId menu group ID for type of sound setting change
     * (e.g., ringtone, notification, alarm, etc.)
     * 
     * @param menuIndex index of selected item in menu
     */
    private void requestWriteSettings(int itemId, int menuIndex) {
        // Stores the group and index before asking, since the grant is answered later in
        // onActivityResult.
        pendingPermissionRequest = itemId;
        pendingPermissionItem = menuIndex;
        final String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onDone = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this package's write-settings access;
                        // onActivityResult then checks canWriteSettings rather than the result
                        // code.
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app1006548"));
                        startActivityForResult(intent, ACTIVITY_RESULT_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(explanation, onDone, onCancel);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Android M there is no per-app write-settings grant, so access is assumed; from M
        // onward Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows the track information that has been retrieved.
     * 
     * @param item Audio item for which track information
     * was retrieved.
     * @param trackDescription Stream metadata, or null if none.
     */
    void onTrackInfoLoaded(final AudioItem item,
                                   ShoutcastMetadata trackDescription) {
        // Called from background task callbacks; the task and pending item are cleared at once,
        // and the dialog work is posted to the main thread through mainHandler.
        this.trackInfoTask =
                null;
        this.pendingItem =
                null;
        if (mainHandler != null) {
            final ShoutcastMetadata info =
                    trackDescription;
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    /* Remove "Getting track info" dialog */
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    
                    // A null result or the very ShoutcastMetadata.empty() object, compared by
                    // reference, leaves only the track's own title and no stream block.
                    if (info == null || info == ShoutcastMetadata.empty()) {
                        trackInfoTitle =
                                item.title;
                        trackInfoShoutcast =
                                "";
                    } else {
                        String nl =
                            System.getProperty("line.separator");
                        /*
                         * Title is the track title plus
                         * the stream's song title.
                         */
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" with song title "Tune" gives "Radio
                            // One", two line separators, then "Tune".
                            trackInfoTitle =
                                    item.title + nl
                                  + nl
                                  + info.getSongTitle();
                        } else {
                            trackInfoTitle =
                                    item.title;
                        }
                        // The stream block has five lines: online or offline by whether status is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                            info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                            info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                            info.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription =
                            item.description;
                    // Each new result starts the description at the top.
                    trackInfoScrollY =
                            0;
                    showingTrackInfo =
                            true;
                    showDialog(DIALOG_TRACK_INFO);
                    Audio566383.this.isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /*
     * Checks if a track URL differs from the last
     * track URL which resulted in bad HTML.
     * 
     * @param trackUrl URL of track to check
     * @return True if track URL is not null and differs,
     * false otherwise.
     */
    private boolean isNewTrackUrl(String trackUrl) {
        boolean newTrackUrl = false;
        if (trackUrl != null && !trackUrl.equals(this.lastBadHtml)) {
            newTrackUrl =
                    true;
        }
        return newTrackUrl;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DIALOG_TRACK_INFO:
            // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
            // children later.
            this.trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                         null);
            dialog =
                    new AlertDialog.Builder(this)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog,
                                                  int which) {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
                            showingTrackInfo =
                                    false;
                        }
                     })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo =
                                    false;
                        }
                    })
                    .create();
            break;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog =
                    new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // The progress dialog has no end point; it stays until onTrackInfoLoaded or cancel
            // removes it.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and removes the dialog so it is built anew next
                    // time.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask =
                                null;
                        pendingItem =
                                null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            // Filling is skipped unless the dialog is marked as showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null)
                break;
            TextView titleTextView = (TextView) this.trackInfoView
                    .findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows a "no title" string instead.
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0)
                    titleTextView.setText(trackInfoTitle);
                else
                    titleTextView.setText(
                            this.getString(R.string.track_has_no_title));
            }
            /* Update artist info */
            View artistHeading = this.trackInfoView.
                    findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.
                    findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.
                    findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its string is non-empty, and hides all three otherwise.
            if (this.trackInfoArtist != null &&
                this.trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            /* Update album info */
            View albumHeading = this.trackInfoView.
                    findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.
                    findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.
                    findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null &&
                this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }
            /* Update year info */
            View yearHeading = this.trackInfoView.
                    findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.
                    findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.
                    findViewById(R.id.year_text);
            if (this.trackInfoYear != null &&
                this.trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }
            /* Update SHOUTCast info */
            View shoutcastHeading = this.trackInfoView.
                    findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.
                    findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.
                    findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null &&
                this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }
            /* Update description */
            View descriptionHeading = this.trackInfoView.
                    findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.
                    findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.
                    findViewById(R.id.description_text);
            if (this.trackInfoDescription != null &&
                this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll position is applied through post so it runs after layout,
                    // and only in this branch, when a description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });                        
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS: {
                // The lookup starts here, so every showDialog of the progress dialog begins one.
                // Live streams read stream metadata unless isNewTrackUrl rejects the URL; asset
                // tracks are opened from the app's assets; everything else goes through
                // UrlTrackInfoTask.
                final AudioItem item =
                        this.pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (this.isNewTrackUrl(item.uri))
                        {
                            this.pendingItem = item;
                            // Read the stream's metadata in a background task.
                            TrackInfoTask.Listener streamListener =
                                    new TrackInfoTask.Listener()
                            {
                                @Override
                                public final void onTrackInfo(ShoutcastMetadata info)
                                {
                                    onTrackInfoLoaded(item, info);
                                }
                            };
                            ShoutcastInfoTask streamTask =
                                    new ShoutcastInfoTask(streamListener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // A live stream that isNewTrackUrl rejects skips the network read and
                        // shows empty metadata at once.
                        onTrackInfoLoaded(item, ShoutcastMetadata.empty());
                        return;
                    }
                    this.pendingItem = item;
                    // The metadata callback passes null as stream info, so asset and URL tracks
                    // always get the branch with the track's own title and description.
                    TrackInfoTask.Callback infoListener =
                            new TrackInfoTask.Callback()
                    {
                        @Override
                        public final void onMetadata(AudioItem tags)
                        {
                            onTrackInfoLoaded(item, null);
                        }
                    };
                    if (item.isAsset())
                    {
                        // Read the track from the app's assets.
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3". The playlist must be non-null here.
                            String assetPath =
                                    folder != null && !"".equals(folder)
                                            ? folder + "/" + trackUri
                                            : trackUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the same
                            // result path is posted with null info, so the dialog still appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem =
                                null;
                            if (mainHandler != null)
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            return;
                        }
                    }
                    UrlTrackInfoTask urlTask =
                            new UrlTrackInfoTask(infoListener);
                    this.trackInfoTask =
                            urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // No item: just remove the progress dialog.
                if (mainHandler != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
            }
            break;
        }
    }

    /**
     * Handles the result of the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Check result of requesting write settings permission...
        if (requestCode == ACTIVITY_RESULT_WRITE_SETTINGS) {
            // Check if permission was granted...
            boolean havePermission =
                    canWriteSettings();
            if (havePermission) {
                // Check if we have a pending request...
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionItem != -1) {
                    // Retry request...
                    requestSoundSetting(pendingPermissionRequest,
                                        pendingPermissionItem);
                }
            } else {
                // Permission was not granted...
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;                
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // *** Code for selecting ringtones *** //

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
    }

    private void setAudioAs(int selectedItem,
                            int selectTarget) {
        // Checks run in order: external storage mounted, playlist present, valid index and
        // readable item, not a live stream, and telephony for ringtones; each failure shows its
        // own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean doSelect = playlist.isValidIndex(selectedItem);
                AudioItem audioItem = doSelect ? playlist.getItem(selectedItem) : null;
                if (audioItem != null) {
                    // Live streams cannot be used as sounds
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeName(selectTarget)),
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Ensure that we have telephony
                        if (!hasTelephony() &&
                            selectTarget == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, its folder and the RingtoneManager
                            // type; its answer comes back as a broadcast to SetRingtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev715649.app1006548.SetRingtoneService.RINGTONE_TYPE", selectTarget);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(selectTarget)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets type name from type code.
     * 
     * @param type One of:
     * {@link RingtoneManager#TYPE_ALARM}
     * {@link RingtoneManager#TYPE_NOTIFICATION}
     * {@link RingtoneManager#TYPE_RINGTONE}
     * @return Type name for provided type (suitable for display to user)
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types, so this is reached only on a
                // programming mistake.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Find out if external storage is mounted.
     * 
     * @return {@code true} if external storage is mounted,
     * or {@code false} if it is not.
     */
    private static boolean isExternalStorageMounted() {
        boolean isAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or shared states count as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Builds the "listening to" text for an item: its title with
     * artist, album and year, followed by its URI for remote items.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song" with artist "Band" and album "Live" becomes "Song (Band,
                // Live)"; a remote item then gets a space and its URI appended. With no title, the
                // URI alone is used. The result is wrapped in the listening_to string, or stays
                // empty when nothing is known.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text stays empty, so callers fall back to their default text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and sends its current index, or 0 without a
        // playlist; nothing happens without a connected service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = playerType.ordinal();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev715649.app1006548.extra.PLAYER_TYPE", playerType.ordinal());
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, prev asks it to rewind; otherwise only the
            // displayed list's index moves back and the rows are redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same rule as prev: skip through the service while this list plays, otherwise a
            // manual advance of the local index.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the preference-first current mode, with
            // a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle: off -> current track -> all tracks -> off
            switch (getRepeatMode()) {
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
     * Broadcast Receiver that receives "ringtone set" and
     * "ringtone error" messages from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Each of the two actions shows its own long toast; any other action is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1006548.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio566383.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            } else if ("net.mivorio.dev715649.app1006548.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio566383.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Synchronizes a newly loaded playlist with the audio service,
     * keeping the service's current track selected.
     */
    private void syncPlaylistWithService(Playlist currentPlaylist) {
        // Keeps the service's current track when a new list arrives. If the service list differs
        // in content from the displayed one and is not the same list, nothing is handed over.
        // Otherwise the service's current item is found in the new list by its index, then by the
        // item, then by its URI; example: the item playing at index 4 that now sits at 6 makes 6
        // the current index.
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int playlistServiceIndex = servicePlaylist.getCurrentIndex();
                    if (playlistServiceIndex == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(playlistServiceIndex),
                                                       audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the item first, then its URI.
                            playlistServiceIndex = currentPlaylist.indexOf(currentItem);
                            if (playlistServiceIndex == -1) {
                                playlistServiceIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistServiceIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(playlistServiceIndex)) {
                        currentPlaylist.setCurrentIndex(playlistServiceIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, whether or not the
                // contents differed.
                currentPlaylist.state = audioService.getState();
            }
            // Reached also when the service had no list, so a fresh service receives the new
            // playlist.
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = playerType.ordinal();
        }
    }
    
    /**
     * Broadcast Receiver that receives messages from {@link Audio566383_PlaylistManager}
     * and responds appropriately.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();
            
            if ("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no list
                // counts as the same.
                samePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist =
                        Audio566383_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The loaded list goes to the service before the adapter redraws, so the
                    // service's current track is already selected in it.
                    syncPlaylistWithService(playlist);

                    // Update list adapter
                    refreshPlaylistAdapter();
                    
                    /* Indicate new shuffle mode on player */
                    updateShuffleIndicator(getShuffleMode());

                    /* Indicate new repeat mode on player */
                    updateRepeatIndicator(getRepeatMode());

                    // Save updated playlist
                    savePlaylist();

                    // For the same list the playlist and player type are handed over once more
                    // after the adapter refresh.
                    if (samePlaylist) {
                        // Copy playlist to audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = playerType.ordinal();
                    }
                    updatePlaybackUi();

                    // A paused player on this list restarts the time blinker once the UI is
                    // rebuilt.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio566383.this.timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding playlist
                expandPlaylist();
            } else if ("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except that no save is started here, since the expand
                // request already asked the manager to save.
                samePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist expandedPlaylist =
                        Audio566383_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Update list adapter
                    refreshPlaylistAdapter();
                    
                    /* Indicate new shuffle mode on player */
                    updateShuffleIndicator(getShuffleMode());

                    /* Indicate new repeat mode on player */
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        // Copy playlist to audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = playerType.ordinal();
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAction();
            } else if ("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* Nothing to do once the playlist is saved. */
            } else if ("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that matches
                    // no constant.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expansion error needs the spinner stopped; save and load
                            // errors end here with no change.
                            stopRefreshAction();
                            break;
                        default:
                            // Do nothing about other status codes...
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Broadcast Receiver that receives messages from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* Refresh the list so it shows the new cache state. */
            RecyclerView.Adapter adapter =
                    Audio566383.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Broadcast Receiver that receives messages from {@link AudioService}
     * and adjusts the player UI appropriately.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this displayed list, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("net.mivorio.dev715649.app1006548.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1006548.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        
                        stopBlinking();
                        if (Audio566383.this.seekBar != null) {
                            Audio566383.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before resetting.
                        if (Audio566383.this.seekBar == null) {
                            Audio566383.this.seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (Audio566383.this.seekBar != null) {
                            Audio566383.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // Example: a title of "Song" is cleared to empty on stop, while the
                        // no-track text is left as it is.
                        if (statusText != null &&
                            !Audio566383.this.statusText.equals(
                                    getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole player UI, which also starts the one-second
                        // progress updates.
                        updatePlaybackUi();
                        
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time blinker.
                        setPlayButtonsVisible(false);

                        if (Audio566383.this.timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                /* Refresh the list so it shows the new playback state. */
                RecyclerView.Adapter adapter =
                        Audio566383.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev715649.app1006548.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio566383.this.seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("net.mivorio.dev715649.app1006548.extra.SEEK_POSITION", 0);
                    // Position updates move the seek bar and label only when the seek bar is
                    // known.
                    Audio566383.this.seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev715649.app1006548.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; non-empty text is blanked while the
                // service is stopped, unless the title already shows no-track.
                if (nowPlaying == null ||
                    nowPlaying.length() == 0) {
                    nowPlaying =
                            getString(R.string.no_track);
                } else {
                    // Clear the text if playback has stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track)))
                            nowPlaying =
                                    "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev715649.app1006548.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev715649.app1006548.broadcast.ERROR".equals(action)) {
                String userMessage =
                        intent.getStringExtra("net.mivorio.dev715649.app1006548.extra.ERROR_MESSAGE");
                if (userMessage != null)
                    setTrackTitle(userMessage);
            }
        }
    }

    /**
     * Checks whether a cached file exists for the given cache file name.
     */
    private boolean isCachedFilePresent(String fileName) {
        // A file is present only with a cache service and a non-empty name whose path the service
        // resolves to an existing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }
    
    /**
     * Brings the cache state of the playlist's items in line with the
     * cached files and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The Audio activity */
        Audio566383 activity;
                
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean playlistDirty = (Boolean) result;
            if (!isCancelled() && playlistDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly; each item's check
            // stops early when the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean canAutoCache = ConnectivityChecker.isCachingAllowed();
                boolean canAutoDownload = ConnectivityChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // currentlyPlaying is used only together with playlistActive in both checks
                    // below, so its value does not matter when this list is not the service's
                    // list.
                    AudioItem nowPlayingItem = playlistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean currentlyPlaying = audioItem.isSameTrack(nowPlayingItem);
                            if (activity.audioCacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is not allowed or
                                    // the file is gone.
                                    if (!(canAutoCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // An unflagged entry with status DOWNLOADED is flagged again
                                    // when its file exists and caching is allowed, or reset to
                                    // NONE otherwise.
                                    if (canAutoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status =
                                        cacheItem.status;
                                // Queued entries are downloaded when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the active current
                                // item are set to STOPPED.
                                if (canAutoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistActive || !currentlyPlaying)) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The active current item gets STREAMING, PLAYING or PAUSED from the
                            // service state, even if it had no cache entry; when neither playing
                            // nor paused it is left unchanged.
                            if (playlistActive && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, with the same rules for
                    // the downloaded flag and the DOWNLOADED status.
                    int trackCount = activity.playlist.size();
                    result = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.audioCacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (canAutoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canAutoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw the list.
            return result;
        }
    }

    /**
     * Shows the pause button while this playlist is playing,
     * otherwise the play button.
     *
     * @param isPlaying Whether the audio service is playing.
     */
    private void setPlayButtonsVisible(final boolean isPlaying) {
        // The pause button shows only when playing and this list is the service's list; otherwise
        // the play button shows.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Update play/pause button visibility
        if (this.playButton == null) {
            this.playButton = (ImageButton) this
                    .findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing)
                this.playButton.setVisibility(TextView.GONE);
            else
                this.playButton.setVisibility(TextView.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this
                    .findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing)
                this.pauseButton.setVisibility(TextView.VISIBLE);
            else
                this.pauseButton.setVisibility(TextView.GONE);
        }
    }

    /**
     * Updates shuffle indicators.
     * 
     * @param shuffleMode Shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current icon and tints it with the default color; other modes restore
        // the plain shuffle icon in the secondary color.
        ImageButton shuffleModeView =
                (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Updates repeat indicators.
     * 
     * @param repeatMode Repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeView =
                (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            // ALL_TRACKS and ONE_TRACK are drawn in the default color with the repeat and
            // repeat-one icons; OFF and unknown modes use the repeat icon in the secondary color.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatModeView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays a brief message to the user.
     * 
     * @param toastText Text to display in a short Toast.  Ignored if null
     * or zero-length.
     */
    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Sets total time text under SeekBar
     * 
     * @param text Text string to set in time field.
     */
    private void setTotalTimeText(String text) {
        // The view is looked up once and kept in the field; the text is dropped if the view does
        // not exist.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this
                    .findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Sets time text under SeekBar
     * 
     * @param text Text string to set in time field.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up once and kept; the blinker and stopBlinking use the same field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this
                    .findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Sets track title above SeekBar
     * 
     * @param text Text string to set in title field.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so state saving and the no-track
        // checks still see the latest text.
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this
                    .findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void stopBlinking() {
        // The blinker is stopped only once the time view has been looked up, leaving the view
        // visible.
        if (this.timeBlinker != null &&
            this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }
    
    /**
     * Initiates refresh animation on menu.
     */
    private void showRefreshAction() {
        // Without a menu item the request is recorded in progressPending, and onCreateOptionsMenu
        // starts the spinner when it finds the item.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending =
                    false;
        } else {
            this.progressPending =
                    true;
        }
    }

    /**
     * Stops refresh animation on menu.
     */
    private void stopRefreshAction() {
        // progressPending is cleared even without a menu item, so a deferred spinner is not
        // started later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressPending =
                false;
    }
    
    /**
     * Update UI items for playback state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears the field.
        this.seekBar = (SeekBar)
                findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With this list playing the seek bar is enabled and filled from the service;
            // otherwise it is disabled and the screen shows the no-track state.
            if (audioService != null
                    && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not cached, no text is set, or
                    // it shows no-track, so error messages and playlist titles are otherwise kept.
                    if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(
                            getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int trackTime = audioService.getCurrentPosition();
                    if (trackTime != -1) {
                        this.seekBar.setProgress(trackTime);
                        setCurrentTimeText(
                                TimeFormatter.format(trackTime));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    /* Start updating the seek position */
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which keeps reposting itself while
                        // the service plays.
                        seekBar.postDelayed(Audio566383.this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                         int progress,
                                                         boolean fromUser) {
                        // Only user drags seek, and only while this list plays; the label follows
                        // the drag either way.
                        if (fromUser && Audio566383.this.audioService != null) {
                            if (Audio566383.this.isPlayingThisPlaylist()) {
                                Audio566383.this.audioService.seekTo(progress);
                            }
                            Audio566383.this.setCurrentTimeText(
                                    TimeFormatter.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                /* Update player for new playing state */
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                /* Player not needed... */
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                
                /* Not playing
                 *  ... update play button state  */
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter currentAdapter =
                        this.recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // *** Code for saving/loading playlist ***
    
    /**
     * Starts a service to restore a saved playlist.
     * 
     * @param maxAgeMillis Maximum age for playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Sends LOAD with the playlist file name and maximum age; the answer comes as
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent =
                new Intent("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio566383_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME",
                        "Audio566383_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Starts a service to save the playlist.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("net.mivorio.dev715649.app1006548.Audio566383.PlaylistManager.action.SAVE",
                           null,
                           this,
                           Audio566383_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1006548.PlaylistManager.extra.FILENAME",
                        "Audio566383_playlist.json");
        // The manager reads the playlist to save from its static holder, so it is set before the
        // SAVE intent is sent.
        Audio566383_PlaylistManager.setCurrentPlaylist(
                playlist);
        startService(intent);
    }

    // Replaces the inherited onUserLeaveHint without calling super, so nothing runs when the user
    // leaves with Home.
    @Override
    protected void onUserLeaveHint() {}
}
