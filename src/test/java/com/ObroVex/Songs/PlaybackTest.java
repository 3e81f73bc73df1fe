/*
 * Tests playlist saving, loading and expanding through Audio525709_PlaylistManager, and playback
 * through AudioService and SoundboardService, under Robolectric. Manager actions run by calling
 * onHandleIntent directly, after which the main looper is idled so the local broadcasts reach the
 * receiver. Tests then read the manager's broadcast actions and STATUS extras, or the
 * STATE_CHANGED states. Playback uses the shadow MediaPlayer with a 1000 ms track length, so
 * idling the looper for 1000 ms plays a track to its end.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ObroVex.Songs.stubs.MediaServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  /**
   * Prefix of the manager's actions and broadcasts, followed by "action." or "broadcast." and a
   * name.
   */
  private static final String MANAGER = "com.example.Songs.Audio525709.PlaylistManager.";
  private static final String EXTRA = "com.example.Songs.PlaylistManager.extra.";
  /**
   * The file in app storage that SAVE writes and LOAD reads.
   */
  private static final String FILE = "Audio525709_playlist.json";

  private Context context;
  /**
   * Every manager and state broadcast in arrival order; lastAction and states read it.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final List<ServiceController<?>> services = new ArrayList<>();

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Every track lasts 1000 ms, which the duration and completion tests rely on.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(MANAGER + "broadcast." + action);
    }
    // Playback state broadcasts, read by states().
    filter.addAction("com.example.Songs.broadcast.STATE_CHANGED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void destroyServices() {
    // Destroys every service built by create, running their onDestroy.
    for (ServiceController<?> service : services) {
      service.destroy();
    }
  }

  private <T extends AudioService> ServiceController<T> create(Class<T> serviceClass) {
    // Each service gets the same playlist built from the resource arrays before any command is
    // sent.
    ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
    services.add(controller);
    controller.get().setPlaylist(playlistFromResources());
    return controller;
  }

  private Playlist playlistFromResources() {
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(context);
    // The playlistId the manager and tests share, which also names the expected folder.
    b.playlistId = "Audio525709/playlist_966660_739462_525709";
    b = b.fromResources(context, R.array.Audio525709_track_files, R.array.Audio525709_track_titles,
        R.array.Audio525709_track_descriptions, R.array.Audio525709_track_types);
    return b.build();
  }

  private void manager(String action, long maxAge) {
    Audio525709_PlaylistManager manager = Robolectric.buildService(Audio525709_PlaylistManager.class).create().get();
    // onHandleIntent runs on the test thread, so the action has finished when it returns.
    manager.onHandleIntent(new Intent(MANAGER + "action." + action)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    // LocalBroadcastManager delivers on the main looper, so idling is needed before broadcasts can
    // be checked.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void expand() {
    Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(context);
    b.playlistId = "Audio525709/playlist_966660_739462_525709";
    // The manager expands the current playlist, so a playlist holding only the id is set first.
    Audio525709_PlaylistManager.setCurrentPlaylist(b.build());
    Audio525709_PlaylistManager manager = Robolectric.buildService(Audio525709_PlaylistManager.class).create().get();
    // Names the four resource arrays to expand from and asks for a save afterwards.
    manager.onHandleIntent(new Intent(MANAGER + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio525709_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio525709_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio525709_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio525709_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastAction() {
    // Strips the MANAGER and "broadcast." prefix: MANAGER + "broadcast.PLAYLIST_SAVED" gives
    // "PLAYLIST_SAVED".
    return broadcasts.get(broadcasts.size() - 1).getAction().substring(MANAGER.length() + "broadcast.".length());
  }

  @Test
  public void managerLoadsWhatItSaved() {
    Playlist saved = playlistFromResources();
    // A non-default index, which the loaded playlist is compared against through matches.
    saved.setCurrentIndex(2);
    Audio525709_PlaylistManager.setCurrentPlaylist(saved);
    manager("SAVE", 0);
    assertEquals("PLAYLIST_SAVED", lastAction());
    // Cleared so that the playlist checked afterwards can only have come from the file.
    Audio525709_PlaylistManager.setCurrentPlaylist(null);

    // A maximum age of one day, 86,400,000 ms, which the fresh file is well within.
    manager("LOAD", 86400000L);
    assertEquals("PLAYLIST_LOADED", lastAction());
    Playlist loaded = Audio525709_PlaylistManager.getCurrentPlaylist();
    assertTrue(loaded.matches(saved));
    assertEquals("Audio525709", loaded.folder);
    // Item 4's type comes from the track types array.
    assertEquals(AudioItem.TrackType.PLAYLIST, loaded.getItem(4).trackType);
    assertEquals(PlaylistStatus.FRESH, Audio525709_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void managerReportsMissingAndStaleFilesAsNotLoaded() throws Exception {
    // No file has been saved yet, so LOAD reports NOT_FOUND.
    manager("LOAD", 86400000L);
    assertEquals("PLAYLIST_NOT_LOADED", lastAction());
    assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

    Audio525709_PlaylistManager.setCurrentPlaylist(playlistFromResources());
    manager("SAVE", 0);
    File file = context.getFileStreamPath(FILE);
    assertTrue(file.exists());
    // Once the file is older than the maximum age of 1 ms, it is stale.
    Thread.sleep(5);
    manager("LOAD", 1L);
    assertEquals("PLAYLIST_NOT_LOADED", lastAction());
    assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

    // A file that is not a saved playlist is an error, not a load that never ends.
    Files.write(file.toPath(), "no playlist".getBytes());
    // Garbage in the file gives ERROR_LOADING in the broadcast.
    manager("LOAD", 0);
    assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    // The same garbage under Audio525720's file, loaded through its own load intent, must leave
    // ERROR_LOADING as the status readStatus returns.
    Files.write(context.getFileStreamPath("Audio525720_playlist.json").toPath(), "no playlist".getBytes());
    Robolectric.buildService(Audio525720_PlaylistManager.class).create().get()
        .onHandleIntent(Audio525720_PlaylistManager.createLoadIntent(context, "Audio525720_playlist.json"));
    assertEquals(PlaylistStatus.ERROR_LOADING,
        Audio525720_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void managerExpandsThePlaylistEntriesAndSaves() throws IOException {
    // Without the server, the playlist entry cannot be fetched.
    expand();
    assertEquals("ERROR", lastAction());
    assertEquals("ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

    // The server runs only for this second expand; finally stops it even if expand throws.
    MediaServer server = new MediaServer(new File("stubs/server/www"), 8765);
    try {
      expand();
    } finally {
      server.stop();
    }
    // A successful expand ends with a save, so the last broadcast is PLAYLIST_SAVED.
    assertEquals("PLAYLIST_SAVED", lastAction());
    Playlist expanded = Audio525709_PlaylistManager.getCurrentPlaylist();
    // After expanding, the playlist holds 7 items, with item 4 now titled "Tone D" and item 5 a
    // remote file on the local server.
    assertEquals(7, expanded.size());
    assertEquals("Tone D", expanded.getItem(4).title);
    assertEquals("http://localhost:8765/files/tone_e.wav", expanded.getSource(5));
    assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(6).trackType);
    assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(5).trackType);
    assertTrue(context.getFileStreamPath(FILE).exists());
  }

  /**
   * The extra that names which track a playback command acts on.
   */
  private static final String TRACK_INDEX = "com.example.Songs.extra.TRACK_INDEX";

  private <T extends AudioService> T command(ServiceController<T> controller, String action, int index) {
    // Delivers the intent through onStartCommand with start id 1, then idles so the player
    // callbacks and broadcasts run.
    controller.withIntent(new Intent(action).putExtra(TRACK_INDEX, index)).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATE_CHANGED")) {
        // Only STATE_CHANGED intents count, in the order they were sent.
        states.add(intent.getStringExtra("com.example.Songs.extra.STATE"));
      }
    }
    return states;
  }

  @Test
  public void playPauseResumeAndStopChangeTheBroadcastState() {
    ServiceController<AudioService> controller = create(AudioService.class);
    AudioService service = controller.get();
    // Plays index 1, the track titled "Tone B".
    command(controller, service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    assertEquals("Tone B", service.getNowPlayingText());
    // 1000 is the length set in setUp.
    assertEquals(1000, service.getDuration());
    command(controller, service.getPauseAction(), 1);
    command(controller, service.getPlayAction(), 1);
    command(controller, service.getStopAction(), 1);
    // Preparing appears once, before the first start; pausing and playing again gives no second
    // Preparing.
    assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    // After stopping, the text falls back to the no_track string.
    assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
  }

  @Test
  public void completionAdvancesByRepeatMode() {
    ServiceController<AudioService> controller = create(AudioService.class);
    AudioService service = controller.get();
    Playlist playlist = service.getPlaylist();

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    command(controller, service.getPlayAction(), 1);
    // Idling 1000 ms plays the 1000 ms track to its end and triggers completion.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // ONE_TRACK replays index 1 and keeps playing.
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    command(controller, service.getPlayAction(), 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // From index 4, the last, ALL_TRACKS wraps to 0.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    command(controller, service.getPlayAction(), 4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    // With OFF, finishing the last track stops playback.
    assertTrue(service.isStopped());
  }

  @Test
  public void shuffleKeepsEveryTrackOnceFromTheCurrentOne() {
    Playlist playlist = playlistFromResources();
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.setCurrentIndex(2);
    // Shuffling keeps the current index 2 first, so it is counted as played before advancing.
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(2);
    for (int i = 1; i < playlist.size(); ++i) {
      // Advances size - 1 times; with no repeats the set ends with every index once.
      played.add(playlist.next(Playlist.AdvanceType.AUTOMATIC));
    }
    assertEquals(playlist.size(), played.size());
    // When every track has been played, next returns -1.
    assertEquals(-1, playlist.next(Playlist.AdvanceType.AUTOMATIC));
  }

  @Test
  public void soundboardRestartsAPlayingSoundAndPausesWhenOutputBecomesNoisy() {
    ServiceController<SoundboardService> controller = create(SoundboardService.class);
    SoundboardService service = controller.get();
    command(controller, service.getPlayAction(), 0);
    // Idling 400 ms advances the shadow player's position to 400.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertEquals(400, service.getCurrentPosition());

    // Playing the same sound again restarts it at 0 while it keeps playing.
    command(controller, service.getPlayAction(), 0);
    assertEquals(0, service.getCurrentPosition());
    assertTrue(service.isPlaying());

    // A system broadcast, not a local one; idling delivers it, and the service pauses.
    context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(service.isPaused());
  }
}
