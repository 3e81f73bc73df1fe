package com.ObroVex.Songs;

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

public class Audio525717 extends AndromoActivity implements View.OnClickListener,
				AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	/**
	 * Dialog ids for the legacy showDialog, onCreateDialog and onPrepareDialog path; the
	 * getting-info dialog stays up while a fetch task runs and is removed before the track-info
	 * dialog is shown with the fetched fields.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_INFO = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult only acts on this code.
	 */
	final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three codes serve both as runtime-permission request codes and as the choice of sound
	 * to set; requestSetRingtone and onRequestPermissionsResult map codes 1, 2 and 3 to ringtone
	 * types 1, 2 and 4.
	 */
	private final static int REQUEST_WRITE_STORAGE_AND_SET_RINGTONE = 1;
	private final static int REQUEST_WRITE_STORAGE_AND_SET_NOTIFICATION_SOUND = 2;
	private final static int REQUEST_WRITE_STORAGE_AND_SET_ALARM_SOUND = 3;
	/**
	 * File name the playlist manager loads from and saves to for this activity; it is sent with
	 * every load, expand and save intent.
	 */
	private final static String PLAYLIST_FILENAME = "Audio525717_playlist.json";
	/**
	 * Id given to every playlist built here, so isSamePlaylist can tell this list apart from one
	 * the service holds for another screen.
	 */
	private final static String PLAYLIST_ID = "Audio525717/playlist_966660_739462_525717";
	private static final String EXTRA_TRACK_INDEX = "com.example.Songs.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.example.Songs.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.example.Songs.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.example.Songs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FROM_URI = "com.example.Songs.extra.FROM_URI";

	private static boolean verboseLogging = true;
	/**
	 * Shared by all instances of this activity and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String statusText;
	/**
	 * Set by playerConnection once bound and cleared in onDestroy; nearly every method checks it
	 * for null because binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheServiceConnection; the cache menu actions fall back to sending intents to
	 * AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running scan does not outlive the visible activity.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text shown by the track-info dialog, filled before showDialog is called, read in
	 * onPrepareDialog, and saved and restored across recreation; an empty or null field hides its
	 * row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched and the task fetching it; while pendingItem is set,
	 * onSaveInstanceState stores it so a recreated activity shows the getting-info dialog again
	 * and restarts the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Source of the last live stream whose info fetch gave no result; isNewErrorPage compares
	 * against it so the same stream is not fetched again, and volatile makes a write from another
	 * thread visible to later reads.
	 */
	volatile String lastBadPage;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, found only when needRefreshAction is set; its expanded action view
	 * serves as the refresh progress indicator, and startProgressWhenReady remembers a request
	 * made before the menu existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True from showDialog(DIALOG_TRACK_INFO) until the dialog's OK button or cancel clears it; it
	 * is saved so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist, replaced by the service's instance when both describe the same
	 * playlist so that both read and write one object.
	 */
	private Playlist playlist;
	private ConnectionHolder cacheConnection;
	/**
	 * View references looked up lazily with findViewById; seekBar and trackTitleView are cleared
	 * in onStop so the next start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it from AppInfo, and the share actions pass it when
	 * building the fallback app-name message.
	 */
	int accentColor = -1;
	/**
	 * Track index and request code of a ringtone action waiting on a permission dialog or the
	 * write-settings screen; -1 in both means nothing is waiting, and every dialog exit resets
	 * them.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colors until applyToolbarTheme computes the real active and inactive colors from
	 * the toolbar theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected, serviceBinding from a bindService call until
	 * onStop; together they stop onStart and playTrack from binding twice and tell onStop whether
	 * unbindService is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Flags gating both the entries that onCreateItemContextMenu adds and their handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Toggled on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created with the activity on the thread that constructs it, so runnables that task callbacks
	 * post here change dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshAdapter first has both a playlist and the service plays it and
	 * resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles playlists on connect: a non-empty service list that is the same playlist is
	 * adopted, an absent or empty one is replaced by ours, and a different playlist is left alone;
	 * only then does a pending auto-play start, so playTrack hands the service the reconciled
	 * list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder's reference may yield null, which is why audioService is checked before
			// each use below.
			audioService = (AudioService)binder.service.get();
			serviceBound = true;

			// Runs before the playlist reconciliation, so the controls first reflect whatever the
			// service was already playing.
			refreshControls();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService
							.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						// Update our playlist to include changes made by the service.
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setStopAfterTrack(false);
						// The adapter expects exactly the playlist held by the service.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
				}
				// An explicit track from the launch intent takes priority over a plain auto-play
				// of track 0, and both are cleared so a later reconnect does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Icons are taken from the stored preferences rather than from either playlist.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is switched to the shared cache file and the entries from this
	 * activity's own cache file are merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.service.get();
			cacheBound = true;
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio525717_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnection = null;
		}
	};

	/**
	 * Each tick flips the current-time label's visibility; stopTimeBlink stops the blinker and
	 * forces the label visible so it is never left hidden mid-blink.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then reposts itself every 1000 ms only while the service
	 * is playing, so the loop ends by itself on pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekValue = audioService.getCurrentPosition();
					if (seekValue != -1) {
						seekBar.setProgress(seekValue);
						setCurrentTimeText(TimeFormat.format(seekValue));
					} else {
						seekBar.setProgress(seekValue);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text. For example, title "Song", artist "A" and year "1999" give
	 * "Song (A, 1999)". A stream then gets " " plus its URL. An empty title falls back to the URL
	 * alone, without details; with neither, the text is empty.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			String label = audioItem.title;
			if (label == null || label.length() == 0) {
				if (audioItem.source != null && audioItem.source.length() > 0) {
					title = audioItem.source;
				}
			} else {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					label = label + " (";
					// With the artist present the album and year follow after ", "; without it the
					// album leads. For example, album "Best" and year "1999" with no artist give
					// "Song (Best, 1999)".
					if (hasArtist) {
						label = label + artist;
						if (hasAlbum) {
							label = label + ", " + album;
						}
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasAlbum) {
						label = label + album;
						if (hasYear) {
							label = label + ", " + year;
						}
					} else if (hasYear) {
						label = label + year;
					}
					label = label + ")";
				}

				if (audioItem.isUrl()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + audioItem.source;
				}
				title = label;
			}
		}

		// Only a non-empty label is wrapped in the listening_to string; callers treat the empty
		// result as the cue to fall back to the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Records the pending action first because the permission result and the rationale dialog
	 * arrive later; with the storage permission already granted it sets the sound at once and
	 * clears the record, otherwise the record waits for onRequestPermissionsResult.
	 */
	private void requestSetRingtone(int requestCode, int contextMenuIndex) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = contextMenuIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission
						.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request waits behind a confirmation
			// dialog; otherwise the system permission prompt is shown directly with the same
			// request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
							.WRITE_EXTERNAL_STORAGE)) {
				final String question = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which is the same value set
								// at the top of this method.
								ActivityCompat.requestPermissions(Audio525717.this,
												new String[]{Manifest.permission
																.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
								);
								break;
							// The negative button shares this listener, so any choice other than
							// OK drops the pending action.
							default:
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface
								.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(question, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: code 1 sets type 1, code 2 sets type 2, code 3 sets type 4;
			// any other code does nothing.
			switch (requestCode) {
				case REQUEST_WRITE_STORAGE_AND_SET_RINGTONE:
					setTrackAsRingtone(contextMenuIndex, 1);
					break;
				case REQUEST_WRITE_STORAGE_AND_SET_NOTIFICATION_SOUND:
					setTrackAsRingtone(contextMenuIndex, 2);
					break;
				case REQUEST_WRITE_STORAGE_AND_SET_ALARM_SOUND:
					setTrackAsRingtone(contextMenuIndex, 4);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age for the
	 * saved copy; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver expand the playlist afresh.
	 */
	private void startPlaylistLoad(long maxAgeInMillis) {
		Intent loadIntent = new Intent("com.example.Songs.Audio525717.PlaylistManager.action.LOAD", null,
						this, Audio525717_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		loadIntent.putExtra("com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields for a live stream; SearchResult.empty() is compared by identity
	 * and treated like null. For example, item title "Radio" and song title "Tune" give "Radio",
	 * two line separators, then "Tune", and the status line reads online whenever streamStatus is
	 * not 0.
	 */
	private void setShoutcastTrackInfo(AudioItem item, SearchResult result) {
		String shoutcast;
		if (result != null && result != SearchResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String status;
			if (result.streamStatus != 0) {
				status = getString(R.string.metadata_status_online);
			} else {
				status = getString(R.string.metadata_status_offline);
			}
			shoutcast = status + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners,
											result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so the dialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending fetch first, so a save that happens from now on no longer restores the
	 * getting-info dialog, then posts the dialog swap to the handler because the fetch callbacks
	 * may not run on that thread.
	 */
	void showTrackInfo(final AudioItem item, final SearchResult result) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setShoutcastTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorPage(item.source);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it with the active color; SEQUENTIAL
	 * and any other value show the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				// Turn the icon off.
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// Turn the icon on.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, shuffles when turning
	 * shuffle on, then stores the mode under PLAYLIST_MODE where getShuffleMode reads it back;
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameList = false;
				if (playlist != null) {
					sameList = serviceList.hasSameOrder(playlist);
				}
				// When hasSameOrder reports the service's list in our order, it was just shuffled
				// above and is not shuffled again.
				if (!sameList) {
					serviceList.shuffle();
				}
			}
		}
		// The icon and the stored value are updated even when neither playlist exists yet, so the
		// choice applies to the next playlist built or loaded.
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat drawable and differ only in color; ONE_TRACK uses
	 * its own drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				// Turn the icon off and don't repeat.
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				// Turn the icon on and repeat the current track.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				// Turn the icon on and repeat the entire playlist.
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the activity's list directly, then
	 * is stored under REPEAT_MODE for getRepeatMode and the menus.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; back or
	 * tapping outside goes to the separate cancel listener, so every exit path reaches one of the
	 * two.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Exactly one of play and pause is visible when both views exist: pause only when playing is
	 * true and the service holds this activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentList = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise checks
	 * that the file at the path resolved by the cache service exists.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0
						&& new File(audioCacheService.getPath(path)).exists();
	}

	/**
	 * A null uri gives false; while lastBadPage is null any non-null uri counts as new.
	 */
	private boolean isNewErrorPage(String uri) {
		boolean result = false;
		if (uri != null) {
			result = !uri.equals(lastBadPage);
		}
		return result;
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult resumes the action through requestSetRingtone if the
	 * permission was granted there.
	 */
	private void requestWriteSettingsPermission(int code, int trackIndex) {
		pendingRequestCode = code;
		pendingPermissionIndex = trackIndex;
		String question = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		};
		showConfirmDialog(question, clickListener, cancelListener);
	}

	/** Keeps the service's current track when it switches to a newly loaded playlist. */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Carrying the index over only happens when the service holds an older copy of the
				// same playlist; if it holds a different playlist the method returns and the
				// service is left untouched.
				Playlist.syncState();
				// Callers assign the new list to the playlist field before calling, so matches
				// compares the service's list against the new list itself.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service list's own current index is trusted only when its item equals
					// the service's current item; otherwise the current item is searched in the
					// new list by item and then by source. For example, an item at index 3 of the
					// old list found at index 5 of the new one makes 5 current.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService
									.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfSource(current.source);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state travels with the list so the new list's playerState matches
				// what the service is doing.
				newList.playerState = audioService.getPlaybackState();
			}
			// Reached also when the service holds no playlist, so the service always ends up
			// holding the new list.
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	/**
	 * One Toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queuing behind it; null or empty text shows nothing.
	 */
	private void showToast(String contents) {
		if (contents != null && contents.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(contents);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the active color comes from the toolbar_theme attribute, and activeColor
	 * keeps its old value if that attribute is missing; the inactive color is derived from the
	 * theme and the active color and equals the active color without a theme.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
		// recolor them by mode.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, the item is not a live stream and, for type 1, the device has telephony; each failure
	 * shows a long toast, and only when all pass is SetRingtoneService started with the item,
	 * folder and type.
	 */
	private void setTrackAsRingtone(int index, int type) {
		boolean externallyMounted = Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState());
		if (!externallyMounted) {
			String typeName = getRingtoneTypeName(type);
			String toastText = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
			} else if (item.trackType.isLiveStream()) {
				String typeName = getRingtoneTypeName(type);
				String toastText = getString(R.string.unable_to_set_live_stream, typeName);
				Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && type == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.example.Songs.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		}
	}

	private void setTotalTimeText(String contents) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(contents);
		}
	}

	/**
	 * Moves the playlist cursor, then takes the item from the adapter, which therefore must be
	 * showing this same playlist; the service is started with the play action and track index and
	 * bound if not yet bound, whose connection callback then refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// recyclerView is set in onCreate, so this is valid for the activity's whole life.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setStopAfterTrack(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
							.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);
			// Clearing the cached title view makes refreshControls replace the title with the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	private void setCurrentTimeText(String contents) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(contents);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps type 4 to the alarm sound, 1 to the ringtone and 2 to the notification sound string;
	 * any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case 4:
				id = R.string.alarm_sound;
				break;
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * statusText is updated even when the view is absent, so the text survives to the next save
	 * and restore.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Hands the manager a playlist built with id, modes and owner class through the static
	 * setLoadedPlaylist, then sends EXPAND with the four resource arrays and asks for a save
	 * afterwards; the refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.example.Songs.Audio525717.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio525717_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = PLAYLIST_ID;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio525717_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.example.Songs.PlaylistManager.extra.FILES_RES_ID", R.array
						.Audio525717_track_files);
		expandIntent.putExtra("com.example.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array
						.Audio525717_track_titles);
		expandIntent.putExtra("com.example.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
						.Audio525717_track_descriptions);
		expandIntent.putExtra("com.example.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
						.Audio525717_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra("com.example.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the scroll
	 * position savePlaylistState stored under "listIndex" (0 when absent), then runs a pending
	 * auto-play if the service is free.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio525717));
		} else {
			AudioListAdapter dataAdapter = (AudioListAdapter)adapter;
			if (dataAdapter != null) {
				dataAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(offset);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && not our list). A
				// service paused on this same playlist is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position lives
	 * in the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.Songs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF, and Enum.valueOf throws IllegalArgumentException for a name
	 * that matches no constant; the playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.RepeatMode.OFF.name();
			String value = prefs.getString("REPEAT_MODE", defValue);
			result = Playlist.RepeatMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL and stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String value = prefs.getString("PLAYLIST_MODE", defValue);
			result = Playlist.ShuffleMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, for refreshAdapter to
	 * scroll back to, plus the playlist's player state and current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only compares playlists; it is true even when the service is stopped or paused on this list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no write-settings permission exists, so this is true; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(Audio525717.this);
		}
		return permitted;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
	 * which hides the ringtone entry and blocks type 1.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu is not created yet, the flag makes onCreateOptionsMenu start the progress once
	 * refreshMenuItem exists.
	 */
	private void showRefreshProgress() {
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the deferred request so a later menu creation does not show progress again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Three outcomes: no seek bar in the layout does nothing; a service that is absent or on
	 * another playlist disables and zeroes the controls; otherwise the controls are enabled and
	 * synced to the service, and the seek listener is installed again on each call.
	 */
	private void refreshControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
		} else if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				// We can show the current track even if it isn't active.
				seekBar.setMax(audioService.getDuration());

				// The service's text only replaces a title that is missing or still shows
				// no_track, so a title set by a broadcast is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R
								.string.no_track))
								) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeText;
				int seekValue = audioService.getCurrentPosition();
				if (seekValue != -1) {
					seekBar.setProgress(seekValue);
					timeText = TimeFormat.format(seekValue);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				int totalTime = audioService.getDuration();
				timeText = "0:00";
				if (totalTime != -1) {
					timeText = TimeFormat.format(totalTime);
				}
				setTotalTimeText(timeText);
				// Starts the once-a-second progress loop; progressRunnable ends it when playback
				// stops.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				// There is no track so there is no progress to show.
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						// If we're not playing this playlist then the changed time shows, but
						// the service does not seek.
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels to the manager through the static setLoadedPlaylist rather than the
	 * intent; the manager answers with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.example.Songs.Audio525717.PlaylistManager.action.SAVE", null,
						Audio525717.this, Audio525717_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio525717_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index comes from a row with no adapter position and is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String eventName = getEventName();
		String label = getActivityTitleForAnalytics();
	}

	/**
	 * The group id chosen here tells onContextItemSelected the action and the item id carries the
	 * track index: 6 for track info, 1 ringtone, 2 notification, 3 alarm and 4 share; the ringtone
	 * entry also needs telephony, and track info only appears for a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			// Set the context menu header.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio525717_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the write-settings result is handled here; with the permission now granted the pending
	 * action re-enters requestSetRingtone, which still has to pass the storage permission check.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		if (req == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
					requestSetRingtone(pendingRequestCode, pendingPermissionIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(req, res, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and plays its current index, 0 without a
	 * playlist; previous and next go through the service only while it plays this playlist and
	 * otherwise just move this list's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio525717.this,
									audioService.getClass()
					);
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
					String eventName = getEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio525717
									.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio525717
									.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, Audio525717.this,
									audioService.getClass()
					);
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					// There is no currently playing track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio525717.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, Audio525717
									.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					// There is no currently playing track.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio525717.this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				// preferences.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode rm = getRepeatMode();
				switch (rm) {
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
	}

	/**
	 * The item id is the track index and the group id the action; an id of -1 and unknown groups
	 * go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info only records the item and shows the getting-info dialog; onPrepareDialog
		// starts the fetch for pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null) {
					ai.trackType.isLiveStream();
					pendingItem = ai;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					// The write-settings permission is secured first, then requestSetRingtone
					// secures storage permission; both paths keep the action and index in the
					// pending fields.
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_WRITE_STORAGE_AND_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_AND_SET_RINGTONE,
										index);
					}
					return true;
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_WRITE_STORAGE_AND_SET_NOTIFICATION_SOUND,
										index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_AND_SET_NOTIFICATION_SOUND,
										index);
					}
					return true;
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(REQUEST_WRITE_STORAGE_AND_SET_ALARM_SOUND, index);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_AND_SET_ALARM_SOUND,
										index);
					}
					return true;
				}
				break;
			case 4: {
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							// Uses the same label as the share action, falling back to the app
							// name when the track has neither title nor source.
							String message = buildTrackLabel(ai);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
												AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Download-then-play, only for remote tracks that are not live streams: a play intent
			// with index, playlist id, manager prefix, title and a pending load intent is wrapped
			// in a PendingIntent and given to the cache service, or sent in a DOWNLOAD intent when
			// the cache service is not bound.
			case 11: {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isRemote() && !ai.trackType.isLiveStream()) {
						// A fresh request code per call keeps PendingIntent from reusing an
						// earlier one, since PendingIntents that differ only in extras are treated
						// as the same.
						int requestCode = IdGenerator.next();
						String trackTitle = ai.title;
						Intent intent = new Intent("com.example.Songs.audio.action.PLAY", null,
										Audio525717.this, AudioService.class);
						intent.putExtra(EXTRA_TRACK_INDEX, index);
						intent.putExtra(PLAYER_TYPE, 0);
						if (playlist != null) {
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						intent.putExtra("com.example.Songs.extra.PLAYLIST_MANAGER_PREFIX",
										Audio525717_PlaylistManager.getPackagePrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.example.Songs.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio525717_PlaylistManager.createLoadIntent(Audio525717.this,
										PLAYLIST_FILENAME);
						intent.putExtra("com.example.Songs.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// Without a PendingIntent the download is not started and the menu action
						// still counts as handled.
						if (playIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(ai.source, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, ai.source);
							downloadIntent.putExtra("com.example.Songs.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.example.Songs.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						String eventName = getEventName();
						String label = getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}
			// Plain download without auto-play, again only for remote tracks that are not live
			// streams.
			case 12:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null && ai.isRemote() && !ai.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(ai.source);
							return true;
						}
						Intent intent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, ai.source);
						intent.putExtra("com.example.Songs.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback here.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.source);
						return true;
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(index);
				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
				return true;
			}
			case 16: // Pause
				if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio525717.this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio525717.this,
									audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// When the chosen track is the one the service is playing from this list it is rewound
			// to 0; either way its saved cache progress is reset when the cache service exists.
			case 18: // Restart
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setStopAfterTrack(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getSource(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getSource(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Removes the track's file from the cache, through the bound service or a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(ai.source);
							return true;
						}
						Intent intent = new Intent("com.example.Songs.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
						intent.putExtra(EXTRA_FROM_URI, ai.source);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Cases that break out, including a menu flag being off or a missing item, still report
		// the selection as handled.
		return true;
	}

	/**
	 * Wires up the views, restores saved state, then picks the playlist source: when the manager
	 * is idle an expandable playlist is loaded and a plain one is built straight from resources;
	 * when the manager is busy its pending broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio525717_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with the id it declares, so later lookups by that
			// id reach the controls root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean trackInfoPending;
		// This case occurs when the user rotates the screen and the activity is restarted.
		if (savedInstanceState != null) {
			// The dialog and fetch state saved in onSaveInstanceState is read back under the same
			// keys so the dialogs can be rebuilt.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadPage = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a fetch was under way, so its dialog counts as pending
			// too.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		if (!Audio525717_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525717_track_types, R
							.array.Audio525717_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist may be at most 86400000 ms, that is 24 hours, old; when a
				// track-info dialog is showing or pending the maximum age passed is 0 instead.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = PLAYLIST_ID;
				expander = expander.fromResources(this, R.array.Audio525717_track_files, R.array
								.Audio525717_track_titles, R.array.Audio525717_track_descriptions, R.array
								.Audio525717_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// After recreation these flags come from the saved state, so only a fresh start
				// computes them here while the manager is busy.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio525717_track_types, R.array.Audio525717_track_files);
			}
			if (Audio525717_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Colors start from the theme; onToolbarSwatchReady can call again later with the swatch's
		// foreground color.
		applyToolbarTheme(-1);
	}

	/**
	 * The track-info dialog keeps its root view in trackInfoView, and OK or cancel clears
	 * showingTrackInfo; cancelling the getting-info dialog cancels the running task and removes
	 * the dialog, so the next showDialog builds it anew and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
			case DIALOG_GETTING_INFO: {
				ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return gettingTrackInfoDialog;
			}
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Share is pinned as an action or removed; the refresh item is kept only for expandable
	 * playlists, and a progress request made before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch so its callback does not show a dialog for a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the list position first so refreshAdapter can restore it after the expanded
			// playlist arrives.
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
				String eventName = getEventName();
				String label = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Repeat choices from the options menu need a playlist and show no toast.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String msg = "";
				// The service's current track is preferred. A stream also gets its URL appended,
				// and with no track at all the app name is used.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string
									.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					msg = buildTrackLabel(playlist.getCurrentItem());
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle choices also reach the superclass, since handled stays false.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio525717.this,
									audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Saves the list position on every pause so it survives leaving the screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Fills the track-info dialog from the trackInfo fields, or starts the fetch for the
	 * getting-info dialog; the dialog then stays until a fetch callback replaces it with track
	 * info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of artist, album, year, stream details and description has a heading, a
				// divider line and a text view, all shown only when the field is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						tv.setText(title);
					}
					View v = trackInfoView.findViewById(R.id.artist_heading);
					int vis = View.GONE;
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						vis = View.VISIBLE;
					}
					if (v != null) {
						v.setVisibility(vis);
					}
					v = trackInfoView.findViewById(R.id.artist_line);
					if (v != null) {
						v.setVisibility(vis);
					}
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (tv != null) {
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.album_heading);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						vis = View.VISIBLE;
					} else {
						vis = View.GONE;
					}
					if (v != null) {
						v.setVisibility(vis);
					}
					v = trackInfoView.findViewById(R.id.album_line);
					if (v != null) {
						v.setVisibility(vis);
					}
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (tv != null) {
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.year_heading);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						vis = View.VISIBLE;
					} else {
						vis = View.GONE;
					}
					if (v != null) {
						v.setVisibility(vis);
					}
					v = trackInfoView.findViewById(R.id.year_line);
					if (v != null) {
						v.setVisibility(vis);
					}
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (tv != null) {
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						vis = View.VISIBLE;
					} else {
						vis = View.GONE;
					}
					if (v != null) {
						v.setVisibility(vis);
					}
					v = trackInfoView.findViewById(R.id.shoutcast_line);
					if (v != null) {
						v.setVisibility(vis);
					}
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (tv != null) {
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						} else {
							tv.setVisibility(View.GONE);
						}
					}

					v = trackInfoView.findViewById(R.id.description_heading);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						vis = View.VISIBLE;
					} else {
						vis = View.GONE;
					}
					if (v != null) {
						v.setVisibility(vis);
					}
					v = trackInfoView.findViewById(R.id.description_line);
					if (v != null) {
						v.setVisibility(vis);
					}
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (tv != null) {
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
											(ScrollView)trackInfoView.findViewById(R.id
															.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										// This must be done after a delay.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						} else {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_INFO: {
				// Picks the fetcher by item: a live stream uses StreamInfoTask unless its source
				// last failed, an asset uses LocalFileInfoTask on an asset file descriptor, and
				// anything else uses RemoteInfoTask.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isNewErrorPage(item.source)) {
							// Go ahead and fetch. Update occurs when the task ends.
							pendingItem = item;
							StreamInfoTask fetchTask = new StreamInfoTask(new TrackInfoTask.Listener() {
								@Override
								public void onResult(SearchResult result) {
									// An empty or null result records the source in lastBadPage,
									// so reopening info for that stream skips the fetch.
									if (result == null || result == SearchResult.empty()) {
										lastBadPage = item.source;
									}
									showTrackInfo(item, result);
								}
							});
							pendingTask = fetchTask;
							fetchTask.execute(new String[]{item.source});
							return;
						}
						// We already failed to fetch this page.
						showTrackInfo(item, SearchResult.empty());
						return;
					}
					// Local audio file or audio stream URI.
					pendingItem = item;
					TrackMetadataListener listener = new TrackMetadataListener() {
						@Override
						public void onTrackMetadata(final AudioItem metadata) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO);
										// Without fetched metadata the dialog falls back to the
										// playlist item's own fields.
										AudioItem info = metadata != null ? metadata : item;
										trackInfoTitle = info.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = info.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						LocalFileInfoTask fetchTask = new LocalFileInfoTask(listener);
						pendingTask = fetchTask;
						try {
							String fileName = item.source;
							// A dialog restored before the playlist is loaded again has no folder yet.
							if (playlist == null) throw new IOException("No playlist folder for " + fileName);
							String folder = playlist.folder;
							// Local files are opened from the app's assets, under the playlist
							// folder when one is set. For example, folder "music" and fileName "a.mp3"
							// give "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO);
										showTrackInfo(item, SearchResult.empty());
									}
								});
							}
							return;
						}
					}
					RemoteInfoTask fetchTask = new RemoteInfoTask(listener);
					pendingTask = fetchTask;
					fetchTask.execute(new String[]{item.source});
					return;
				}
				// No pending item is left to fetch, so the getting-info dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks the radio entries matching the stored shuffle and repeat modes each time the menu
	 * opens; repeat defaults to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleGroup = shuffleMenu.getSubMenu();
			if (shuffleGroup != null) {
				MenuItem radio = shuffleGroup.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radio != null) {
					radio.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatGroup = repeatMenu.getSubMenu();
			if (repeatGroup != null) {
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem radio = repeatGroup.findItem(resId);
				if (radio != null) {
					radio.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the track index recorded before the prompt; an empty or denied result sets nothing, and
	 * the pending fields are cleared for every request code, unrelated ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
					grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_AND_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
								.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionIndex, 1);
				}
				break;
			case REQUEST_WRITE_STORAGE_AND_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
								.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionIndex, 2);
				}
				break;
			case REQUEST_WRITE_STORAGE_AND_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager
								.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingPermissionIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: a stored EXPANDED status expands again, SAVED loads
	 * with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio525717_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Scroll position is read from the live dialog only while it shows; otherwise the last stored
	 * trackInfoScrollY is saved only if it was read earlier in this method, that is never.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding uses the START action and is skipped while bound or binding; each receiver is
	 * registered only when its field is null, and onStop unregisters and nulls them, so start and
	 * stop pairs stay balanced.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.example.Songs.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.Songs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.Songs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.Songs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.Songs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.Songs.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.Songs.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
							"com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.Songs.Audio525717.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshControls();
	}

	/**
	 * The playlist is saved unless the manager is already saving or expanding; unbinding also
	 * covers a bind still in progress, and the cached views are dropped so the next onStart looks
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio525717_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 means the swatch has no color, so only the foreground is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone-set and error actions registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.Songs.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.example.Songs.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces the activity's
	 * playlist but keeps the stored modes, is reconciled with the service and redrawn; a failed
	 * load triggers expansion; an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean useService = true;
			if ("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is left alone when it is missing or holds a different playlist; a
				// service holding no playlist still receives the new one.
				if (audioService == null || audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio525717_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					// Writes the freshly loaded list back to the manager's file.
					savePlaylist();
					if (useService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshControls();
					if (audioService != null && isPlayingCurrentPlaylist()
									&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					useService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio525717_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIcons();
					if (useService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach the status switch; the status extra names a
			// PlaylistStatus constant.
			if (!"com.example.Songs.Audio525717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
							&& "com.example.Songs.Audio525717.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.Songs.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is on this activity's playlist, then updates the
	 * title, time, seek bar and buttons by action and redraws the rows after a state change.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.example.Songs.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.example.Songs.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stop clears a shown title only when it is not already the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.example.Songs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekValue = intent.getIntExtra("com.example.Songs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekValue);
					setCurrentTimeText(TimeFormat.format(seekValue));
				}
				return;
			}
			if ("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.example.Songs.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
					// A new now-playing text is blanked while the service is stopped and a title
					// other than no_track is shown; an empty text becomes no_track.
					if (audioService != null && audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped && statusText != null && !statusText
									.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			// Only ERROR broadcasts reach this branch; a non-null error message replaces the
			// title.
			if (!"com.example.Songs.broadcast.TRACK_CHANGED".equals(action)
							&& "com.example.Songs.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.example.Songs.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Brings the cache states of the playlist's items in line with the player and the files. */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Audio525717 activity;

		@Override
		protected final Boolean doInBackground(Object... args) {
			boolean result = false;
			// Does nothing without both a playlist and a bound cache service; the loops stop early
			// once the task is cancelled, and the result is true when any cache entry changed.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean useQueue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isSameList = activity.playlist.isSamePlaylist(activity.audioService
									.getPlaylist());
					// When the service holds a different playlist, AudioItem.empty() is used as
					// its current item.
					AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem()
									: AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.source;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem ci = activity.audioCacheService.getItem(source);
								// A downloaded entry stays so only with caching on and its file
								// present. Otherwise it is marked not downloaded.
								if (ci.downloaded) {
									if (!(cacheEnabled && activity.isCachedFile(ci.fileName))) {
										activity.audioCacheService.setDownloaded(source, false);
										result = true;
									}
								} else if (ci.status == CacheItem.Status.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(ci.fileName)) {
										activity.audioCacheService.setDownloaded(source, true);
									} else {
										activity.audioCacheService.setStatus(source, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status state = ci.status;
								// With auto-download on, queued remote tracks that are not live
								// streams are downloaded now.
								if (useQueue && state == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.source);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
												&& (!isSameList || !isCurrentItem)) {
									activity.audioCacheService.setStatus(source, CacheItem.Status.STOPPED);
									result = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state its cache status is left
							// as it is.
							if (isSameList && isCurrentItem) {
								CacheItem.Status newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(source, newState);
								result = true;
							}
						}
					}
				} else {
					// Without the playback service only the downloaded flags are reconciled with
					// the cache setting and the files.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String source = item.source;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(source, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(source, true);
									} else {
										activity.audioCacheService.setStatus(source, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the rows only when the scan finished uncancelled and changed at least one entry.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
