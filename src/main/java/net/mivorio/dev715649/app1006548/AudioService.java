package net.mivorio.dev715649.app1006548;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist, one at a time, with a MediaPlayer. Bundled items play from the
 * playlist's asset folder, downloaded items from the cache, remote items and live streams by URL.
 * Every change is told to the screens by local broadcast, and a notification keeps the service in
 * the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum FocusState { Focused, NoFocus }

    private static final String PREFIX = "net.mivorio.dev715649.app1006548.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file the audio screens make current; downloaded items are played from it. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final float DUCK_VOLUME = 0.2f;

    /** The service whose PLAY waits for its playlist's manager to load the list. */
    private static volatile AudioService waitingService;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    Player player;
    AudioFocusHelper focusHelper;
    int playerType;

    private boolean autoResume;
    private boolean pausedByFocusLoss;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentUrl;
    private String currentTitle;
    private boolean streaming;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioFocusRequest focusRequest;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null)
            focusHelper = new AudioFocusHelper(audioManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (waitingService == this)
            waitingService = null;
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                handlePause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                handleStop();
            } else if (getSkipAction().equals(action)) {
                handleSkip();
            } else if (getRewindAction().equals(action)) {
                handleRewind();
            }
        }
        // Playback goes on after the screens unbind; a stop ends the service.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Moves to the next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Moves to the previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    // *** Playlist managers *** //

    /**
     * Called by a playlist manager on its worker thread once it has read a playlist. A PLAY that
     * waits for this list gets it on the main thread and plays its track.
     */
    static void playlistLoaded(final Playlist loaded) {
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        waitingService = null;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.playIndex(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the list it has just expanded. The
     * screen that asked for the expansion hands the new list to the service, so nothing is done
     * here.
     */
    static void playlistExpanded(Playlist expanded) {
    }

    // *** State *** //

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track paused by a passing loss of audio focus starts again when focus returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while a track is loaded in the player, playing or paused. */
    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** True while the track plays from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** The current playlist item, or null when none plays or a bare URL plays. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the last track, its address when it has no title, or "" before any track. */
    public String getNowPlayingText() {
        if (currentTitle != null && currentTitle.length() > 0)
            return currentTitle;
        return currentUrl != null ? currentUrl : "";
    }

    /** Milliseconds played, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        return player != null && isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown, as for a live stream. */
    public int getDuration() {
        int duration = player != null && isPrepared() ? player.mediaPlayer.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (player != null && isPrepared() && player.hasCapability(PlaybackCapabilities.Capability.SEEK_TO)) {
            player.seekTo(position);
            if (streaming)
                seekUrl(currentUrl, position);
        }
    }

    /** Sets the state, keeps it on the playlist and broadcasts STATE_CHANGED. */
    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null)
            playlist.state = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    // *** Commands *** //

    /**
     * Plays TRACK_INDEX of the playlist, or its current track when the index is absent. A paused
     * track resumes (a bare URL too, when no index is given) and a playing one goes on. A PLAY for
     * a playlist the service does not hold sends PLAYLIST_LOAD_INTENT; the track plays once the
     * manager has loaded the list.
     */
    void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null && playlistId != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            waitingService = this;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                waitingService = null;
                broadcastError(intent.getStringExtra(EXTRA_TITLE));
            }
            return;
        }
        if (index < 0 && playbackState == PlaybackState.Paused) {
            resume();
            return;
        }
        if (playlist == null)
            return;
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        if (playbackState != PlaybackState.Stopped
                && AudioItem.areSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        playIndex(index);
    }

    /** Plays the URL in the intent's data, titled by its TITLE extra. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null)
            startTrack(null, url, intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * Pauses a playing track; a track still preparing is stopped. A pause that finds nothing
     * playing sends the state again, unless it is to be ignored then.
     */
    void handlePause(boolean ignoreIfStopped) {
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setState(PlaybackState.Paused);
            updateNotification(getNowPlayingText());
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            handleStop();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            setState(PlaybackState.Stopped);
        }
    }

    void handlePauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            handlePause(true);
    }

    void handlePlayIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            handlePlay(intent);
    }

    void handleStop() {
        boolean wasStopped = playbackState == PlaybackState.Stopped;
        pausedByFocusLoss = false;
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        if (!wasStopped)
            onPlaybackStopped();
        stopSelf();
    }

    /** Plays the next track of the playlist's play order. */
    void handleSkip() {
        if (playlist != null)
            playIndex(playlist.next(Playlist.AdvanceType.MANUAL));
    }

    /** Plays the previous track of the playlist's play order. */
    void handleRewind() {
        if (playlist != null)
            playIndex(playlist.previous());
    }

    // *** Playback *** //

    private void playIndex(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        startTrack(item, item.uri, item.title);
    }

    /**
     * Loads a track into a fresh player and prepares it; onPrepared starts it. {@code item} is
     * null for a bare URL.
     */
    private void startTrack(AudioItem item, String url, String title) {
        releasePlayer();
        pausedByFocusLoss = false;
        currentItem = item;
        currentUrl = url;
        currentTitle = title;
        streaming = false;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);

        player = new Player();
        try {
            if (item != null && item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                String path = folder == null || folder.length() == 0 ? url : folder + "/" + url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String cached = getCachedPath(url);
                if (cached != null) {
                    player.mediaPlayer.setDataSource(cached);
                } else {
                    streaming = true;
                    prepareUrl(url);
                    player.mediaPlayer.setDataSource(url);
                }
            }
            setState(PlaybackState.Preparing);
            player.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onPlayerError();
        }
    }

    /** The downloaded file of a remote item, or null when it is not in the cache. */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILENAME);
        if (url != null && cache != null && cache.isDownloaded(url)) {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    /** Takes audio focus and starts the prepared player. */
    void startPlayer() {
        requestAudioFocus();
        if (player != null)
            player.mediaPlayer.start();
    }

    private void resume() {
        pausedByFocusLoss = false;
        setState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
        onPlaybackResumed();
    }

    /** At a track's end: the same track again, the next in play order, or a stop after the last. */
    private void onTrackEnd() {
        if (playlist == null || currentItem == null) {
            handleStop();
            return;
        }
        // The playlist applies its repeat and shuffle modes; -1 means no track follows.
        int index = playlist.next(Playlist.AdvanceType.AUTOMATIC);
        if (index >= 0)
            playIndex(index);
        else
            handleStop();
    }

    private void onPlayerError() {
        String text = getNowPlayingText();
        handleStop();
        broadcastError(text);
    }

    private void broadcastError(String text) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, text != null ? text : ""));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            player = null;
            onPlaybackReleased();
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // *** Hooks for subclasses *** //

    /** Called after playback has stopped. */
    protected void onPlaybackStopped() {
    }

    /** Called after playback has paused. */
    protected void onPlaybackPaused() {
    }

    /** Called after paused playback has started again. */
    protected void onPlaybackResumed() {
    }

    /** Called after the player of a track has been released. */
    protected void onPlaybackReleased() {
    }

    /** Called before a track is prepared from a network URL. */
    protected void prepareUrl(String url) {
    }

    /** Called after a track played from a network URL has been sought to {@code seek} ms. */
    protected void seekUrl(String url, long seek) {
    }

    // *** Notification *** //

    /**
     * Shows {@code text} in the service's notification: in the foreground while a track plays,
     * dismissable once paused.
     */
    void updateNotification(String text) {
        boolean playing = isPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing);
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        if (playing)
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_context_menu_pause),
                    commandIntent(getPauseAction()));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_context_menu_play),
                    commandIntent(getPlayAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop),
                commandIntent(getStopAction()));
        Notification notification = builder.build();
        if (playing) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            stopForeground(false);
            if (notificationManager != null)
                notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    private PendingIntent commandIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), 0);
    }

    // *** Audio focus *** //

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        return new AudioFocusRequest.Builder(getFocusGain())
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusHelper)
                .build();
    }

    void requestAudioFocus() {
        if (audioFocus == FocusState.Focused || focusHelper == null)
            return;
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Abandoning needs the very request that took focus.
            focusRequest = getAudioFocusRequest();
            granted = focusHelper.requestFocus(focusRequest);
        } else {
            granted = focusHelper.requestFocusLegacy(getFocusGain());
        }
        if (granted)
            audioFocus = FocusState.Focused;
    }

    void abandonAudioFocus() {
        if (audioFocus != FocusState.Focused || focusHelper == null)
            return;
        boolean abandoned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            abandoned = focusRequest == null || focusHelper.abandonFocus(focusRequest);
        else
            abandoned = focusHelper.abandonFocusLegacy();
        if (abandoned)
            audioFocus = FocusState.NoFocus;
    }

    /**
     * A lasting loss pauses; a passing loss pauses until focus returns, when the track resumes if
     * auto-resume is on; a loss that allows ducking lowers the volume.
     */
    private void onFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = FocusState.Focused;
                if (player != null)
                    player.mediaPlayer.setVolume(1f, 1f);
                if (pausedByFocusLoss && autoResume && playbackState == PlaybackState.Paused)
                    resume();
                pausedByFocusLoss = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocus = FocusState.NoFocus;
                handlePause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (playbackState == PlaybackState.Playing) {
                    handlePause(true);
                    pausedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null)
                    player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            default:
                break;
        }
    }

    /** Takes and gives back audio focus, and passes focus changes to the service. */
    final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean requestFocusLegacy(int focusGain) {
            return audioManager.requestAudioFocus(this, getStreamType(), focusGain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            onFocusChange(focusChange);
        }
    }

    // *** Player *** //

    /** The MediaPlayer of one track, telling the service when it is prepared, ends or fails. */
    final class Player implements PlaybackCapabilities, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        private boolean prepared;

        @SuppressWarnings("deprecation")
        Player() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mediaPlayer.setAudioAttributes(getAudioAttributes());
            else
                mediaPlayer.setAudioStreamType(getStreamType());
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }

        @Override
        public boolean hasCapability(Capability capability) {
            return capability == Capability.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            AudioService.this.onPrepared(mp);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (player == this)
                onTrackEnd();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (player == this)
                onPlayerError();
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            broadcast(intent);
        }
    }
}
