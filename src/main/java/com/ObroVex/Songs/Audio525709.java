/*
 * Shows a fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, and local broadcasts keep the controls in
 * step with it. The playlist is either built from resource arrays in onCreate, or loaded and
 * expanded by the Audio525709_PlaylistManager service, whose broadcasts hand the result back
 * through the manager's current playlist. onStart binds the service and registers the receivers,
 * onServiceConnected and the playlist broadcasts reconcile the activity's playlist with the
 * service's, and onStop saves, unbinds and unregisters. Row context menus can set a track as a
 * system sound, share it, show track info fetched by background tasks, and manage cached
 * downloads.
 */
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control bar and the adapter's row-click and
 * context-menu listener, so every list interaction ends in playTrack, onClick or
 * onContextItemSelected.
 */
public class Audio525709 extends AndromoActivity
		implements View.OnClickListener,
				   AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * Sentinel for no track. It is also the value compared with getCurrentPosition in
	 * progressRunnable and refreshPlaybackUi, so a position of -1 is treated there as unknown.
	 */
	private static final int NO_TRACK = -1;

	// Request codes
	private static final int CHECK_SETTINGS_REQUEST = 50;
	/**
	 * Marks pendingRequestType as having no request in progress; onActivityResult resumes a
	 * request only when the type differs from this and the index differs from NO_TRACK.
	 */
	private static final int RINGTONE_TYPE_UNDEFINED = -1;
	/**
	 * These hold RingtoneManager's type constants, which are what SetRingtoneService receives. The
	 * menu groups 1, 2 and 3 are mapped to them by switch statements rather than passed on
	 * directly.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = android.media.RingtoneManager.TYPE_RINGTONE;
	private static final int RINGTONE_TYPE_NOTIFICATION = android.media.RingtoneManager.TYPE_NOTIFICATION;
	private static final int RINGTONE_TYPE_ALARM = android.media.RingtoneManager.TYPE_ALARM;

	// Dialogs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * IDs for the managed dialogs. Showing the waiting dialog makes onPrepareDialog start the
	 * lookup, and showTrackInfo later swaps it for the info dialog.
	 */
	static final int DIALOG_TRACK_INFO_WAITING = 3;

	// Intent data
	int accentColor = Color.WHITE;
	/**
	 * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) and the row index while a
	 * permission prompt or the write-settings screen is open. Every exit path resets both to their
	 * sentinels.
	 */
	private int pendingRequestType = RINGTONE_TYPE_UNDEFINED;
	private int pendingTrackIndex = NO_TRACK;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is used once, when the
	 * service connects or the list refreshes, and then set back to NO_TRACK.
	 */
	private int autoPlayTrack = NO_TRACK;

	// Toolbar colors
	private int toolbarColor;
	/**
	 * Starting values until applyToolbarColors runs at the end of onCreate; activeColor keeps this
	 * value when no toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Services
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart checks both so a second bind is never issued, and onStop unbinds when
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, the context-menu cache actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache connection drops.
	 */
	private ConnectionHolder serviceHolder;

	// Request receivers
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver is created and registered with the local broadcast manager in onStart, then
	 * unregistered and nulled in onStop; the null checks keep registration to one per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Context menus
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags, with ringtoneMenuEnabled above, both add their context-menu entry and gate the
	 * matching case in onContextItemSelected, so turning one off removes the action in both
	 * places.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Read in onCreateOptionsMenu to either pin the share item to the toolbar or remove it.
	 */
	private boolean shareActionShown = true;

	// Orientation change
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection starts track 0. refreshPlaylistView starts it only if
	 * the service is stopped or paused on another playlist. Both paths then clear the flag, and
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set when a non-configuration instance is handed over and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	// Controls
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;

	// Track info
	int trackInfoScrollY;
	/**
	 * Filled by applyTrackInfo, read by onPrepareDialog, and saved in onSaveInstanceState so the
	 * info dialog can be rebuilt after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and onCreate restores
	 * it from the bundle.
	 */
	boolean showingTrackInfo;

	// Remote info
	AudioItem pendingItem;
	/**
	 * The running lookup. It is kept so that cancelling the waiting dialog or destroying the
	 * activity can cancel it; showTrackInfo clears it together with pendingItem.
	 */
	TrackInfoTask infoTask;
	/**
	 * Source of the last live stream whose status lookup came back empty; it is declared volatile
	 * and is written from the lookup's result listener. A later request for that same source shows
	 * empty info without a new lookup.
	 */
	volatile String lastBadHtml;

	// Recycler view
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * replay it; it is also saved in the instance bundle.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needsRefresh;
	/**
	 * The activity's playlist. When the service connects holding the same playlist, this field is
	 * replaced by the object audioService.getPlaylist returned.
	 */
	private Playlist playlist;

	// Playback type
	private PlaybackType playerType = PlaybackType.STREAM;

	/**
	 * One toast reused by showToast. Each call sets new text on it instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Blinking pause status
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it can
	 * touch views.
	 */
	private final Handler handler = new Handler();

	// Connection to audio service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			// Runs before the null check; with no service, refreshPlaybackUi shows the disabled
			// placeholder state.
			refreshPlaybackUi();

			if (audioService != null) {
				// If we are playing this playlist and it is paused, start blinking
				if (isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

				// Update playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An absent or empty service playlist is replaced by ours. Otherwise the service's
				// instance is adopted only when isSamePlaylist matches, so playback of another
				// list is left untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// playerType 0 and stopAfterTrack false are applied on every path that hands
					// this playlist to the service.
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;

						// Specific settings for this activity
						audioService.playerType = 0;
						audioService.setStopAfterTrack(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {

							// Update list
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Start playing playlist
				if (autoPlayTrack >= 0) {
					// A track from the launching intent wins over pendingRefresh. Both are
					// one-shot and are cleared once used, so a later reconnect does not restart
					// playback.
					playTrack(autoPlayTrack);
					autoPlayTrack = NO_TRACK;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Update shuffle icon
			Playlist.ShuffleMode shuffle = getShuffleMode();
			// getShuffleMode and getRepeatMode read the saved preferences first, so the icons
			// match what the user last chose even if the service playlist differs.
			updateShuffleIcon(shuffle);

			// Update repeat icon
			Playlist.RepeatMode repeat = getRepeatMode();
			updateRepeatIcon(repeat);
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// audioService keeps its last reference here; onDestroy is where it is nulled.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			// Runs on every cache connection, right after cacheService is set, so later cache
			// calls from the menu and CacheSyncTask see the file chosen here.
			cacheService.changeFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio525709_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			serviceHolder = null;
		}
	};

	// Toggles the current time view to make it blink
	private Blinker blinkController = new Blinker(new Runnable() {
		// Each run flips the current-time label between visible and invisible. blinkVisible is
		// flipped after it is applied, so the first run hides the label. stopBlinkingTime forces
		// the label visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop stops once the service or seek bar is gone. onStop nulls seekBar, so
			// progress updates end when the screen stops.
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			// Set the SeekBar's progress to reflect the current audio's position
			int progress = audioService.getCurrentPosition();
			// For -1 the label resets to 0:00 and the bar is given -1, which ProgressBar
			// constrains to its minimum of 0.
			if (progress != NO_TRACK) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormat.format(progress));
			} else {
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			// Set Runnable to run again in 1 second
			if (audioService.isPlaying()) {
				// Reposts only while audio plays, so a pause ends the one-second loop.
				// refreshPlaybackUi, also called on the Playing broadcast, starts it again.
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share line for a track. With title "Song", artist "Band" and album "Live", the
	 * argument becomes "Song (Band, Live)", and a URL item also gets its source appended after a
	 * space. With no title, only the source is used. A null item, or one with neither a title nor
	 * a source, gives an empty string.
	 */
	private String describeNowPlaying(final AudioItem item) {
		String currentTrack = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				currentTrack = item.title;

				// Check for any other members
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				// If so, include them in parentheses
				if (hasArtist || hasAlbum || hasYear) {
					currentTrack += " (";
					if (hasArtist) {
						currentTrack += item.artist;
						if (hasAlbum) {
							currentTrack += ", " + item.album;
						}
						if (hasYear) {
							currentTrack += ", " + item.year;
						}
					} else if (hasAlbum) {
						currentTrack += item.album;
						if (hasYear) {
							currentTrack += ", " + item.year;
						}
					} else if (hasYear) {
						currentTrack += item.year;
					}
					currentTrack += ")";
				}

				// If it looks like a stream url, include it too
				if (item.isUrl()) {
					if (currentTrack.length() > 0) {
						currentTrack += " ";
					}
					currentTrack += item.source;
				}
			} else {
				if (item.source != null && item.source.length() > 0) {
					currentTrack = item.source;
				}
			}
		}
		// An empty result lets both share paths substitute the app name instead.
		return currentTrack.length() > 0 ? getString(R.string.listening_to, currentTrack) : "";
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE and returns if access is missing,
	 * first showing a rationale dialog when the platform suggests one. If access is already
	 * granted, it sets the sound at once. The menu group doubles as the permission request code,
	 * and onRequestPermissionsResult maps it back to a ringtone type.
	 */
	private void requestRingtonePermission(final int type, final int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);

				// Both buttons share one listener and are told apart by id. OK goes on to the
				// system prompt, using the stored type as the request code; Cancel, any other
				// button or dismissing the dialog clears the pending request.
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_NEGATIVE:
										// User declined request
										pendingRequestType = RINGTONE_TYPE_UNDEFINED;
										pendingTrackIndex = NO_TRACK;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio525709.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									default:
										pendingRequestType = RINGTONE_TYPE_UNDEFINED;
										pendingTrackIndex = NO_TRACK;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = RINGTONE_TYPE_UNDEFINED;
								pendingTrackIndex = NO_TRACK;
							}
						});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			// Returns while the prompt is open; onRequestPermissionsResult finishes the work and
			// clears the pending fields.
			return;
		}

		// The request type is the menu group: 1 ringtone, 2 notification, 3 alarm
		switch (type) {
			case 1:
				setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
				break;
		}
		// Any type outside 1 to 3 is ignored, but the pending state is still cleared.
		pendingRequestType = RINGTONE_TYPE_UNDEFINED;
		pendingTrackIndex = NO_TRACK;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while
	 * track info is being restored. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(final long maxAge) {
		Intent intent = new Intent("com.example.Songs.Audio525709.PlaylistManager.action.LOAD",
				null, this, Audio525709_PlaylistManager.class);

		// Playlist file
		intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525709_playlist.json");

		// Maximum age
		intent.putExtra("com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the activity's track-info fields from the item and an optional stream lookup. With a
	 * real result, the title gains the stream's song title after a blank line, and the Shoutcast
	 * block lists status, listeners, peak, maximum and bitrate on separate lines. Otherwise only
	 * the item title is used and the block is empty. Artist, album and year are blanked on every
	 * call, so those dialog rows stay hidden.
	 */
	private static void applyTrackInfo(final Audio525709 activity, final AudioItem item, final SearchResult searchResult) {
		String shoutcastText;
		// Compared by reference, so only the shared empty() instance counts as no result.
		if (searchResult != null && searchResult != SearchResult.empty()) {
			String nl = System.getProperty("line.separator");

			// Track title, followed by the stream's song title
			activity.trackInfoTitle = item.title;
			if (searchResult.getSongTitle().length() > 0) {
				activity.trackInfoTitle += nl + nl + searchResult.getSongTitle();
			}

			// Stream status
			int resId = R.string.metadata_status_offline;
			// Any non-zero streamStatus counts as online.
			if (searchResult.streamStatus != 0) {
				resId = R.string.metadata_status_online;
			}
			shoutcastText = activity.getString(resId) + nl;
			shoutcastText += activity.getString(R.string.metadata_current_listeners,
					searchResult.currentListeners,
					searchResult.uniqueListeners) + nl;
			shoutcastText += activity.getString(R.string.metadata_peak_listeners,
					searchResult.peakListeners) + nl;
			shoutcastText += activity.getString(R.string.metadata_max_listeners,
					searchResult.maxListeners) + nl;
			shoutcastText += activity.getString(R.string.metadata_bitrate,
					searchResult.bitrate);
		} else {
			activity.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		activity.trackInfoShoutcast = shoutcastText;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		activity.trackInfoDescription = item.description;
	}

	/**
	 * Clears the in-flight state at once, then posts the dialog swap to the main-thread handler,
	 * so it can be called from a lookup callback. The waiting dialog is removed before the info
	 * dialog is shown, and the scroll offset starts at the top.
	 */
	void showTrackInfo(final AudioItem item, final SearchResult searchResult) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Show result as appropriate
					removeDialog(DIALOG_TRACK_INFO_WAITING);
					applyTrackInfo(Audio525709.this, item, searchResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.source);
				}
			});
		}
	}

	/**
	 * Sequential mode tints the shuffle icon with inactiveColor, and shuffle mode with
	 * activeColor.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffle) {
		int tintColor;
		ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = inactiveColor;
					break;
				case SHUFFLE:
					tintColor = activeColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, redraws the
	 * icon, saves the mode name under PLAYLIST_MODE and toasts if text is given. Turning shuffle
	 * on reshuffles the local playlist. The service playlist is reshuffled only when hasSameOrder
	 * reports that its order differs from the local one, or when there is no local playlist.
	 * Turning shuffle off only sets the mode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// We need the actual service playlist if it exists
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;

			// Build a new playing order unless it already matches ours
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update icon
		updateShuffleIcon(shuffle);

		// Save setting
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit writes synchronously. getShuffleMode reads this key back first on every
				// query, so the saved value takes precedence over either playlist's own mode.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
	 * activeColor, and ALL_TRACKS shows the plain icon in activeColor.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeat) {
		int tintColor;
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeat) {
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = inactiveColor;
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This primary-colour filter is replaced by the activeColor filter applied
					// after the switch, so ALL_TRACKS ends up tinted with activeColor.
					tintColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					icon.setColorFilter(tintColor);
					tintColor = activeColor;
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service first, then on the local playlist even when it is not playing.
	 * It then redraws the icon, saves the mode name under REPEAT_MODE and toasts when text is
	 * given. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String toastText) {
		// Try to set service repeat
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		// Set the playlist even if it isn't playing yet
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		// Update icon
		updateRepeatIcon(repeat);

		// Save setting
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		// Show toast
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE. Cancelling the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when playing is true and the service
	 * holds this activity's playlist, so playback from another list still shows play here. Both
	 * buttons are looked up lazily and cached.
	 */
	private void updatePlaybackButtons(final boolean playing) {
		boolean playbackVisible = false;
		if (playing && isPlayingPlaylist()) {
			playbackVisible = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playbackVisible) {
				// Playing or about to play audio
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playbackVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Paused or not playing
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a cache service or a file name. Otherwise it checks the disk for the path the
	 * service builds, so it does file I/O; CacheSyncTask calls it from its background work.
	 */
	private boolean hasCacheFile(final String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * True for any non-null source other than the last stream whose lookup came back empty.
	 * onPrepareDialog uses it to skip a lookup known to give nothing.
	 */
	private boolean isNewBadHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not write system settings. After the user confirms, it opens the
	 * system write-settings screen for the package with CHECK_SETTINGS_REQUEST, and
	 * onActivityResult continues to the storage permission step if writing is then allowed.
	 * Declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								// User declined request
								pendingRequestType = RINGTONE_TYPE_UNDEFINED;
								pendingTrackIndex = NO_TRACK;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.example.Songs"));
								startActivityForResult(intent, CHECK_SETTINGS_REQUEST);
								break;
							default:
								pendingRequestType = RINGTONE_TYPE_UNDEFINED;
								pendingTrackIndex = NO_TRACK;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = RINGTONE_TYPE_UNDEFINED;
						pendingTrackIndex = NO_TRACK;
					}
				});
	}

	/**
	 * Passes a newly loaded or expanded playlist to the service. With no service playlist, it is
	 * set directly. Otherwise, if the service playlist neither matches the activity's playlist nor
	 * is the same playlist, the method returns and the service keeps its own. If it is the same
	 * playlist but does not match, the current track is carried over first. In the remaining cases
	 * the service's playback state is copied onto the new playlist before it replaces the
	 * service's.
	 */
	private static void mergeIntoServicePlaylist(final Audio525709 activity, final Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				if (!servicePlaylist.matches(activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// Keep the track the service is currently on
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// playing. Otherwise the playing item is found by equality, then by source.
					// For example, if index 3 holds a different item and the playing item sits at
					// 5 in the new list, the index becomes 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem current = activity.audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfSource(current.source);
							}
						} else {
							index = -1;
						}
					}
					// With no item found (-1), or an index that fails isValidIndex, the new
					// playlist keeps its loaded current index.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = activity.audioService.getPlaybackState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.playerType = 0;
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * WHITE stands for "no palette". The active color is then taken from the toolbar theme, and
	 * without a theme activeColor keeps its previous value. inactiveColor is the inactive color
	 * derived from it. Transport controls and time labels use activeColor, while the shuffle and
	 * repeat indicators use inactiveColor.
	 */
	private void applyToolbarColors(int palette) {

		// Set default color based on icon theme
		if (palette == Color.WHITE) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				palette = ThemeUtils.resolveTheme(this, themeId);
				palette = ThemeUtils.getActiveColor(palette);
				activeColor = palette;
			}
		} else {
			activeColor = palette;
		}
		// inactiveColor first copies activeColor so it has a value when no theme resolves; when a
		// theme does resolve, it is derived from the toolbar text colour and activeColor.
		inactiveColor = activeColor;

		// Set inactive color based on icon theme
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			int toolbarTextColor = ThemeUtils.resolveTheme(this, themeId);
			inactiveColor = ThemeUtils.getInactiveColor(toolbarTextColor, activeColor);
		}

		// Modify icons
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(activeColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(activeColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type. The work itself is queued to SetRingtoneService, whose
	 * broadcasts SetRingtoneReceiver listens for. ringtoneType must be one of the three
	 * RINGTONE_TYPE values, because the label lookup throws on anything else.
	 */
	private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					// Live streams are rejected before the telephony check, with a message naming
					// the chosen sound type.
					if (item.trackType.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The extras carry the item, the playlist's folder and the
							// RingtoneManager type, which are everything the service receives for
							// this request.
							Intent queueIntent = new Intent(this, SetRingtoneService.class);
							queueIntent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_ITEM", item);
							queueIntent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							queueIntent.putExtra("com.example.Songs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(queueIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String mediaLabel = getRingtoneTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, mediaLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the current index locally and looks the item up through the adapter. If both the item
	 * and the service exist, it hands the playlist to the service and sends a play intent with the
	 * index. If the connection is not up yet, it binds with the same intent and returns, and
	 * refreshPlaybackUi then runs from onServiceConnected. recyclerView must already exist, as set
	 * up in onCreate.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Get track object
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		// Send intent to service to play track
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setStopAfterTrack(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.Songs.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;

			// If we are already bound, refresh playback views
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(final String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Always gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label. Anything else, including RINGTONE_TYPE_UNDEFINED,
	 * throws IllegalArgumentException, so callers must pass a mapped type.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType) {
		int labelResId;
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RINGTONE_TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	/**
	 * Records the text in statusText even when no title view exists yet, so it can still be saved
	 * and compared later.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Builds a playlist carrying only the id, modes and owner class and stores it as the manager's
	 * current playlist. It then starts the manager's EXPAND action with the resource arrays of
	 * files, titles, descriptions and types, and asks for a save afterwards. The refresh spinner
	 * keeps running until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.Songs.Audio525709.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio525709_PlaylistManager.class);

		// Create current playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Playlist type
		expander.playlistId = "Audio525709/playlist_966660_739462_525709";

		// Playlist mode
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		// Add manager data
		expander.ownerClassName = getClass().getName();

		// Add current playlist to manager
		Audio525709_PlaylistManager.setCurrentPlaylist(expander.build());

		// Inform of expansion resources
		intent.putExtra("com.example.Songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525709_track_files);
		intent.putExtra("com.example.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525709_track_titles);
		intent.putExtra("com.example.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525709_track_descriptions);
		intent.putExtra("com.example.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525709_track_types);

		// Playlist file
		intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525709_playlist.json");

		// Save afterward
		intent.putExtra("com.example.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start expanding
		startService(intent);

		// Update UI
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * scrolls to the saved list position and handles any pending auto-play. Playback starts only
	 * when the service is stopped, or paused on a different playlist, so a paused track from this
	 * list is not restarted. For example, autoPlayTrack 2 with the service paused on this playlist
	 * clears autoPlayTrack without playing anything.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// Set / refresh list adapter
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525709);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list view position
		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex is written by savePlaybackState into this activity's private preferences;
			// it defaults to the top row.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Set position or start cue
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = NO_TRACK;
			} else {
				// With neither auto-play nor a pending refresh, nothing more happens and
				// pendingRefresh stays false.
				if (!pendingRefresh) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * A fixed, app-wide preferences file for shuffle and repeat, unlike getPreferences, which
	 * holds this activity's list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.example.Songs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins, and it defaults to OFF when the key is absent, so the playlist
	 * and service fallbacks apply only if no preferences object is returned. valueOf throws if the
	 * stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;

		// Preferred setting
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(modeName);
		}

		// Fall back on playlist setting
		if (repeat == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	/**
	 * Same order as getRepeatMode, for the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Preferred setting
		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// Fall back on playlist setting
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, returned when no row is fully visible, is saved as 0.
			int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			// Save position in shared prefs
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					// Remember playing playlist if there is one
					if (playlist != null) {
						// The playlist's player state and current index are stored next to the
						// list position whenever a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches to ours. It does not
	 * check whether audio is actually playing.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23, so earlier versions are treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE gives
	 * false. This gates both the ringtone menu entry and the ringtone action.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the action view shows the spinner. If the menu is not built yet, the request is
	 * kept in refreshAnimating and onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// Start once the menu item exists
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Looks the seek bar up again. If the service is missing or holds another playlist, it shows
	 * placeholders: a disabled bar, 0:00 times and the no_track title. Otherwise it syncs maximum,
	 * position, total time and title from a prepared service and restarts the one-second progress
	 * loop while playing. A new seek listener is attached on each call past the placeholder
	 * branch, and drags seek only while our playlist is the service's.
	 */
	private void refreshPlaybackUi() {
		// Set time views
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {

				// Show dummy text for disabled control
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlaybackButtons(false);

				// Dummy times
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinkingTime();

				// Update recycler view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			if (audioService.isPrepared()) {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				// After a configuration change the current item's name is not shown
				if (titleView == null || statusText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				} else if (statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if (position != NO_TRACK) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int time = audioService.getDuration();
				// A duration of -1 shows 0:00.
				if (time != -1) {
					setTotalTimeText(TimeFormat.format(time));
				} else {
					setTotalTimeText("0:00");
				}

				// Set progressive updates
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Update when the user is dragging the progress bar around
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});

			updatePlaybackButtons(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the playlist as the manager's current one, then starts the SAVE action with the
	 * same file name that loadPlaylistFile reads. Completion is reported as a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.Songs.Audio525709.PlaylistManager.action.SAVE",
				null, this, Audio525709_PlaylistManager.class);

		// Playlist file
		intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525709_playlist.json");

		// Current playlist
		Audio525709_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The label is made visible after stopping because a blink can stop on the hidden phase.
	 * Nothing happens until the time view has been looked up.
	 */
	private void stopBlinkingTime() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices are ignored; any other row plays at once through playTrack.
	 */
	@Override
	public void onItemClick(final int playlistIndex) {
		if (playlistIndex < 0) {
			return;
		}

		playTrack(playlistIndex);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Adds entries only for a valid row. Group ids encode the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and item ids carry the row index, which
	 * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
	 * also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem item = playlist.getItem(playlistIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio525709_activity_title);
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
	 * Handles the return from the write-settings screen. If writing is now allowed and a request
	 * is still recorded, it re-enters requestRingtonePermission, which asks for storage access or
	 * sets the sound. Otherwise the request is dropped. The superclass is called for every request
	 * code.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == CHECK_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestType != RINGTONE_TYPE_UNDEFINED && pendingTrackIndex != NO_TRACK) {
					requestRingtonePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {

				// User rejected
				pendingRequestType = RINGTONE_TYPE_UNDEFINED;
				pendingTrackIndex = NO_TRACK;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and resends the current index, so it starts or
	 * resumes this list. Previous and next go through the service only when it holds our playlist;
	 * otherwise they move the local current index and redraw the rows. The shuffle indicator
	 * toggles between sequential and shuffle, and the repeat indicator cycles through the three
	 * modes.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					// Send intent to service to play track
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.example.Songs.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();

						// Update recycler view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio525709.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);

						// Update recycler view
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio525709.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Determine next repeat mode
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row index and the group id is the action. Groups 1 to 3 check
	 * write-settings access before the storage permission. Group 4 shares describeNowPlaying text,
	 * with the app name as fallback, and group 6 opens the waiting dialog whose preparation starts
	 * the lookup. Groups 11 to 19 drive downloads, playback and the cache. Unknown groups go to
	 * the superclass; all others return true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int position = menuItem.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int type = menuItem.getGroupId();
		switch (type) {
			case 1:		// Set as ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(type, position);
					} else {
						requestWriteSettingsPermission(type, position);
					}
				}
				break;
			case 2:		// Set as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(type, position);
					} else {
						requestWriteSettingsPermission(type, position);
					}
				}
				break;
			case 3:		// Set as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(type, position);
					} else {
						requestWriteSettingsPermission(type, position);
					}
				}
				break;
			case 4:		// Send to friends...
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String message = describeNowPlaying(item);
							if (message.length() == 0) {
								String appName = AppInfo.getAppName(this, accentColor);
								message = getString(R.string.listening_to, appName);
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(Audio525709.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio525709.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:		// Get track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.trackType.isLiveStream();
						pendingItem = item;
						showDialog(DIALOG_TRACK_INFO_WAITING);
					}
				}
				break;
			case 11:	// Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						// PendingIntents with equal intents and request codes are shared by the
						// platform, so each download takes its own code from IdGenerator.
						int requestCode = IdGenerator.next();

						// Intent to execute when done
						Intent actionIntent = new Intent("com.example.Songs.audio.action.PLAY",
								null, Audio525709.this, AudioService.class);
						actionIntent.putExtra("com.example.Songs.extra.TRACK_INDEX", position);
						actionIntent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							actionIntent.putExtra("com.example.Songs.extra.PLAYLIST_ID", playlist.id);
						}
						actionIntent.putExtra("com.example.Songs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio525709_PlaylistManager.getActionPrefix());
						String title = item.title;
						if (title != null && !title.isEmpty()) {
							actionIntent.putExtra("com.example.Songs.extra.TITLE", title);
						}

						// Lets the service reload the playlist
						Intent loadIntent = Audio525709_PlaylistManager.createLoadIntent(this, "Audio525709_playlist.json");
						actionIntent.putExtra("com.example.Songs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(Audio525709.this,
								requestCode, actionIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service, the download is queued directly with the
							// play PendingIntent. Otherwise the same request goes to
							// AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
							if (cacheService != null) {
								cacheService.enqueueDownload(item.source, false, true, pendingIntent);
							} else {

								// Queue media caching with AudioCacheService
								Intent queueIntent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								queueIntent.putExtra("com.example.Songs.extra.FROM_URI", item.source);
								queueIntent.putExtra("com.example.Songs.extra.AUTOPLAY", true);
								queueIntent.putExtra("com.example.Songs.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(queueIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:	// Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(item.source);
						} else {

							// Queue media caching with AudioCacheService
							Intent queueIntent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.example.Songs.extra.FROM_URI", item.source);
							queueIntent.putExtra("com.example.Songs.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				break;
			case 13:	// Stop download
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.source);
					}
				}
				break;
			case 14:	// Select Track
			case 15:	// Force (Re)Start
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:	// Pause
				// Pause and stop act only on the row that is current in the playlist the service
				// holds; for other rows nothing happens.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio525709.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:	// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setStopAfterTrack(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio525709.this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:	// Restart
				// Restart rewinds the live track if this row is the one playing, and otherwise
				// only resets the cached progress. Without a cache service, a row that is not
				// playing is left as it is, and the list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setStopAfterTrack(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getSource(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getSource(position), 0);
						changed = true;
					}

					// Update playlist
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// Delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(item.source);
						} else {
							Intent deleteIntent = new Intent("com.example.Songs.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.Songs.extra.FROM_URI", item.source);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons to onClick, restores dialog and
	 * refresh state from the bundle and reads AutoPlayTrack. Unless the manager is already loading
	 * or expanding, an expandable playlist is requested from its file, with the result arriving by
	 * broadcast, while a fixed one is built from resources at once. Toolbar colours are applied
	 * last, once the views exist.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get services
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Audio525709_activity_title);

		// Bind views
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with whatever id its layout declares.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// WHITE marks the accent colour as not yet fetched.
		if (accentColor == Color.WHITE) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// Resume display
		boolean resumedTrackInfo;
		if (savedInstanceState != null) {

			// These keys must match the ones written in onSaveInstanceState exactly.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			resumedTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// An unfinished lookup also counts as showing info, so the playlist file is
				// requested below with a maximum age of 0.
				resumedTrackInfo = true;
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

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			resumedTrackInfo = false;
		}

		// Recover intent data
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_TRACK);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load or create playlist
		pendingRefresh = false;

		// While the manager is busy, no new request is made; the running load or expand will
		// broadcast its result, and only the refresh state is set up here.
		boolean loading = Audio525709_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading) {
			// Check expandability
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio525709_track_types, R.array.Audio525709_track_files);

			if (playlistExpandable) {
				// needsRefresh keeps the refresh item in the options menu.
				needsRefresh = true;

				// Accept a playlist file up to a day old unless track info is being shown
				loadPlaylistFile(!showingTrackInfo && !resumedTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// so the list shows without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Playlist type
				expander.playlistId = "Audio525709/playlist_966660_739462_525709";

				// Basic info
				expander = expander.fromResources(this, R.array.Audio525709_track_files, R.array.Audio525709_track_titles, R.array.Audio525709_track_descriptions, R.array.Audio525709_track_types);

				// Playlist mode
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();

				// Add manager data
				expander.ownerClassName = getClass().getName();

				// Set playlist
				playlist = expander.build();

				// Update recycler view
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio525709_track_types, R.array.Audio525709_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio525709_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the hardware volume keys to control the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Display ads
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showContentAd(this, layout);

		final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// WHITE here means no palette yet, so the colours come from the toolbar theme;
		// onToolbarSwatchReady calls this again with a palette.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Each dialog is built once per id by the managed-dialog mechanism and filled again in
	 * onPrepareDialog before each show. The info dialog keeps its inflated view in trackInfoView
	 * for that. Cancelling the spinner cancels the running lookup and removes the spinner so it is
	 * rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int whichButton) {

								// User wants to dismiss dialog
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DIALOG_TRACK_INFO_WAITING: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAITING);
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
	 * Pins or removes the share item, keeps the refresh item only when needsRefresh is set, and
	 * replays a spinner request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Configure share action
		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the pending item and service reference; the service
	 * connection itself is released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and expands the playlist again. Share prefers the service's
	 * now-playing text plus a URL source, then the current local item, then the app name. The
	 * shuffle items return handled false, so the superclass also sees them, and the repeat items
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				// Populate share intent depending on playback status
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.source;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appName = AppInfo.getAppName(this, accentColor);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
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
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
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
	 * Saves the scroll position and playlist state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown, and for the waiting dialog starts the lookup
	 * that suits the item. Live streams query their status unless this source already came back
	 * empty, asset tracks read the file from the playlist folder, and anything else is looked up
	 * remotely. Each path ends in showTrackInfo, which swaps the spinner for the info dialog; with
	 * no pending item the spinner is just removed.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// An empty title falls back to the track_has_no_title string rather than leaving
				// the row blank.
				TextView emptyText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (emptyText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						emptyText.setText(trackInfoTitle);
					} else {
						emptyText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				emptyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section hides its heading, rule and text together when empty.
				// Because applyTrackInfo blanks artist, album and year, only the title, Shoutcast
				// and description sections can appear.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (emptyText != null) {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (emptyText != null) {
						emptyText.setText(trackInfoArtist);
						emptyText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				emptyText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (emptyText != null) {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (emptyText != null) {
						emptyText.setText(trackInfoAlbum);
						emptyText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				emptyText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (emptyText != null) {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (emptyText != null) {
						emptyText.setText(trackInfoYear);
						emptyText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				emptyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (emptyText != null) {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (emptyText != null) {
						emptyText.setText(trackInfoShoutcast);
						emptyText.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				emptyText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (emptyText != null) {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (emptyText != null) {
						emptyText.setText(trackInfoDescription);
						emptyText.setVisibility(View.VISIBLE);

						// Scroll to last position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out, when the
							// saved offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_WAITING) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A source whose last status lookup came back empty is shown with empty info
					// at once instead of being queried again.
					if (isNewBadHtml(item.source)) {
						pendingItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onResult(final SearchResult result) {
								// Remember the stream whose status page could not be read
								if (result == null || result == SearchResult.empty()) {
									lastBadHtml = item.source;
								}
								showTrackInfo(item, result);
							}
						});
						infoTask = streamTask;
						streamTask.execute(item.source);
						return;
					}
					showTrackInfo(item, SearchResult.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onResult(final SearchResult result) {
						showTrackInfo(item, result);
					}
				};
				if (item.isAsset()) {
					LocalFileInfoTask localTask = new LocalFileInfoTask(listener);
					infoTask = localTask;
					try {
						String fileName = item.source;
						// A dialog restored before the playlist is loaded again has no folder yet.
						if (playlist == null) throw new IOException("No playlist folder for " + fileName);
						String folderName = playlist.folder;
						// A null or empty folder means the asset sits at the root; folder "music"
						// with file "a.mp3" gives "music/a.mp3".
						String path = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
						AssetFileDescriptor descriptor = getAssets().openFd(path);
						localTask.execute(descriptor);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, SearchResult.empty());
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(item.source);
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Hide loading sign
						removeDialog(DIALOG_TRACK_INFO_WAITING);
					}
				});
			}
		}
	}

	/**
	 * Before each display, checks the submenu entries that match the saved shuffle and repeat
	 * modes; any repeat mode other than the two named ones checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set current shuffle mode as checked
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}

				MenuItem child = subMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		// Set current repeat mode as checked
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeat) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem child = subMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the menu groups stored by requestRingtonePermission: 1, 2 and 3 map to
	 * ringtone, notification and alarm, and the sound is set only if the first result is granted.
	 * The pending fields are cleared after every result, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = RINGTONE_TYPE_UNDEFINED;
		pendingTrackIndex = NO_TRACK;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status triggers a new expansion, and a SAVED
	 * status reloads the file with a one-day maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio525709_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup item, the failed-stream marker, the track-info fields with the
	 * current scroll offset, the refresh state and the title, under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the playback type, binds AudioService unless a bind is already made or pending,
	 * registers the three local receivers, then redraws the controls. onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
			// travel with the bind intent.
			Intent intent = new Intent("com.example.Songs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.Songs.broadcast.STATE_CHANGED");
			filter.addAction("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.Songs.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.Songs.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.Songs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.Songs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.Songs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.Songs.Audio525709.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is still loading or expanding it.
		if (playlistExpandable && !Audio525709_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing seekBar ends progressRunnable at its next run, and titleView is looked up again
		// on the next refresh.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A non-white background also colours the control bar. The palette is passed on either way,
	 * with WHITE meaning the colours come from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int palette) {
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;
			final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(palette);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver for SetRingtoneService actions.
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
	 * Receiver for Playlist Manager actions.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist with the
		 * saved shuffle and repeat modes, merge it into the service and refresh the list and
		 * icons. A loaded playlist is also saved again and the controls redrawn, while an expanded
		 * one stops the spinner. PLAYLIST_NOT_LOADED falls back to expanding, and an
		 * ERROR_EXPANDING status also stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingTrack = false;
				if (audioService != null) {
					// Computed before the local playlist is replaced: true when the service has no
					// playlist or already holds this one.
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio525709.this.playlist)) {
						playingTrack = true;
					}
				}

				// Keep previous mode settings
				Playlist.RepeatMode repeatMode = Audio525709.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio525709.this.getShuffleMode();

				final Playlist internalPlaylist = Audio525709_PlaylistManager.getCurrentPlaylist();
				if (internalPlaylist != null) {

					// Set playlist
					Audio525709.this.playlist = internalPlaylist;
					Audio525709.this.playlist.repeatMode = repeatMode;
					Audio525709.this.playlist.shuffleMode = shuffleMode;

					mergeIntoServicePlaylist(Audio525709.this, playlist);

					// Refresh view
					refreshPlaylistView();

					// Update shuffle icon
					Playlist.ShuffleMode shuffle = getShuffleMode();
					updateShuffleIcon(shuffle);

					// Update repeat icon
					Playlist.RepeatMode repeat = getRepeatMode();
					updateRepeatIcon(repeat);

					// Save playlist to internal storage
					savePlaylist();

					// Switch playlist if we were playing
					if (playingTrack) {
						// Only when the service had no playlist or held this one, so playback of
						// another list is never switched.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					// Start blinking if paused
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			} else if ("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand playlist
				expandPlaylist();
			} else if ("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playingTrack = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio525709.this.playlist)) {
						playingTrack = true;
					}
				}

				// Keep previous mode settings
				Playlist.RepeatMode repeatMode = Audio525709.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio525709.this.getShuffleMode();

				// Check for expanded playlist
				final Playlist internalPlaylist = Audio525709_PlaylistManager.getCurrentPlaylist();

				if (internalPlaylist != null) {

					// Set playlist
					Audio525709.this.playlist = internalPlaylist;
					Audio525709.this.playlist.repeatMode = repeatMode;
					Audio525709.this.playlist.shuffleMode = shuffleMode;

					mergeIntoServicePlaylist(Audio525709.this, playlist);

					// Refresh view
					refreshPlaylistView();

					// Update shuffle icon
					Playlist.ShuffleMode shuffle = getShuffleMode();
					updateShuffleIcon(shuffle);

					// Update repeat icon
					Playlist.RepeatMode repeat = getRepeatMode();
					updateRepeatIcon(repeat);

					// Switch playlist if we were playing
					if (playingTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Update UI
				stopRefreshAnimation();

			} else if ("com.example.Songs.Audio525709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.example.Songs.Audio525709.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.example.Songs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, so playback from
	 * another list never touches these controls. STATE_CHANGED updates the buttons, blinking and
	 * title for each state and redraws the rows. POSITION_CHANGED moves the bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.example.Songs.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.example.Songs.extra.STATE");
					intent.getIntExtra("com.example.Songs.extra.PLAYER_TYPE", 0);

					// valueOf throws when the state name is missing or is not a PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlaybackButtons(false);
							stopBlinkingTime();
							// After a stop the title is cleared, unless it already shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								String nowPlaying = audioService.getNowPlayingText();
								setTrackTitle(nowPlaying);
							}
							updatePlaybackButtons(true);
							stopBlinkingTime();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							refreshPlaybackUi();
							updatePlaybackButtons(true);
							stopBlinkingTime();
							break;
						case Paused:
							updatePlaybackButtons(false);
							if (blinkController != null)
								blinkController.start();
							break;
						default:
							break;
					}

					// Update recycler view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.example.Songs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.example.Songs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.example.Songs.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// While stopped with a title other than no_track shown, incoming text
						// gives an empty title, the same result the Stopped case sets.
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.example.Songs.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.example.Songs.broadcast.ERROR".equals(action)) {
					String statusString = intent.getStringExtra("com.example.Songs.extra.ERROR_MESSAGE");
					if (statusString != null) {
						setTrackTitle(statusString);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist off the main thread. It clears download flags
	 * whose file is gone or when caching is off, confirms DOWNLOADED entries whose file exists,
	 * requests QUEUED downloads again when auto-download is on, and marks the playing item's
	 * status. It returns whether anything changed, so onPostExecute can redraw the list. The
	 * activity field must be set before execute, since every step dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio525709 activity;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheTracks = CacheSettings.isCacheEnabled();
				boolean queueTracks = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playingTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist plays, playingItem is AudioItem.empty(), and
					// playingTrack being false keeps the status block below from running.
					AudioItem playingItem = playingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUrl = item.source;
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(sourceUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
								// A downloaded flag stays only while caching is on and the file
								// exists; with caching disabled, every flag is cleared.
								if (cacheItem.downloaded) {
									// Verify that the cache file still exists
									if (!(cacheTracks && activity.hasCacheFile(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED status without the flag is settled either way:
									// the flag is set if caching is on and the file exists, and
									// the status is reset to NONE otherwise. Both count as a
									// change.
									if (cacheTracks && activity.hasCacheFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(sourceUrl, true);
									} else {
										activity.cacheService.setStatus(sourceUrl, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// Verify that the track status is valid
								CacheItem.Status status = cacheItem.status;
								if (queueTracks && status == CacheItem.Status.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.source);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!playingTrack || !isPlayingItem)) {
									// A PLAYING or STREAMING mark on an item that is not the one
									// playing becomes STOPPED.
									activity.cacheService.setStatus(sourceUrl, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Set status of actively playing track
							if (playingTrack && isPlayingItem) {
								// Runs for the playing item whether or not it has a cache record.
								// If the service reports neither playing nor paused, the status is
								// left unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(sourceUrl, CacheItem.Status.STREAMING);
									} else {
										activity.cacheService.setStatus(sourceUrl, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(sourceUrl, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run, and no playback statuses are
					// touched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String sourceUrl = item.source;
							if (activity.cacheService.hasItem(sourceUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(sourceUrl);
								if (cacheItem.downloaded) {
									// Verify that the cache file still exists
									if (!(cacheTracks && activity.hasCacheFile(cacheItem.fileName))) {
										activity.cacheService.setDownloaded(sourceUrl, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheTracks && activity.hasCacheFile(cacheItem.fileName)) {
										activity.cacheService.setDownloaded(sourceUrl, true);
									} else {
										activity.cacheService.setStatus(sourceUrl, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object param) {
			Boolean changed = (Boolean) param;
			// The redraw is skipped after cancellation or when no record changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				// Update recycler view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
