/*
 * Plays one track at a time from a playlist with a single MediaPlayer, driven by start commands
 * and by bound screens. startItem builds a fresh player for each track and prepares it
 * asynchronously. onPrepared then moves to Playing, onCompletion advances through the playlist,
 * and onError stops. Every state change goes through setState, which starts or pauses the player,
 * copies the state into the playlist and broadcasts it locally. Playlist managers hand over loaded
 * playlists through static hooks that hop to the main thread and reach the running instance.
 */
package com.ObroVex.Songs;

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

import java.io.IOException;

/**
 * Plays the current item of the playlist that the screens hand it, with MediaPlayer: assets from
 * the playlist folder, remote files and live streams. Started with the actions its getters name
 * and bound through a ServiceBinder; it holds audio focus, shows a notification while playing,
 * and reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Preparing lasts from startItem until onPrepared. Only Playing and Paused count as prepared.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * Tracks whether focus is held, so that requestAudioFocus and abandonAudioFocus do not repeat
	 * themselves.
	 */
	enum FocusState { NONE, GAINED }

	/**
	 * The commands the prepared player takes: a live stream, having no duration, cannot seek.
	 */
	static final class MediaControls {
		enum Command { SEEK_TO }

		private final MediaPlayer player;

		MediaControls(final MediaPlayer player) {
			this.player = player;
		}

		boolean isCommandAvailable(final Command command) {
			// The command argument is not looked at. Every command is available exactly when the
			// duration is positive, and a stream reports no positive duration.
			return player.getDuration() > 0;
		}

		void seekTo(final int millis) {
			player.seekTo(millis);
		}
	}

	/**
	 * Requests and abandons audio focus, and follows its changes: a loss pauses, a short loss
	 * pauses until focus comes back, and ducking lowers the volume.
	 */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener {
		/**
		 * This is looked up when the listener is built in onCreate, by which point the service can
		 * reach system services.
		 */
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(final AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * Before API 26 this listener registers directly with the music stream. From API 26 the
		 * listener travels inside the AudioFocusRequest.
		 */
		boolean requestFocus(final int durationHint) {
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(final AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(final int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					// A gain restores full volume after ducking. It resumes playback only when a
					// short loss paused a playing track.
					focusState = FocusState.GAINED;
					if (player != null) {
						player.setVolume(1.0f, 1.0f);
					}
					if (resumeOnFocusGain) {
						resumeOnFocusGain = false;
						setState(PlaybackState.Playing);
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					focusState = FocusState.NONE;
					// pause(true) counts as a user pause, so it also clears any pending resume and
					// a later gain will not restart playback.
					pause(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Only a track that is actually playing is paused and marked for resume.
					// pause(false) leaves that mark in place.
					if (isPlaying()) {
						pause(false);
						resumeOnFocusGain = true;
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if (player != null) {
						// The volume stays at 0.2 until a GAIN puts it back to 1.0.
						player.setVolume(0.2f, 0.2f);
					}
					break;
				default:
					break;
			}
		}
	}

	private static final String ACTION_PREFIX = "com.example.Songs.audio.action.";
	private static final String EXTRA_PREFIX = "com.example.Songs.extra.";
	private static final String BROADCAST_PREFIX = "com.example.Songs.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * getServiceType is added to this, so this service's notification id is 1.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, which the playlist managers' hooks hand their playlists to.
	 */
	private static AudioService running;
	/**
	 * Written by worker threads and read on the main thread, both under the class lock. Only the
	 * latest hand-over is kept.
	 */
	private static Playlist handedOver;

	/**
	 * Written by the screens; sent with each state change.
	 */
	int playerType;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NONE;
	FocusListener focusListener;
	MediaControls mediaControls;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean stopAfterTrack;
	private boolean resumeOnFocusGain;
	private AudioFocusRequest focusRequest;
	/**
	 * A PLAY for another playlist, waiting for the playlist manager to load it.
	 */
	private Intent pendingPlay;

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getSkipAction() {
		return ACTION_PREFIX + "SKIP";
	}

	public String getRewindAction() {
		return ACTION_PREFIX + "REWIND";
	}

	/**
	 * Called by a playlist manager on its worker thread when it has loaded a playlist.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		handOver(playlist);
	}

	/**
	 * Called by a playlist manager on its worker thread when it has expanded a playlist.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		synchronized (AudioService.class) {
			handedOver = playlist;
		}
		// Each hand-over posts one task, but the first task to run takes the newest playlist. For
		// example, if A and then B are handed over before the main thread runs, B is applied, the
		// second task finds null, and A is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				applyHandedOverPlaylist();
			}
		});
	}

	/**
	 * On the main thread: a running service takes the playlist last handed over when it waits to
	 * play it, or when it holds the same playlist, keeping the track it is on.
	 */
	static void applyHandedOverPlaylist() {
		Playlist playlist;
		synchronized (AudioService.class) {
			playlist = handedOver;
			handedOver = null;
		}
		// With no running service, the playlist is dropped.
		if (playlist != null && running != null) {
			running.takePlaylist(playlist);
		}
	}

	private void takePlaylist(final Playlist newPlaylist) {
		// A playlist whose id matches the waiting PLAY is played at once. play then finds the ids
		// equal and does not ask for another load.
		if (pendingPlay != null && newPlaylist.id != null
				&& newPlaylist.id.equals(pendingPlay.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"))) {
			Intent intent = pendingPlay;
			pendingPlay = null;
			playlist = newPlaylist;
			play(intent);
		} else if (newPlaylist.size() > 0 && newPlaylist.isSamePlaylist(playlist)) {
			if (currentItem != null) {
				newPlaylist.setCurrentIndex(newPlaylist.indexOfSource(currentItem.source));
			}
			newPlaylist.playerState = playbackState;
			playlist = newPlaylist;
		}
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * True once the current track is prepared: while it plays or is paused.
	 */
	public boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	/**
	 * True while the current track plays from the network.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.isRemote();
	}

	/**
	 * Position in milliseconds, or -1 when no track is prepared.
	 */
	public int getCurrentPosition() {
		// -1 stands for "no position", for example while Preparing or Stopped.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in milliseconds, or -1 when unknown.
	 */
	public int getDuration() {
		int duration = isPrepared() ? player.getDuration() : -1;
		// A non-positive duration, such as the 0 a live stream may report, is turned into -1.
		return duration > 0 ? duration : -1;
	}

	public void seekTo(final int millis) {
		// mediaControls exists only from onPrepared until releasePlayer. A seek before
		// preparation, or on a stream, is dropped without notice.
		if (mediaControls != null && mediaControls.isCommandAvailable(MediaControls.Command.SEEK_TO)) {
			mediaControls.seekTo(millis);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void setStopAfterTrack(final boolean stopAfterTrack) {
		this.stopAfterTrack = stopAfterTrack;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * 0 for this service; a variant gives its own, so that its notification is its own.
	 */
	int getServiceType() {
		// This value is added to NOTIFICATION_ID in updateNotification.
		return 0;
	}

	int getPlayerType() {
		return playerType;
	}

	/**
	 * Plays TRACK_INDEX of the playlist, or its current track. The track already playing goes on,
	 * and a paused one resumes. A PLAY naming another playlist with a PLAYLIST_LOAD_INTENT has the
	 * playlist manager load it first.
	 */
	void play(final Intent intent) {
		// A PLAY without PLAYER_TYPE keeps the previous value.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
		// Loading is needed only when both the id and the load intent are given and the held
		// playlist is absent or different. The intent waits in pendingPlay until takePlaylist sees
		// that id. A cancelled PendingIntent drops it, and either way nothing plays now.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlay = null;
			}
			return;
		}
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// TRACK_INDEX defaults to the playlist's current index. A current index of -1 becomes the
		// first track, so a fresh playlist plays index 0.
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		// When the playlist has no item at the index, nothing happens and the current index is
		// left alone.
		if (item == null) {
			return;
		}
		// The index is set before the same-track check, so the list marks the track even when it
		// is already playing.
		playlist.setCurrentIndex(index);
		// The same track while Preparing or Playing just returns. While Paused it takes focus
		// again and resumes on the existing player.
		if (item.isSameAs(currentItem) && !isStopped()) {
			if (isPaused()) {
				requestAudioFocus();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startItem(item);
	}

	/**
	 * Plays the URL in the intent's data, outside the playlist.
	 */
	void playUrl(final Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
			// The title falls back to the URL. The playlist's current index is not changed, so the
			// list keeps its mark.
			startItem(new AudioItem(url, title != null ? title : url, null, AudioItem.TrackType.REMOTE));
		}
	}

	void playIfPaused(final Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	/**
	 * Pauses a playing track. A pause the user asks for also ends any resume that a short focus
	 * loss is waiting for.
	 */
	void pause(final boolean byUser) {
		// A focus-driven pause(false) keeps resumeOnFocusGain, so the track can come back when
		// focus returns.
		if (byUser) {
			resumeOnFocusGain = false;
		}
		if (isPlaying()) {
			setState(PlaybackState.Paused);
			// State is set to Paused first, so the notification shows the pause icon and is posted
			// with notify. onPlaybackPaused then leaves the foreground and keeps the notification.
			updateNotification();
			onPlaybackPaused();
		}
	}

	void stop() {
		// The player is released before setState, so Stopped does not touch a player. Focus is
		// abandoned and the notification is removed before the service stops itself.
		releasePlayer();
		currentItem = null;
		resumeOnFocusGain = false;
		setState(PlaybackState.Stopped);
		setStatusText("");
		abandonAudioFocus();
		stopForeground(true);
		onPlaybackStopped();
	}

	void skip() {
		if (playlist != null) {
			// MANUAL advancing asks the playlist for the next index. When it gives no item, the
			// current track keeps playing.
			AudioItem item = playlist.getItem(playlist.next(Playlist.AdvanceType.MANUAL));
			if (item != null) {
				startItem(item);
				onPlaybackSkipped();
			}
		}
	}

	void rewind() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(playlist.previous());
			if (item != null) {
				startItem(item);
				onPlaybackRewound();
			}
		}
	}

	private void startItem(final AudioItem item) {
		// Any previous player is released, because each track gets a new MediaPlayer.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioAttributes(getAudioAttributes());
		// The prepared-listener wrapper creates MediaControls on the prepared player before
		// handing over to onPrepared, so seeking becomes possible only after preparation.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer preparedPlayer) {
				mediaControls = new MediaControls(preparedPlayer);
				AudioService.this.onPrepared(preparedPlayer);
			}
		});
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist != null ? playlist.folder : null;
				// For example, folder "music" and source "a.mp3" give "music/a.mp3". With no
				// folder, the source is used as it is.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.source : item.source;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.source);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A source that cannot be opened goes through onError, which stops and broadcasts the
			// error, and the return skips preparation.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		// Preparing, the status text, focus and the foreground notification are all in place
		// before prepareAsync, while the player is still loading.
		setState(PlaybackState.Preparing);
		setStatusText(getSongTitle());
		requestAudioFocus();
		updateNotification();
		player.prepareAsync();
	}

	private void releasePlayer() {
		mediaControls = null;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(final MediaPlayer preparedPlayer) {
		setState(PlaybackState.Playing);
		setStatusText(getSongTitle());
		updateNotification();
		onMetadata(currentItem.source);
	}

	/**
	 * At the end of a track, the next one plays as the repeat mode says, unless the service is to
	 * stop after the track.
	 */
	@Override
	public void onCompletion(final MediaPlayer completedPlayer) {
		AudioItem next = null;
		if (!stopAfterTrack && playlist != null) {
			// AUTOMATIC advancing lets the playlist apply its repeat and shuffle modes. With
			// stopAfterTrack set, or when there is no next item, the service stops.
			next = playlist.getItem(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		}
		if (next != null) {
			startItem(next);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer failedPlayer, final int what, final int extra) {
		// The title is read before stop clears currentItem. Returning true tells MediaPlayer the
		// error is handled, so onCompletion is not called as well.
		String title = getSongTitle();
		stop();
		broadcastError(getString(R.string.audio_error_playing, title));
		return true;
	}

	@Override
	public void onSeekComplete(final MediaPlayer seekedPlayer) {
		if (currentItem != null) {
			onPlayProgress(currentItem.source, seekedPlayer.getCurrentPosition());
		}
	}

	/**
	 * Moves the player to the state: Playing starts or resumes it and Paused pauses it. Every
	 * change is broadcast with the state's name.
	 */
	void setState(final PlaybackState state) {
		// The player is started only when it is not playing and paused only when it is. Preparing
		// and Stopped leave it untouched, and the state is broadcast even when it has not changed.
		if (player != null && state == PlaybackState.Playing && !player.isPlaying()) {
			player.start();
		} else if (player != null && state == PlaybackState.Paused && player.isPlaying()) {
			player.pause();
		}
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", getPlayerType());
		broadcast(intent);
	}

	void setStatusText(final String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	String getSongTitle() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.source;
	}

	/**
	 * Shows the now-playing text in the service's notification; the service runs in the foreground
	 * while a track prepares or plays.
	 */
	void updateNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel that already exists changes nothing, so this is safe to repeat on
		// every update from API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(isPaused() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			// Tapping the notification opens the playlist owner's activity with fromNotification
			// set to true.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// A paused service only posts the notification. Otherwise startForeground keeps the
		// service in the foreground while a track prepares or plays.
		if (isPaused()) {
			manager.notify(NOTIFICATION_ID + getServiceType(), builder.build());
		} else {
			startForeground(NOTIFICATION_ID + getServiceType(), builder.build());
		}
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest buildAudioFocusRequest() {
		// The request is built once and reused, so the abandon call passes the same request that
		// was granted. It needs focusListener, so it must not run before onCreate.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	void requestAudioFocus() {
		// Nothing is asked while focus is held. focusState changes only when the request is
		// granted.
		if (focusState != FocusState.GAINED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.requestFocus(buildAudioFocusRequest())
				: focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
			focusState = FocusState.GAINED;
		}
	}

	void abandonAudioFocus() {
		// Focus is given up only when held, and the state is cleared only when the platform
		// accepts.
		if (focusState == FocusState.GAINED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusListener.abandonFocus(buildAudioFocusRequest())
				: focusListener.abandonFocus())) {
			focusState = FocusState.NONE;
		}
	}

	/**
	 * A paused service leaves the foreground; its notification stays until dismissed.
	 */
	protected void onPlaybackPaused() {
		stopForeground(false);
	}

	/**
	 * A stopped service stops itself; it lives on while screens are bound to it.
	 */
	protected void onPlaybackStopped() {
		stopSelf();
	}

	protected void onPlaybackSkipped() {
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
	}

	protected void onPlaybackRewound() {
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
	}

	/**
	 * The track with this source has started.
	 */
	protected void onMetadata(final String songId) {
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
	}

	/**
	 * The track with this id has moved to the position, in milliseconds.
	 */
	protected void onPlayProgress(final String id, final long position) {
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		// The position is narrowed to int for the extra.
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", (int) position);
		broadcast(intent);
	}

	private void broadcastError(final String message) {
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusListener = new FocusListener();
		running = this;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Start commands with a null intent or an unknown action are ignored.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		// The static reference is cleared only when it still points to this instance, so a newer
		// instance stays reachable.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}
}
