/*
 * A background service that runs playlist jobs one at a time on a worker thread: LOAD reads a
 * playlist file, EXPAND fills the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. Each job records its progress in a PlaylistStatus
 * that is kept in a field and also written to private shared preferences, so the static query
 * methods can read it without a service instance. Results reach other components as local
 * broadcasts whose actions start with getActionPrefix(). The last loaded or expanded playlist is
 * held in a static field, so EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist left
 * there. A CANCEL intent is handled on the main thread in onStartCommand, and the worker checks
 * the shared volatile flags after each long step.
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

public class Audio525709_PlaylistManager extends IntentService
{
  /**
   * Set from the main thread by a CANCEL intent and read on the worker thread, hence volatile; it
   * is never reset, so it stays set for the life of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD and
   * EXPAND jobs replace it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last status written by setStatus; broadcastError copies its name into the error
   * intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public Audio525709_PlaylistManager()
  {
    super("Audio525709_PlaylistManager");
  }

  /**
   * The max-age extra is 0, which turns off the staleness check in loadPlaylist, because that
   * check runs only for positive ages.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.Songs.Audio525709.PlaylistManager.action.LOAD", null, context, Audio525709_PlaylistManager.class);
    intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable or cancelled, and the status tells
   * which case applied; only a fresh read notifies AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before open, so the age compares the file's timestamp against the
        // moment loading started.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasError()))
        {
          // For example, with maxAgeMillis 86400000 and a timestamp two days old, age is
          // 172800000, which is above the limit, so the status becomes STALE and nothing is read.
          long age = now - this.playlistLoader.timestamp;
          // A playlist older than the maximum age (or dated in the future) is stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled loader returns null here without changing the status.
        // onHandleIntent checks for cancellation afterwards.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects jobs of any service instance; it returns UNKNOWN
   * when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // The preferences name is the action prefix without its trailing dot, the same name setStatus
    // writes to.
    SharedPreferences preferences = wrapper.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getActionPrefix()
  {
    return "com.example.Songs.Audio525709.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Any failure path, including a null playlist, a null or empty file name, or an IOException from
   * the write, ends at ERROR_SAVING and an error broadcast; only a successful write returns early
   * with a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the in-memory status first, so broadcastError sees the new value even if the
   * preferences cannot be opened.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", newStatus.name());
    // commit writes synchronously, so a status query made right after this call already sees the
    // new value.
    editor.commit();
  }

  /**
   * The broadcast always carries the current status; the file name and playlist id are added only
   * when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.example.Songs.PlaylistManager.extra.STATUS", this.status.name());
    if (playlistId != null)
      intent.putExtra("com.example.Songs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    if (fileName != null)
      intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers only compare the persisted status, so they can be called from any component
   * holding a ContextWrapper.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // broadcastManager is set here, before any intent is handled, and every broadcast from the
    // handlers goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING; otherwise a loader that is still loading
    // or saving is marked cancelled before the service is torn down.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.example.Songs.Audio525709.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.example.Songs.PlaylistManager.extra.FILENAME");
      // Without the extra, the maximum age defaults to one day in milliseconds; createLoadIntent
      // overrides it with 0.
      long maxAgeMillis = intent.getLongExtra("com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked before the null test, so a cancelled load reports
      // CANCELLED_LOADING rather than a not-loaded broadcast.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("com.example.Songs.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist == null)
        return;
      Intent loadedIntent = new Intent();
      loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The static playlist is replaced only after a successful load, so a failed load keeps the
      // previous one.
      currentPlaylist = playlist;
      loadedIntent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", fileName);
      loadedIntent.putExtra("com.example.Songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.broadcastManager.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.example.Songs.Audio525709.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the static playlist, so a LOAD or setCurrentPlaylist must come first,
      // or the job ends in ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // The four resource ids default to 0 when missing, so EXPAND intents need to carry valid
      // string-array ids for getStringArray below.
      int filesResId = intent.getIntExtra("com.example.Songs.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.example.Songs.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.example.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.example.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.example.Songs.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null file name passes the empty-string test, and savePlaylist then reports ERROR_SAVING
      // for it.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.example.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      // A CANCEL received before expansion starts stops the job here without reading any
      // resources.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        expandedPlaylist = null;
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistExpander.author = playlist.author;
            this.playlistExpander.genre = playlist.genre;
            this.playlistExpander.description = playlist.description;
            this.playlistExpander.coverArt = playlist.coverArt;
            this.playlistExpander.ownerClassName = playlist.ownerClassName;
            // The playlist's metadata is copied onto the expander before expanding, so the
            // expanded playlist keeps the author, genre, description, cover art and owner class.
            expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getResult();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel that arrives during expansion takes priority over whatever result the expander
      // produced.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.example.Songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // Saving runs only after the expanded playlist has become the current one and its
        // broadcast has gone out.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.example.Songs.Audio525709.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself; it is also set here so status queries see SAVING
      // even before the arguments are checked.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.example.Songs.PlaylistManager.extra.FILENAME"));
      return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can flag a job that the worker thread is running right
    // now; stopSelf then leads to onDestroy, which cancels any work still pending.
    if ((intent != null) && ("com.example.Songs.Audio525709.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued; onHandleIntent matches none of its actions for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
