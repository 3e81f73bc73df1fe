/*
 * Tests AudioCacheService end to end with files served from a temporary folder by a MediaServer on
 * a free port. Each test sends intents straight to onStartCommand or calls the service's methods,
 * then waits through await for the local broadcasts it expects. awaitTrue runs the main looper and
 * forwards intents the service starts. setUp builds a fresh service and receiver each time, and
 * tearDown undoes both and clears the static cache registrations, so no test sees another's state.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ObroVex.Songs.stubs.MediaServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives AudioCacheService by its intents and bound calls; remote files come from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  /**
   * Prefixes that the service's action, broadcast and extra names are built from; await and the
   * intents append names such as DOWNLOAD or FROM_URI.
   */
  private static final String ACTION = "com.example.Songs.AudioCache.action.";
  private static final String BROADCAST = "com.example.Songs.AudioCache.broadcast.";
  private static final String EXTRA = "com.example.Songs.extra.";
  /**
   * Two index file names: the shared cache index and one screen's own.
   */
  private static final String SHARED = "audio_cache.dat";
  private static final String SCREEN = "Audio525709_cache.dat";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Every matching broadcast in arrival order; await scans it from the start, so an older match
   * wins over a newer one.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Service instances by class name, used by awaitTrue to deliver started intents.
   */
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Seeded with 1, so the served file has the same 200,000 bytes each run and the download can be
   * compared byte for byte.
   */
  private final byte[] tone = new byte[200000];
  private MediaServer server;
  private AudioCacheService cache;
  private int startId;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  @Before
  public void setUp() throws Exception {
    // The service is created after this, so it sees mounted external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    new Random(1).nextBytes(tone);
    Files.write(folder.newFile("tone.wav").toPath(), tone);
    // An HTML file, which the refused-type test asks the service to download.
    Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
    // Port 0 lets the server choose a free port, which url reads back with getPort.
    server = new MediaServer(folder.getRoot(), 0);
    IntentFilter filter = new IntentFilter();
    // The six broadcast kinds the tests wait for, all under the BROADCAST prefix.
    for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
      filter.addAction(BROADCAST + name);
    }
    // An intent's categories must all appear in the filter, so DEFAULT is added for broadcasts
    // that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // create() runs onCreate; the service is not started by the system, so intents go to
    // onStartCommand directly.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    // LocalBroadcastManager outlives the test: its receivers must not see the next one.
    cache.onDestroy();
    // The receiver must be unregistered, since LocalBroadcastManager keeps it past this test.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    server.stop();
    // Null under both names leaves neither index registered for the next test.
    AudioCacheService.registerCache(SHARED, null);
    AudioCacheService.registerCache(SCREEN, null);
  }

  @Test
  public void downloadLandsInTheCacheStartsAutoplayAndDeleteRemovesIt() throws Exception {
    String uri = url("tone.wav");
    // Sent by the service when autoplay is requested; the check below finds it among the app's
    // recorded broadcasts.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("com.example.Songs.audio.action.PLAY"), 0);
    cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
        .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, ++startId);
    // Waits for this URI's DOWNLOADED broadcast, whose TO_PATH extra names the cached file.
    File file = new File(await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));

    // The cached file holds exactly the bytes served.
    assertArrayEquals(tone, Files.readAllBytes(file.toPath()));
    assertEquals(file.getPath(), cache.getPath(uri));
    assertTrue(cache.getItem(uri).downloaded);
    assertEquals("com.example.Songs.audio.action.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

    // The first index file named takes over what is cached so far.
    cache.changeFile(SHARED);
    // An ERROR with an empty FILE extra marks that no index file existed to load.
    await("ERROR", "FILE", "");
    assertTrue(cache.getItem(uri).downloaded);

    // The service may go before the delete ends.
    AudioCacheMap map = cache.cache;
    cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, ++startId);
    cache.onDestroy();
    assertEquals(file.getPath(), await("DELETED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(map.getItem(uri).downloaded);
    // A new service is built so that tearDown's onDestroy has a live one to act on.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @Test
  public void refusedTypeOrMissingFileGivesError() throws Exception {
    // An HTML page is refused by type and a missing file gets no data; both must end the same way.
    for (String name : new String[] {"page.html", "missing.wav"}) {
      String uri = url(name);
      download(uri);
      // The FILE extra ends with ": " and the URI that failed.
      assertTrue(await("ERROR", null, null).getStringExtra(EXTRA + "FILE").endsWith(": " + uri));
      assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
      // A failed download leaves nothing at the path the cache would use.
      assertFalse(new File(cache.getPath(uri)).exists());
      // Cleared so that the next round's await finds its own ERROR rather than this one.
      broadcasts.clear();
    }
    assertEquals(0, new File(AudioCacheMap.EMPTY.getFolder()).list().length); // no part left behind
  }

  @Test
  public void cancelStopsTheDownload() throws Exception {
    // A path under stream/, whose download the test finds still under way at DOWNLOADING.
    String uri = url("stream/tone.wav");
    download(uri);
    // Waiting for DOWNLOADING makes the cancel hit a running download.
    await("STATUS_CHANGE", "STATUS", "DOWNLOADING");
    cache.cancelDownload(uri);
    await("STATUS_CHANGE", "STATUS", "CANCELLED");
    assertFalse(new File(cache.getPath(uri)).exists());
    // The partial file the download wrote to is removed as well as the target.
    assertFalse(new File(cache.getPath(uri) + ".part").exists());
  }

  @Test
  public void savedIndexLoadsBack() throws Exception {
    cache.changeFile(SHARED);
    await("ERROR", "FILE", ""); // no index yet
    String uri = url("tone.wav");
    download(uri);
    await("SAVED", "FILENAME", SHARED); // saved when the last download ends
    String path = cache.getPath(uri);
    // Destroying the service and unregistering the index force the new service to read the index
    // back from disk.
    cache.onDestroy();
    AudioCacheService.registerCache(SHARED, null);

    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    cache.changeFile(SHARED);
    // LOADED with this name shows the index came from the file.
    await("LOADED", "FILENAME", SHARED);
    assertTrue(cache.getItem(uri).downloaded);
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
    assertEquals(path, cache.getPath(uri));
  }

  @Test
  public void downloadForAScreenFileIsMarkedThereAndThatFileMergesIntoTheSharedOne() throws Exception {
    // The screen's index is named first, so the download below is recorded against it.
    cache.changeFile(SCREEN);
    await("ERROR", "FILE", "");
    String uri = url("tone.wav");
    download(uri);
    cache.changeFile(SHARED); // before the download ends, so AudioCacheUpdater marks it in the screen's file
    String path = await("DOWNLOADED", "FROM_URI", uri).getStringExtra(EXTRA + "TO_PATH");
    // The download is saved into the screen's index, not the shared one, which then lacks the URI.
    await("SAVED", "FILENAME", SCREEN);
    assertFalse(cache.hasItem(uri));

    // Merging moves the screen's entries into the shared index and drops the screen's
    // registration.
    cache.mergeAndDeleteCache(SCREEN);
    await("LOADED", "FILENAME", SCREEN);
    assertTrue(cache.getItem(uri).downloaded);
    assertEquals(path, cache.getPath(uri));
    assertTrue(AudioCacheService.getCache(SHARED).hasItem(uri));
    assertNull(AudioCacheService.getCache(SCREEN));
    // The screen's file is deleted in the background, so this waits for it rather than checking
    // once.
    awaitTrue(() -> !app.getFileStreamPath(SCREEN).exists());
  }

  private String url(String path) {
    // Uses the port the server chose in setUp.
    return "http://127.0.0.1:" + server.getPort() + "/" + path;
  }

  private void download(String uri) {
    cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, ++startId);
  }

  /** The first AudioCache broadcast of that name (and extra value, when given) that arrives. */
  private Intent await(String name, String extra, String value) throws Exception {
    // A one-element array, because the lambda cannot assign a local variable.
    Intent[] found = new Intent[1];
    awaitTrue(() -> {
      for (Intent intent : broadcasts) {
        if (intent.getAction().equals(BROADCAST + name)
            && (extra == null || value.equals(intent.getStringExtra(EXTRA + extra)))) {
          found[0] = intent;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  /** Plays Android's part: hands started services their intents and runs the main looper. */
  private void awaitTrue(Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // Refreshed each call, since tests replace cache; intents for AudioCacheService then reach the
    // test's instance, not a new one.
    services.put(AudioCacheService.class.getName(), cache);
    while (!done.call()) {
      // Checked before each round, so a condition that never holds fails after 10 s with "timed
      // out".
      assertTrue("timed out", System.currentTimeMillis() < end);
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
          // Any other service named by a started intent is built and created on first sight and
          // reused afterwards.
          services.put(name, (Service) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
        }
        services.get(name).onStartCommand(intent, 0, ++startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
      // The pause lets the download threads and server make progress between rounds.
      Thread.sleep(5);
    }
  }
}
