package com.ObroVex.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to load, save, expand, and store a playlist.
 */
public class Audio525718_PlaylistManager extends IntentService {

	/**
	 * Actions that may be asked of this service:
	 * To save the playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * To load the playlist from a file. The filename and an optional maximum age travel as extras.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Acted on in onStartCommand, which sees it at once even while onHandleIntent is still busy
	 * with an earlier intent.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * To expand expandable tracks. (Note: Can also request to save playlist 
	 * after expansion.)
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Used for all broadcasts sent by this service.
	 */
	private static final String BROADCAST_BASE = getActionPrefix() + "broadcast.";

	/**
	 * Broadcast indicating that the 
	 * playlist has been loaded.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED 
		= BROADCAST_BASE + "PLAYLIST_LOADED";
	/** 
	 * Broadcast indicating that the playlist could not be loaded.
	 */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED
		= BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast indicating that the expansion was successful.
	 */
	protected static final String BROADCAST_PLAYLIST_EXPANDED
		= BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/**
	 * Broadcast indicating that the saving was successful.
	 * @see #ACTION_SAVE
	 */
	protected static final String BROADCAST_PLAYLIST_SAVED 
		= BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Broadcast indicating that the current operation was cancelled or
	 * that an error occurred during an operation.
	 */
	protected static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Keys for data sent in intents to this service and/or in broadcasts 
	 * by this service:
	 */
	protected static final String EXTRA_FILENAME =
		"com.example.Songs.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID =
		"com.example.Songs.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS =
		"com.example.Songs.PlaylistManager.extra.STATUS";
	/**
	 * The resource IDs of the files, titles, descriptions, and track types
	 * that will be used to expand the current playlist.
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.example.Songs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.example.Songs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Whether to save the playlist after expanding it.
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences that hold the saved status.
	 */
	private static final String PREFS_NAME =
		"com.example.Songs.Audio525718.PlaylistManager";
	/**
	 * For performing local broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;;

	/** 
	 * Indicates whether the playlist is currently being 
	 * loaded, expanded, or neither.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	/**
	 * The currently open playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The loader/saver object, needed to stop an operation.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * The playlist expander object, needed to report on or halt
	 * playlist expansion in progress.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Has an operation been cancelled?
	 */
	private volatile boolean cancelled = false;

	/**
	 * Null constructor. 
	 */
	public Audio525718_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio525718_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads a Playlist.
	 */
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio525718_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 means "Always load the playlist."
		long maxAgeMsec = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMsec);
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless a positive maxAgeMsec
	 * is given and the stored copy is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		Playlist result = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open(), so the time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()
					|| loader.hasError()) {
					// A file that is not a saved playlist is ERROR_LOADING; a stopped load leaves
					// the status as it is.
					if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: saved at 1,000 ms and now is 5,000 ms gives an age of 4,000; with
				// maxAgeMsec 3,000 the copy is stale. A negative age means the saved time lies in
				// the future.
				long ageMsec = now - loader.timestamp;
				// The stored copy is too old (or the system time is broken):
				if (maxAgeMsec > 0L 
					&& (ageMsec < 0L 
					|| ageMsec > maxAgeMsec)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after readPlaylist() returns. An IOException thrown by it ends in
				// ERROR_LOADING instead.
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, apart from other read errors.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception, so result is still null here.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Reads the currently saved status of the PlaylistManager.
	 * 
	 * @return A PlaylistStatus enum indicating the status.
	 */
	/*package*/ static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		// The status lives in shared preferences, so static callers can read it without the
		// service instance. It stays UNKNOWN when nothing has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.example.Songs.Audio525718.PlaylistManager.";
	}

	/*package*/ static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and
		// nothing is written.
		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /* no playlistID */);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			// SAVED is stored before the broadcast, so receivers that call readStatus see it.
			setStatus(PlaylistStatus.SAVED);
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_PLAYLIST_SAVED);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bcast);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null /* no playlistID */);
		}
	}

	/**
	 * To set the new status value and save to prefs.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field changes first; commit() then writes synchronously, so readStatus sees the new
		// value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, 
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * To send a local broadcast explaining what the error is based
	 * on the current status.
	 * @param filename The filename, if any, that this error relates to.
	 * @param playlistID The ID, if any, of the playlist that this error
	 * 			relates to.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent bcast = new Intent();
		bcast.setAction(Audio525718_PlaylistManager.BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so setStatus must come first, as every
		// caller here does.
		bcast.putExtra(Audio525718_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(Audio525718_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			bcast.putExtra(Audio525718_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*package*/ static boolean isExpanding(android.content.ContextWrapper context) {
		// These checks read the stored status, not the volatile field, so they work without the
		// running service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}

	/*package*/ static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before onHandleIntent, which sends every result through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null 
			&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to 86,400,000 ms (24 × 60 × 60 × 1000, one day).
			// createLoadIntent always passes 0, which skips the age check.
			long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				86400000L);
			if (filename == null
				|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null /* no playlistID */);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMsec);
			// The operation may have been cancelled meanwhile, 
			// in which case we stop here:
			if (this.cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null /* no playlistID */);
				return;
			}
			if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The global is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new playlist.
					currentPlaylist = newPlaylist;
					loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
					loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(loadedBroadcast);
				}
			} else {
				Intent notLoadedBroadcast = new Intent();
				notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
				notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
				notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedBroadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the current playlist, so a load must have succeeded first;
			// otherwise it fails with ERROR_EXPANDING.
			Playlist toExpand = currentPlaylist;
			String playlistID = null;
			if (toExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistID = toExpand.id;
			// A missing resource ID reads as 0, and getStringArray(0) throws
			// Resources.NotFoundException, so callers must supply all four IDs.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename counts as expand-only. A null one leaves alsoSave to the
			// extra, and savePlaylist then rejects the null name.
			boolean expandOnly = "".equals(filename);
			boolean alsoSave = !expandOnly
			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			// Note that there could be a cancellation between setting status to EXPANDING
			// and calling this, but not much we can do about this:
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				return;
			} else if (toExpand != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descrips = res.getStringArray(descriptionsResID);
						String[] types = res.getStringArray(typesResID);
						expander.author = toExpand.author;
						expander.genre = toExpand.genre;
						expander.description = toExpand.description;
						expander.coverArt = toExpand.coverArt;
						expander.ownerClassName = toExpand.ownerClassName;
						expandedPlaylist = expander.expand(files, titles, descrips, types).getResult();
					}
				}
			}
			// The expansion was cancelled while in progress:
			if (expander != null 
			&& expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			// Update the global:
			if (expandedPlaylist != null) {
				Intent expandedBroadcast = new Intent();
				expandedBroadcast.setAction(Audio525718_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The global is replaced before the broadcast, so receivers see the expanded
				// playlist.
				Audio525718_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				expandedBroadcast.putExtra(Audio525718_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedBroadcast);
			}
			if (alsoSave) {
				// The save comes after the EXPANDED broadcast, so the status moves on to SAVING
				// and then to SAVED or ERROR_SAVING.
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever is current. With nothing loaded, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist toSave = Audio525718_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(toSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// no tasks to do now
		}
	}

	/**
	 * To stop the processing of this service if the ACTION_CANCEL
	 * intent is received.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
		&& ACTION_CANCEL.equals(intent.getAction())) {
			// Set on the main thread while the worker thread may be reading it, which is why these
			// fields are volatile.
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super. onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
