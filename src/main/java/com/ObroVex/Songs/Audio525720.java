/*
 * Shows one audio playlist as a scrolling list with transport controls, and plays it by sending
 * intents to a bound audio service rather than by driving a player itself. onStart binds that
 * service and registers local broadcast receivers for playback state, sound-setting results and
 * playlist-manager events; onStop unbinds and unregisters them, so the service reference and
 * receivers are live between those two calls. The playlist is built straight from string-array
 * resources, or, when it is expandable, it is loaded, expanded and saved by a playlist manager
 * service whose broadcasts replace `playlist` and hand it on to the audio service. Context-menu
 * actions set system sounds after write-settings and storage permission steps, share text, fetch
 * track information into dialogs and drive a cache service.
 */
package com.ObroVex.Songs;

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

public class Audio525720 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * control bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not read yet; onCreate fills it from the app's accent colour, and the share
     * fallback text passes it to getAppName.
     */
    int accentColor = -1;
    /**
     * Holds a sound-setting request across the permission dialogs and the system settings screen:
     * the menu group (1, 2 or 3) here and the playlist index in pendingTrack. -1 in either means
     * nothing is pending, and the two are always reset together.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Last text passed to setTrackTitle; kept in the saved state and compared against the no_track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Set when the audio connection comes up and cleared in onDestroy. It stays null until binding
     * finishes, which is why almost every use first checks it.
     */
    private AudioService audioService;
    /**
     * The playlist this screen shows. After onServiceConnected or a manager broadcast it may be
     * the very same object the audio service plays, so changes to it can reach the service
     * directly.
     */
    private Playlist playlist;
    /**
     * One Toast kept for showToast so that a new message replaces the text of the visible one
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors; the shuffle and repeat icons use the
     * inactive colour when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. Together they stop onStart from binding twice and let onStop unbind even when the
     * connection has not arrived yet.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * Views looked up lazily; onStop drops seekBar and titleView so that they are found again
     * after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches, all on here, that decide which context-menu items are added and whether
     * the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Each receiver is non-null only while it is registered with the local broadcast manager;
     * onStart creates and registers, onStop unregisters and clears.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio525720.CacheSyncTask cacheSyncTask;
    /**
     * Filled in by cacheConnection when the cache service connects; cleared again on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ConnectionHolder cacheListener;

    /**
     * Source of the last live stream whose info lookup returned nothing; isNewHtml refuses another
     * lookup for that same source. It is written back into the saved state so the memory survives
     * a restart of the screen.
     */
    volatile String lastBad7Html;
    /**
     * The inflated body of dialog 2. The trackInfo strings below are its contents, filled by
     * showTrackInfo, shown by onPrepareDialog and carried through onSaveInstanceState and
     * onCreate.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched behind dialog 3. Non-null means a lookup is pending;
     * it is cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * True when the track list can be expanded through the playlist manager; it then controls
     * loading, saving on stop and reloading on restart.
     */
    private boolean playlistIsExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * autoPlay starts track 0 and autoPlayTrack starts a given track; each is consumed once, by
     * onServiceConnected or updateAdapter, whichever first has both a playlist and a service.
     */
    private boolean autoPlay;
    /**
     * Set when the base class retains a configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Which way the next blinker tick turns the current-time view.
     */
    private boolean timeVisible = false;

    /**
     * Created at field initialisation, so it posts to the thread that builds the activity;
     * track-info results and dialog removal go through it.
     */
    final private Handler handler = new Handler();

    // Toggles the current time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                // timeVisible flips after each tick, so successive ticks alternate between hidden
                // and shown.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * One-second progress poll. It reschedules itself only while the service reports playing, so
     * pausing or stopping ends the loop; refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when there is no position; the time then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Posting on the seek bar ties the next tick to that view's message queue.
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Screen rotation recorded in onCreate; -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service. On connect it adopts or hands over the playlist, restores
     * the paused blink, runs any pending auto-play and refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries the service through a reference whose get() may give null, which
            // is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first reflect whatever the
            // service is already doing.
            refreshControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) blinker.start();
                }
            }
            // If the service already holds a non-empty copy of this same playlist, that object is
            // adopted so both sides share its position and state. If the service holds nothing, it
            // is given this screen's playlist. A different non-empty playlist in the service is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    final boolean isIdentical = playlist.isSamePlaylist(servicePlaylist);
                    if (isIdentical) {
                        playlist = servicePlaylist;
                        // Every call site in this screen sets player type 0 and clears
                        // stop-after-track before the service plays this list.
                        audioService.playerType = 0;
                        audioService.setStopAfterTrack(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setStopAfterTrack(false);
                }
                // A specific track from the launch intent takes precedence over plain auto-play.
                // Both flags are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            // Icons are drawn from the stored modes, which may differ from the service's modes
            // until the user changes one.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; it points the service at the shared cache file, then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            // The file is switched first, so the merge that follows writes into audio_cache.dat
            // rather than the previous file.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525720_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // cacheListener is dropped together with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio525720_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as this screen's parent, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    @Override
    protected boolean isParentReachable()
    { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    /**
     * Gives "audio_event": the activity type in lower case with an "_event" suffix.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The guard most control paths use: true only when a service is known, this screen has a
     * playlist, and the service's playlist is the same playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist()
    { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem;

        // No menu entries are added when there is no playlist or the index is out of range.
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        audioItem = playlist.getItem(index);

        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioItem != null) {
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled) {
            // The ringtone entry appears only when isCellular reports a phone-capable device.
            if (isCellular()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // The item id is the playlist index given in onCreateItemContextMenu. An id of -1 carries no
        // track, so it goes to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (!ringtoneEnabled) break;
                // Setting a sound takes up to three steps: write-settings permission through the
                // system screen (request 50, see onActivityResult), then storage permission, then
                // setSystemSound. Each step records pendingType and pendingTrack so the next one
                // knows what to set.
                if (canWriteSettings()) checkStoragePermission(1, index);
                else requestWriteSettingsPermission(1, index);
                return true;
            }
            case 2: {
                if (!notificationEnabled) break;
                if (canWriteSettings()) checkStoragePermission(2, index);
                else requestWriteSettingsPermission(2, index);
                return true;
            }
            case 3: {
                if (!alarmEnabled) break;
                if (canWriteSettings()) checkStoragePermission(3, index);
                else requestWriteSettingsPermission(3, index);
                return true;
            }
            case 4: {
                Intent shareIntent;
                if (!shareEnabled) break;
                shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // If the item yields no text, the share text falls back to the
                        // listening_to string filled with the app name.
                        String shareText = getNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
            case 6: {
                // Only records the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the actual lookup.
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                boolean isLiveStream = audioItem.trackType.isLiveStream();
                gettingTrackInfo = audioItem;
                showDialog(3);
                break;
            }
            case 11: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                // Only remote items that are not live streams can be downloaded.
                if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;
                // A fresh request code for each PendingIntent. PendingIntents that differ only in
                // extras are treated as the same by the platform, so distinct codes keep them
                // separate.
                int requestCode = IdGenerator.next();
                String title = audioItem.title;
                Intent playIntent = new Intent("com.example.Songs.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.example.Songs.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
                if (playlist != null) playIntent.putExtra("com.example.Songs.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.example.Songs.extra.PLAYLIST_MANAGER_PREFIX", Audio525720_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.example.Songs.extra.TITLE", title);
                // The playlist-load request is wrapped in its own PendingIntent and passed along,
                // so the audio service can reload this playlist when the download starts playback.
                Intent playlistLoadIntent = Audio525720_PlaylistManager.createLoadIntent(this, "Audio525720_playlist.json");
                playIntent.putExtra("com.example.Songs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the same download is
                // requested by starting the service with an intent.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.source, false, true, autoplayIntent);
                }
                else {
                    Intent cacheIntent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.example.Songs.extra.FROM_URI", audioItem.source);
                    cacheIntent.putExtra("com.example.Songs.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.example.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 12: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;
                // Download without playback, again direct when bound and through an intent
                // otherwise.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.source);
                    return true;
                }
                Intent cacheIntent = new Intent("com.example.Songs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.example.Songs.extra.FROM_URI", audioItem.source);
                cacheIntent.putExtra("com.example.Songs.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
            }
            case 13: {
                if (playlist == null) break;
                // Cancelling needs the bound cache service; with no binding the case breaks
                // without doing anything.
                if (audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.source);
                return true;
            }
            case 14: case 15: {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                boolean isServiceTrack;
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                if (audioService == null) break;
                if (playlist == null) {
                    break;
                }
                isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (!isServiceTrack) break;
                audioService.playerType = 0;
                audioService.setStopAfterTrack(false);
                Intent playpauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playpauseIntent);
                return true;
            }
            case 17: {
                boolean isServiceTrack;
                if (audioService == null) break;
                if (playlist == null) {
                    break;
                }
                // Same current-track rule as pause, then the stop action is sent.
                isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (!isServiceTrack) break;
                audioService.playerType = 0;
                audioService.setStopAfterTrack(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            case 18: {
                if (audioService == null) break;
                if (playlist == null) break;
                // Restart from the beginning. For the service's current track it seeks to 0 and
                // resets the cached progress. For another track it resets only the cached
                // progress, which needs the cache service. The list is redrawn whenever something
                // changed.
                boolean isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isServiceTrack) {
                    audioService.playerType = 0;
                    audioService.setStopAfterTrack(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) audioCacheService.setProgress(playlist.getSource(index), 0);
                    isServiceTrack = true;
                } else {
                    if (audioCacheService != null)  {
                        audioCacheService.setProgress(playlist.getSource(index), 0);
                        isServiceTrack = true;
                    }
                    else
                        isServiceTrack = false;
                }
                if (isServiceTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return true;
                }
                break;
            }
            case 19: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) break;
                if (audioCacheService != null) {
                    // Removes the item from the cache, directly when bound and by a delete intent
                    // otherwise.
                    audioCacheService.deleteFromCache(audioItem.source);
                    return true;
                }
                Intent deleteIntent = new Intent("com.example.Songs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.example.Songs.extra.FROM_URI", audioItem.source);
                startService(deleteIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) checkStoragePermission(pendingType, pendingTrack);
            }
            else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's playlist to the service, so pressing play
                    // always switches the service to this list, at the playlist's current index or
                    // 0 when there is none.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    playIntent.putExtra("com.example.Songs.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String event = getAnalyticsEvent();
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the playlist's own cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between sequential and shuffle and shows the matching toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
                // the new mode.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525720_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are kept in fields; updateButtons looks them up again if these
        // lookups failed.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // the view's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores whether the info dialog was up. A pending lookup, a saved gettingTrackInfo,
            // also counts as showing info for the load below.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) wasShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = false;
        // When the manager is not already loading: an expandable playlist is loaded through the
        // manager, with a maximum age of 0 while track info is showing and otherwise 60 × 60 × 24
        // × 1000 = 86,400,000 ms, one day. A plain playlist is built here from the four resource
        // arrays and set on the adapter at once.
        if (!Audio525720_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio525720_track_types, R.array.Audio525720_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : 60 * 60 * 24 * 1000);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio525720/playlist_966660_739462_525720";
                builder = builder.fromResources(this, R.array.Audio525720_track_files, R.array.Audio525720_track_titles, R.array.Audio525720_track_descriptions, R.array.Audio525720_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else {
            // A load is already running: the expandable flags are computed again only on a fresh
            // start, since a restored state already carries them, and the refresh animation
            // resumes if the manager is expanding.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio525720_track_types, R.array.Audio525720_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio525720_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and clears its state; removeDialog
                        // discards the dialog so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = pdlg;
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (showShareAction)  {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the refresh animation can be started and stopped
        // later. A start asked for before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else  {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides between returning true and passing the item to super. The shuffle cases
        // leave it false, so those items also reach super after the mode is set.
        boolean handled = false;
        int itemId;

        itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The list position is saved before refreshing, so updateAdapter can scroll back
                // to it when the expanded list arrives.
                savePosition();
                refreshPlaylist();
                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String title = "";
                String shareText = "";
                // Sharing prefers what the service is playing, unless its text is empty or equals
                // the no_track string, and adds the source when the item is a URL. With no
                // prepared service it uses the playlist's current item. If both give nothing, the
                // text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isUrl()) {
                        if (shareText.length() > 0) shareText = shareText + " ";
                        shareText = shareText + nowPlaying.source;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item))  {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() { super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                TextView labelView;
                View headingView;
                TextView contentView;
                // Each section of dialog 2 (artist, album, year, stream details, description) is
                // shown only when its text is non-empty; otherwise the heading, the divider line
                // and the text are all hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    labelView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (labelView != null) {
                        // A missing or empty title falls back to the track_has_no_title string.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        labelView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentView != null)
                            contentView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentView != null)
                            contentView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentView != null)
                            contentView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentView != null)
                            contentView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; restoring trackInfoScrollY earlier would find nothing to
                            // scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (contentView != null)
                            contentView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem gettingItem = gettingTrackInfo;
                if (gettingItem != null) {
                    // Live streams use the stream metadata task unless this same source already
                    // returned nothing before, in which case an empty result is shown at once. An
                    // empty or null result records the source in lastBad7Html.
                    if (gettingItem.trackType.isLiveStream()) {
                        if (isNewHtml(gettingItem.source))  {
                            gettingTrackInfo = gettingItem;
                            StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(SearchResult result) {
                                    if (result == null || result == SearchResult.empty())
                                        lastBad7Html = gettingItem.source;
                                    showTrackInfo(gettingItem, result);
                                }
                            });
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{gettingItem.source});
                        }
                        else {
                            showTrackInfo(gettingItem, SearchResult.empty());
                        }
                        break;
                    }
                    gettingTrackInfo = gettingItem;
                    TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(SearchResult result) {
                            // Once the lookup has been cancelled, gettingTrackInfo is null and a
                            // late result is dropped.
                            if (gettingTrackInfo == null) return;
                            showTrackInfo(gettingItem, result);
                        }
                    };
                    // Bundled assets are read through a file descriptor; anything else goes to the
                    // remote lookup task.
                    boolean isLocal = gettingItem.isAsset();
                    if (isLocal) {
                        LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask(resultListener);
                        trackInfoTask = localFileInfoTask;
                        try {
                            String folderPath;
                            String filePath;
                            String path = gettingItem.source;
                            // A dialog restored before the playlist is loaded again has no folder yet.
                            if (playlist == null) throw new IOException("No playlist folder for " + path);
                            folderPath = playlist.folder;
                            // A blank folder means the source is used as the asset path; otherwise
                            // the two are joined, so folder "music" and source "a.mp3" open
                            // "music/a.mp3".
                            if (folderPath == null || "".equals(folderPath))
                                filePath = path;
                            else {
                                filePath = folderPath + "/" + path;
                            }
                            localFileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            // On failure the lookup state is cleared and an empty result is
                            // posted, so the info dialog still opens with the item's own title and
                            // description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(gettingItem, SearchResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{gettingItem.source});
                    }
                }
                else {
                    // With no item to look up, the progress dialog removes itself; removal is
                    // posted because this runs while the dialog is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    break;
                setSystemSound(pendingTrack, 1);
                break;
            case 2: if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                break;
                setSystemSound(pendingTrack, 2);
                break;
            case 3: if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                break;
                setSystemSound(pendingTrack, 4);
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-check the manager: EXPANDED starts a fresh expand, and
        // SAVED loads the saved file with the one-day maximum age.
        if (playlistIsExpandable) {
            PlaylistStatus playlistStatus;
            AdHelper.onRestart();
            playlistStatus = Audio525720_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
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
        // Marks that a configuration instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBad7Html);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.example.Songs.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null)  {
            IntentFilter filter = new IntentFilter("com.example.Songs.broadcast.STATE_CHANGED");
            filter.addAction("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.Songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.Songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.Songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)  {
            IntentFilter filter2 = new IntentFilter("com.example.Songs.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.example.Songs.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
        }
        if (playlistManagerReceiver == null)  {
            IntentFilter filter3 = new IntentFilter("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.example.Songs.Audio525720.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter3);
        }

        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio525720_PlaylistManager.isSaving(this)) {
                requestSave();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)  {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    private String getNowPlayingText(AudioItem audioItem)
    {
        String titleText = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                titleText = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    titleText = titleText + " (";
                    if (showAlbum) {
                        titleText = titleText + album;
                        if (showArtist) {
                            titleText = titleText + ", " + artist;
                        }
                        if (showYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (showArtist) {
                        titleText = titleText + artist;
                        if (showYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (showYear) {
                        titleText = titleText + year;
                    }
                    titleText = titleText + ")";
                }
                if (audioItem.isUrl()) {
                    if (titleText.length() > 0) titleText = titleText + " ";
                    titleText = titleText + audioItem.source;
                }
            }
            else {
                // With no title the URI is used. If that is empty too, the text is empty.
                if (audioItem.source != null && audioItem.source.length() > 0) titleText = audioItem.source;
            }
        }
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    private void checkStoragePermission(int type, int index) {
        // Records the request, then either asks for storage permission or, if it is already
        // granted, sets the sound at once. The permission request code is the menu group, which
        // onRequestPermissionsResult reads back.
        pendingType = type;
        pendingTrack = index;
        int permission;
        permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, an explanation dialog comes
            // first; only its positive button goes on to the system permission request, and every
            // other way out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525720.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Menu groups 1, 2 and 3 map to sound types 1, 2 and 4.
            switch (type) {
                case 1:
                    setSystemSound(index, 1);
                    break;
                case 2:
                    setSystemSound(index, 2);
                    break;
                case 3:
                    setSystemSound(index, 4);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    private void loadPlaylist(long maxAgeInMilliSeconds)
    {
        Intent intent;

        intent = new Intent("com.example.Songs.Audio525720.PlaylistManager.action.LOAD", null, this, Audio525720_PlaylistManager.class);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525720_playlist.json");
        intent.putExtra("com.example.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSeconds);
        startService(intent);
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.example.Songs.Audio525720.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525720_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio525720/playlist_966660_739462_525720";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio525720_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.Songs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525720_track_files);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525720_track_titles);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525720_track_descriptions);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525720_track_types);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525720_playlist.json");
        intent.putExtra("com.example.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    void showTrackInfo(final AudioItem audioItem, final SearchResult searchResult) {
        // Clears the lookup state at once, then on the handler thread removes the progress dialog,
        // fills the trackInfo fields and shows dialog 2.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no result, only the item's title and description are shown. With a
                    // result, the song title is added under the item title after a blank line, and
                    // the stream details become five lines: status (online when streamStatus is
                    // non-zero), current and unique listeners, peak, maximum and bitrate.
                    if (searchResult == null || searchResult == SearchResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String crlf = System.getProperty("line.separator");
                        String songTitle = searchResult.getSongTitle();
                        if (songTitle.length() > 0)
                            trackInfoTitle = audioItem.title + crlf + crlf + songTitle;
                        else
                            trackInfoTitle = audioItem.title;
                        String statusLine = getString(searchResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersLine = getString(R.string.metadata_current_listeners, searchResult.currentListeners, searchResult.uniqueListeners);
                        String peakLine = getString(R.string.metadata_peak_listeners, searchResult.peakListeners);
                        String maxLine = getString(R.string.metadata_max_listeners, searchResult.maxListeners);
                        String bitrateLine = getString(R.string.metadata_bitrate, searchResult.bitrate);
                        trackInfoShoutcast = statusLine + crlf + listenersLine + crlf + peakLine + crlf + maxLine + crlf + bitrateLine;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.source);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is not shuffled again when it already has the same order
                // as this one; they can be the same object after onServiceConnected, and a second
                // shuffle would reorder it twice.
                if (playlist != null && servicePlaylist.hasSameOrder(playlist))
                    ;
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and ONE_TRACK are tinted with the active colour, ONE_TRACK using its own
        // drawable; OFF and any other value use the inactive colour.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updateButtons(boolean isPlaying)
    {
        boolean showPause = false;
        if (isPlaying && isPlayingThisPlaylist()) showPause = true;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(String uri)
    { return uri != null && !uri.equals(lastBad7Html); }

    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.example.Songs"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    private void showToast(String message)
    {
        Toast myToast;
        if (message != null && message.length() > 0) {
            myToast = toast;
            if (myToast == null) {
                myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                toast = myToast;
            }
            if (myToast != null) {
                myToast.setText(message);
                myToast.show();
            }
        }
    }

    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, attr));
        }
        else activeColor = themeColor;
        inactiveColor = activeColor;

        int attr2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr2 != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr2), activeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(activeColor);
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(activeColor);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // Index recovery is skipped when the service's list already matches the
                // activity's; the new list is handed over either way. If the service holds some
                // other playlist, the method returns without replacing it.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's index is unset or no longer points at the item it is
                    // playing, the index is found again in the new list, first by item and then by
                    // source. If both fail it stays -1 and the new list's index is left unchanged.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            position = newPlaylist.indexOf(nowPlaying);
                            if (position == -1) {
                                position = newPlaylist.indexOfSource(nowPlaying.source);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist currentPlaylist;
            String action = intent.getAction();
            if ("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = true;
                // Worked out before playlist is replaced, so it compares the service with the old
                // list. A service with no playlist counts as playing this one; no service at all
                // does not.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio525720_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    requestSave();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio525720_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For errors only ERROR_EXPANDING has an effect, stopping the refresh animation; the
            // other statuses end without doing anything.
            if (!"com.example.Songs.Audio525720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.Songs.Audio525720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.Songs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String statusName, errorMessage;

            if (!isPlayingThisPlaylist()) return;

            if ("com.example.Songs.broadcast.STATE_CHANGED".equals(action))
            {
                statusName = intent.getStringExtra("com.example.Songs.extra.STATE");
                int playerType = intent.getIntExtra("com.example.Songs.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(statusName))
                {
                    case Playing:
                    {
                        refreshControls();
                        updateButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                    {
                        // On stop the seek bar and time go back to zero and the blinker stops; the
                        // title is cleared unless it already reads no_track.
                        if (seekBar == null)  seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updateButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // While paused the current time keeps blinking until a Playing, Stopped or
                    // Preparing state arrives.
                    case Paused:
                    {
                        updateButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.example.Songs.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.example.Songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.example.Songs.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.example.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.example.Songs.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (titleText == null || titleText.length() == 0) titleText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) titleText = "";
                setTrackTitle(titleText);
            }
            else if ("com.example.Songs.broadcast.ERROR".equals(action))
            {
                errorMessage = intent.getStringExtra("com.example.Songs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.Songs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.Songs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground dereferences it without checking.
         */
        Audio525720 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing changes without a playlist and a bound cache service. The task returns
            // whether any cache entry was changed.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)  {
                    boolean isMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist, the empty item stands in
                    // for the current one, so no row of this list is treated as current.
                    AudioItem currentItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUrl = audioItem.source;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(sourceUrl)) {
                                CacheItem item = activity.audioCacheService.getItem(sourceUrl);
                                // A row marked downloaded whose file is missing, or for which
                                // caching is off, loses the mark. A row whose status says
                                // DOWNLOADED without the mark gains it if the file exists, and
                                // otherwise goes back to NONE.
                                if (item.downloaded) {
                                    if (!(cachingEnabled && activity.cacheFileExists(item.fileName))) {
                                        activity.audioCacheService.setDownloaded(sourceUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // Queued rows start downloading when auto-download is on. A row
                                // still marked playing or streaming that is not the service's
                                // current item is set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) activity.audioCacheService.downloadFile(audioItem.source);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isMatch || !isCurrent)) {
                                    activity.audioCacheService.setStatus(sourceUrl, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and is left as it is otherwise.
                            if (isMatch && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(sourceUrl, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded mark is reconciled with the
                    // files on disk, by the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUrl = audioItem.source;
                            if (activity.audioCacheService.hasItem(sourceUrl)) {
                                CacheItem item = activity.audioCacheService.getItem(sourceUrl);
                                if (item.downloaded) {
                                    if (cachingEnabled && activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(sourceUrl, false);
                                }
                                else {
                                    if (item.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(sourceUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(sourceUrl, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            // The list is redrawn only if the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean isCellular()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellular = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellular;
    }

    private void startRefreshAnimation() {
        // Without the menu item the start is deferred through startProgressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            int duration;
            if (audioService.isPrepared()) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1)
                    setTotalTime(TimeFormat.format(duration));
                else
                    setTotalTime("0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);
            // The listener is replaced on each call. Only drags by the user seek, and only while
            // the service plays this list; the time label follows the drag in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updateButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void requestSave()
    {
        Intent intent;
        intent = new Intent("com.example.Songs.Audio525720.PlaylistManager.action.SAVE", null, this, Audio525720_PlaylistManager.class);
        intent.putExtra("com.example.Songs.PlaylistManager.extra.FILENAME", "Audio525720_playlist.json");
        Audio525720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist. It scrolls back
        // to the saved list position and runs a pending auto-play.
        RecyclerView recycler = this.recyclerView;
        if (recycler == null)
            return;
        boolean isMatch;
        AudioListAdapter adapter;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525720));
        }
        else {
            adapter = (AudioListAdapter)recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int position;
        if (preferences != null) {
            position = preferences.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // paused on a different playlist; it does not start over this list's own paused
                // track.
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlay = false;
            }
            else if (autoPlay) {
                isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) playTrack(0);
                autoPlay = false;
            }
        }
    }

    private void playTrack(int position) {
        // Moves the cursor, then plays only if the adapter has an item at that position and a
        // service is known. titleView is cleared so that setTrackTitle looks it up again. If the
        // binding was lost, the play intent is also used to bind and the controls wait for the
        // connection.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setStopAfterTrack(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.example.Songs.extra.TRACK_INDEX", position);
            startService(service);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    private void savePosition() {
        // A list showing no fully visible row stores 0. The player state and current track are
        // stored only when a playlist exists.
        LinearLayoutManager manager = layoutManager;
        if (manager == null) return;
        int scrollIndex = manager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences preferences;
        if (scrollIndex == RecyclerView.NO_POSITION)
            scrollIndex = 0;
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", scrollIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named preferences file; the list position uses
        // the activity's own getPreferences file instead.
        return getSharedPreferences("com.example.Songs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()   {
        // The stored name wins and defaults to OFF when none is stored; the playlist, then the
        // service, are consulted only if no preferences are returned. valueOf throws for a stored
        // name that is not a RepeatMode constant.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()   {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String message)
    {
        statusText = message;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(message);
    }

    private void stopBlinking() {
        // Also makes the time visible again, since the blinker may have stopped on a hidden tick.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private String getTypeLabel(int type)
    {
        String label;
        switch (type) {
            case 1: {
                label = getString(R.string.ringtone);
                break;
            }
            case 2: {
                label = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * index is the playlist index and type is a sound type (1, 2 or 4), not a menu group.
     */
    private void setSystemSound(int index, int type)  {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted. Otherwise
        // nothing is started.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // An index outside the playlist is reported like a missing item.
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            } else {
                item = null;
            }
            if (item != null)
            {
                Intent intent;
                // Live streams cannot be set as a sound, and a device that isCellular says is not
                // cellular cannot set a ringtone.
                if (item.trackType.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isCellular())
                {
                    if (type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // The item, the playlist's asset folder and the sound type go to the setting
                // service; its RINGTONE_SET or ERROR broadcast arrives through
                // SetRingtoneReceiver.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.example.Songs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.Songs.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
}
