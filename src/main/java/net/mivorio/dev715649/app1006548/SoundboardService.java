/*
 * Plays short sounds as an Android service built on AudioService: commands arrive as intents and
 * onStartCommand sends each known action to its handler. A receiver is registered in onCreate and
 * unregistered in onDestroy. It turns the audio-becoming-noisy broadcast into a pause command that
 * goes through the same dispatch. Playback starts once the player reports it is prepared, and
 * playing a sound that is already playing restarts it from zero. Audio focus is requested as
 * transient and may-duck, through a cached AudioFocusRequest on Android O and later and through
 * the legacy call before that. The audioFocus field guards both paths.
 */
package net.mivorio.dev715649.app1006548;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by getAudioFocusRequest and then reused, so abandoning focus passes the same
	 * request object that was used to request it.
	 */
	protected AudioFocusRequest focusRequest = null;
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context ctx, final Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause intent is handed straight to onStartCommand rather than sent with
				// startService, so it is handled right away on the thread that delivered the
				// broadcast.
				Intent pause = new Intent(getPauseAction(), null, ctx, AudioService.class);
				pause.putExtra("net.mivorio.dev715649.app1006548.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pause, 0, 0);
			}
		}
	};

	public SoundboardService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The receiver is registered on the application context, and a failure is swallowed,
			// so the service still starts but will not pause when audio becomes noisy.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Errors are swallowed here as well, for example when the receiver was never
			// registered because registration failed in onCreate.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action falls through and does nothing.
		if (intent != null) {
			String cmd = intent.getAction();
			if (getPlayAction().equals(cmd)) {
				handlePlay(intent);
			}
			else if (getPauseAction().equals(cmd)) {
				handlePause(true);
			}
			else if (getSkipAction().equals(cmd)) {
				handleSkip();
			}
			else if (getStopAction().equals(cmd)) {
				handleStop();
			}
			else if (getRewindAction().equals(cmd)) {
				handleRewind();
			}
			else if ("net.mivorio.dev715649.app1006548.soundboard.action.URL".equals(cmd)) {
				handleUrl(intent);
			}
			else if ("net.mivorio.dev715649.app1006548.soundboard.action.PAUSE_IF_PLAYING".equals(cmd)) {
				handlePauseIfPlaying();
			}
			else if ("net.mivorio.dev715649.app1006548.soundboard.action.PLAY_IF_PAUSED".equals(cmd)) {
				handlePlayIfPaused(intent);
			}
		}

		// START_NOT_STICKY means the system will not recreate this service after killing it unless
		// a new start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void prepareUrl(String url) {
	}

	@Override
	protected final void onPlaybackResumed() {
	}

	@Override
	protected final void seekUrl(String url, long seek) {
	}

	@Override
	protected final void onPlaybackReleased() {
	}

	@Override
	public final String getPlayAction() {
		return "net.mivorio.dev715649.app1006548.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "net.mivorio.dev715649.app1006548.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "net.mivorio.dev715649.app1006548.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "net.mivorio.dev715649.app1006548.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "net.mivorio.dev715649.app1006548.soundboard.action.REWIND";
	}

	@Override
	final void handlePlay(Intent original) {
		// Restart the sound from the beginning if it is already playing
		if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(PlaybackCapabilities.Capability.SEEK_TO)) {
			player.seekTo(0);
		}

		// The base play handling runs in every case. The seek above only takes effect when the
		// player reports it can seek.
		super.handlePlay(original);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing before the notification text is built and before the player
		// starts.
		setState(PlaybackState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	final int getStreamType() {
		return AudioManager.STREAM_SYSTEM;
	}

	@Override
	final int getFocusGain() {
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		if (focusRequest == null) {
			// Delayed focus gain is accepted. With pause-when-ducked set, the system does not
			// lower the volume itself, and the focus change goes to focusHelper instead.
			AudioFocusRequest.Builder builder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			builder.setAudioAttributes(getAudioAttributes());
			builder.setAcceptsDelayedFocusGain(true);
			builder.setWillPauseWhenDucked(true);
			builder.setOnAudioFocusChangeListener(focusHelper);
			focusRequest = builder.build();
		}

		return focusRequest;
	}

	@SuppressWarnings("deprecation")
	@Override
	final void requestAudioFocus() {
		// Android O and later take the request-object API, and older versions take the legacy call
		// with the same gain type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocus != FocusState.Focused && focusHelper != null) {
				if (focusHelper.requestFocus(getAudioFocusRequest())) {
					// audioFocus changes only when the request succeeds, so a refused request is
					// tried again on the next call.
					audioFocus = FocusState.Focused;
				}
			}
		}
		else {
			if (audioFocus != FocusState.Focused && focusHelper != null) {
				if (focusHelper.requestFocusLegacy(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
					audioFocus = FocusState.Focused;
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (audioFocus == FocusState.Focused && focusHelper != null) {
				if (focusHelper.abandonFocus(getAudioFocusRequest())) {
					// If abandoning fails, the state stays Focused, so a later call tries again.
					audioFocus = FocusState.NoFocus;
				}
			}
		}
		else {
			if (audioFocus == FocusState.Focused && focusHelper != null) {
				if (focusHelper.abandonFocusLegacy()) {
					audioFocus = FocusState.NoFocus;
				}
			}
		}
	}
}
