package com.ObroVex.Songs;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * The PlaylistManager handles the loading, expanding and saving of playlists in a separate thread.
 */
public class Audio525720_PlaylistManager extends IntentService {
    /**
     *
     * @return INTENT_ACTION_PREFIX used for getting the string for the intent for loading playlists.
     */
    public static String getActionPrefix() {
        return "com.example.Songs.Audio525720.PlaylistManager.";
    }

    // IntentService can perform, e.g. ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
    // and ACTION_CANCEL action based on certain intent extras.
    public static final String INTENT_ACTION_PREFIX = getActionPrefix();

    /**
     * Intent action constant for status broadcasts, use category DEFAULT.
     */
    private static final String BROADCAST_INTENT_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast" + ".";

    /**
     * All broadcasts add CATEGORY_DEFAULT, so receiver filters must match both the action and that
     * category.
     */
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_INTENT_ACTION_PLAYLIST_SAVED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_INTENT_ACTION_ERROR = BROADCAST_INTENT_ACTION_PREFIX + "ERROR";

    /**
     * Actions for intents handled by this service
     */

    // Load the playlist
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action" + "." + "LOAD";

    // Expand the playlist
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action" + "." + "EXPAND";

    // Save the currently loaded playlist
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action" + "." + "SAVE";

    // Cancel loading or expanding operation
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action" + "." + "CANCEL";

    /**
     * Extra keys use a different prefix from the actions. Changing either string changes the keys
     * that senders and receivers must use.
     */
    private static final String EXTRA_KEY_PREFIX = "com.example.Songs.PlaylistManager." + "extra" + ".";

    /**
     * Extras keys used by PlaylistManager for Save, Load and Expand actions.
     */
    public static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";

    // Name of the file containing playlist data
    public static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";

    // Max age of file
    public static final String EXTRA_KEY_MAX_AGE = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";

    // Id of the playlist to load, expand or save.
    public static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";

    // Res id of files (music tracks) to expand a playlist.
    public static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";

    // Res id of titles for expanding a playlist.
    public static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";

    // Res id of descriptions for expanding a playlist.
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";

    // Res id of track types for expanding a playlist.
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";

    // Whether or not to save the playlist after expanding operation.
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";


    // Default max age for files is 1 day in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    // Cancelled attribute.
    private volatile boolean cancelled;

    // Current status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // App Shared Preferences key for the status of PlaylistManager
    private static final String STATUS_KEY = "STATUS";

    // Playlist (already loaded or being loaded or expanded).
    private static Playlist currentPlaylist;

    // To send local broadcasts between Activity and PlaylistManager (in-process communication)
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader for reading and writing playlist files.
     */
    private volatile Playlist.PlaylistLoader task;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Intent helpers
     */

    /**
     * Get an intent for loading a playlist by its filename and without specifying a maximum age of the file.
     *
     * @param packageContext package manager for startService.
     * @param filename the name of the packageContext private file containing playlist meta-data, created from
     *                 playlist constructor and saved using the PlaylistLoader.
     * @return the Intent to pass to startService.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio525720_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // A max age of 0 means no age limit in loadPlaylist. Without this extra, onHandleIntent
        // would fall back to the one-day default.
        intent.putExtra(EXTRA_KEY_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Required default constructor for Service.
     */
    public Audio525720_PlaylistManager() {
        // This name is used for the single worker thread, which handles queued intents one at a
        // time.
        super("Audio525720_PlaylistManager");
    }


    /**
     * Load and parse the playlist from a file.  If the file is stale, missing or cannot be read,
     * then return null.
     * Also stores a status update.
     *
     * @param filename name of the package private file from which to read the playlist.
     * @param maxAgeMilliseconds the maximum age of the file to consider it fresh, 0 or less for no limit.
     *
     * @return the Playlist read from storage, null if no playlist or an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
        // main thread.
        task = new Playlist.PlaylistLoader();
        if (task != null) {
            PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
            try {
                long now = System.currentTimeMillis();
                task.open(this, filename);
                // A file that is not a saved playlist is ERROR_LOADING. A cancel returns null
                // without changing status; the caller then sees task.isCancelled() and reports
                // CANCELLED_LOADING.
                if (task.isCancelled() || task.hasError()) {
                    if (task.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Check age before loading to avoid
                // parsing contents of stale files.
                long ageOfFile = now - task.timestamp;
                // Only a positive limit is enforced. A negative age (modification time later than
                // now) also counts as stale. For example, with a limit of 86,400,000 ms, a file
                // 90,000,000 ms old returns null without being parsed.
                if ((maxAgeMilliseconds > 0) &&
                        ((ageOfFile < 0) || (ageOfFile > maxAgeMilliseconds))
                        ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = task.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnfe) {
                // Will get this error if we haven't downloaded the file yet
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
            // Reached only after an exception: NOT_FOUND for a missing file, ERROR_LOADING for any
            // other IOException.
            setStatus(errorStatus);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one used in setStatus, or readers will always
        // get UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.Songs.Audio525720.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                // The stored string must be a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException otherwise. setStatus only ever writes name().
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or no playlist, skips the write and goes straight to
        // ERROR_SAVING.
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            /**
             * Export playlist to file.
             */
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a LOAD. onDestroy does not cancel it while status
            // is SAVING.
            task = new Playlist.PlaylistLoader(playlist);
            if (task == null) {
                // No task, so leave because there's nothing to do.
                return;
            }

