/*
 * Runs playlist load, expand and save jobs on a background IntentService and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the intent action. Load reads a file through
 * a PlaylistLoader and checks its age, expand builds a larger playlist from four string-array
 * resources through a PlaylistExpander, and save writes the current playlist back through a
 * loader. Every step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers can answer from any context and error broadcasts can carry the status. Cancel
 * requests act in onStartCommand, which flags the running loader or expander.
 */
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

public class Audio525717_PlaylistManager extends IntentService {
    /**
     * getPackagePrefix reads no other static field, so calling it during class initialisation
     * yields the full prefix before the action and broadcast names below are built from it.
     */
    static final String PACKAGE_PREFIX = getPackagePrefix();
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String BROADCAST_ACTION_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use their own prefix, separate from PACKAGE_PREFIX, so they never depend on
     * getPackagePrefix.
     */
    private static final String EXTRA_PREFIX = "com.example.Songs.PlaylistManager.extra.";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * Name of the SharedPreferences file holding the persisted status under STATUS_KEY; setStatus
     * writes it and getStoredStatus reads it.
     */
    private static final String PREFS_NAME = "com.example.Songs.Audio525717.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance. A successful load stores its result here,
     * expand reads and replaces it, save writes it, and other classes reach it through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Nothing resets it, so once set it holds for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Reassigned for each load and each save, and read by onStartCommand and onDestroy to cancel
     * its work, so it always points at the most recent loader job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio525717_PlaylistManager() {
        super("Audio525717_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so this request loads the
     * file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525717_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing or unreadable file, and whenever the loader reports it
     * was cancelled or failed. When cancelled, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // This local shadows the status field; the catch branches fill it, and setStatus at the
        // end copies it into the field and storage.
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        Playlist playlist;
        if (loader != null) {
            playlist = null;
            try {
                // Taken before open, so time spent opening the file doesn't count toward the
                // playlist's age.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // A non-positive maximum age means the stored playlist never goes stale.
                long age = startTime - loader.timestamp;
                // Example: start 10000, timestamp 4000 and maximum 5000 give age 6000, which is
                // stale. A timestamp later than startTime gives a negative age and is stale too.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // readPlaylist can also throw IOException, which lands in the second catch with
                // ERROR_LOADING. AudioService is told here, before the caller sets loadedPlaylist
                // and broadcasts.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        } else {
            playlist = null;
        }

        return playlist;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reading from storage rather than a live instance lets callers query the state without
        // the service running; the answer is the last status written.
        SharedPreferences storage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null && storage.contains(STATUS_KEY)) {
            // Enum.valueOf throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(storage.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPackagePrefix() {
        return "com.example.Songs.Audio525717.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader with one wrapping the playlist, so a cancel arriving
            // mid-write reaches this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling isSavingOrExpanding
                // already sees the save finished.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or when write throws; the error broadcast carries ERROR_SAVING
        // and the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored value is in place before any broadcast that
        // follows a setStatus call.
        SharedPreferences storage = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio525717_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers set the final status before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare only the persisted status, so they report a job as running whenever
     * its status was the last one written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any job runs, since every outcome is reported through this
        // LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write in progress isn't flagged; otherwise a
        // loader still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Only a running or pending expander is cancelled; one that already finished keeps its
        // state.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding;
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                long maxAgeMillis;
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true from the moment the job starts.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a playlist older than one day (86400000 ms) counts as
                // stale.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Nothing is broadcast as a result if cancel arrived, the loader was
                    // cancelled, or the expander was cancelled. Any of these reports
                    // CANCELLED_LOADING instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The not-loaded broadcast carries the status loadPlaylist stored, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set here after a successful load, not in loadPlaylist, so a
                            // cancelled load never replaces the playlist that expand and save use.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once with ERROR_LOADING without
                    // creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Works from the static playlist left by an earlier load, expand or
                    // setLoadedPlaylist; with none, the request fails with ERROR_EXPANDING and no
                    // ids.
                    Playlist originalPlaylist = loadedPlaylist;
                    if (originalPlaylist != null) {
                        String playlistId = originalPlaylist.id;
                        // Each of the four IDs must name a string-array resource. A missing extra
                        // defaults to 0, and getStringArray throws Resources.NotFoundException for
                        // an ID it can't find.
                        int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Only an empty filename disables saving. A null filename with the flag
                        // set still reaches savePlaylist, which then reports ERROR_SAVING.
                        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Playlist playlist;
                        // A cancel that arrived before this job started ends it here without
                        // building an expander.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            playlist = null;
                            return;
                        } else {
                            if (originalPlaylist != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // Stored in the field before expanding, so onStartCommand and
                                    // onDestroy can cancel it while expand runs on this thread.
                                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                    if (expander != null) {
                                        String[] files = res.getStringArray(filesArrayResId);
                                        String[] titles = res.getStringArray(titlesArrayResId);
                                        String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                        String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                        // The expanded playlist keeps the original author, genre,
                                        // description and cover art.
                                        expander.author = originalPlaylist.author;
                                        expander.genre = originalPlaylist.genre;
                                        expander.description = originalPlaylist.description;
                                        expander.coverArt = originalPlaylist.coverArt;
                                        expander.ownerClassName = originalPlaylist.ownerClassName;
                                        playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                    } else {
                                        playlist = null;
                                    }
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }

                        // Cancellation is checked before the result, so a cancelled expander
                        // reports CANCELLED_EXPANDING even if it returned a playlist.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else if (playlist != null) {
                            // Order: status EXPANDED, AudioService notified, static playlist
                            // replaced, then broadcast. An optional save follows, moving the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // SAVING is stored here and again inside savePlaylist; with no loaded
                    // playlist, savePlaylist reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                }
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which is how a cancel can reach a
        // job the worker thread is still running.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Load and expand jobs that check this flag afterwards report cancellation; save
                // does not check it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