            try {
                task.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Tell listeners that we saved a playlist.
                Intent savedPlaylistBroadcast = new Intent();
                savedPlaylistBroadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_SAVED);
                savedPlaylistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedPlaylistBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(savedPlaylistBroadcast);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        // Reached on invalid arguments or a failed write. The error broadcast carries the filename
        // when there is one, but never a playlist id.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Utility method to store the status and persist it to shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save this status to shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.Songs.Audio525720.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit writes synchronously, so the static status readers see the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        // Tell listeners that an operation failed or was cancelled.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_INTENT_ACTION_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set status before calling this, so the extra carries the specific failure or
        // cancellation reason.
        errorBroadcast.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (id != null) {
            errorBroadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Lifecycle methods for the Service, init and destroy.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any long running operation.
        // Cancelling a SAVE is too messy, let it finish.
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to finish. Only a pending or running load is cancelled.
            if (task != null) {
                if (task.isLoading() || task.isSaving()) {
                    task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // An expander is cancelled regardless of status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This is the work method for the service which is done on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so an empty filename briefly
                // shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // The one-day default applies only when the extra is absent: 1000*60*60*24 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If loading was cancelled, report it because a cancelled playlist is incomplete,
                // otherwise broadcast whether the playlist was loaded.
                if (cancelled || ((task != null) && task.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist read just before
                    // the cancel is neither broadcast nor stored in currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Save a copy of the playlist.
                        Intent playlistLoadedBroadcast = new Intent();
                        playlistLoadedBroadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_LOADED);
                        playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is static, so it outlives this service instance and is
                        // shared with the static accessors.
                        currentPlaylist = playlist;
                        playlistLoadedBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                        playlistLoadedBroadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                    }
                } else {
                    Intent playlistNotLoadedBroadcast = new Intent();
                    playlistNotLoadedBroadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedBroadcast.putExtra(EXTRA_KEY_STATUS, status.name());
                    playlistNotLoadedBroadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read into a local so a later reassignment of currentPlaylist
                // does not change what is expanded.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    String id = playlistToExpand.id;
                    // All four resource ids must name string arrays. The default 0 makes
                    // getStringArray throw Resources.NotFoundException.
                    int resIdPlaylistFiles = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int resIdPlaylistTitles = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int resIdPlaylistDescriptions = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int resIdPlaylistTrackType = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    // If a filename is provided, save the playlist after expanding it.
                    String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // A null filename still passes this test, so saving depends only on the flag;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // If expanding was cancelled while the intent was queued, do not expand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        // Now expand the current playlist.
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(resIdPlaylistFiles);
                                String[] titles = resources.getStringArray(resIdPlaylistTitles);
                                String[] descriptions = resources.getStringArray(resIdPlaylistDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdPlaylistTrackType);

                                // The metadata is carried over so the expanded playlist keeps the
                                // original author, genre, description and cover art.
                                expander.author = playlistToExpand.author;
                                expander.genre = playlistToExpand.genre;
                                expander.description = playlistToExpand.description;
                                expander.coverArt = playlistToExpand.coverArt;
                                expander.ownerClassName = playlistToExpand.ownerClassName;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built despite a
                    // cancel is not published or saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Save a copy of the playlist.
                            Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction(BROADCAST_INTENT_ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedBroadcast.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                        }

                        // The save runs after the EXPANDED broadcast, moving status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the filename
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // This saves whatever currentPlaylist holds. If nothing has been loaded or
                // expanded yet, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel work, currently only Loading or Expanding and has no effect
     * on Saving or any handled intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept intent to cancel loading/expanding in progress
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, before it is queued for
            // onHandleIntent. That lets CANCEL reach a loader or expander while the worker thread
            // is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Both loader and expander can be cancelled.
                cancelled = true;
                if (task != null) {
                    task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // And stop the service.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass. onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

}
