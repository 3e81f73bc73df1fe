/*
 * Runs each track info task the way the screen does and collects what it delivers to its listener.
 * The executor override in setUp runs a task's background part inside execute. lookUp then idles
 * the main looper so the result reaches the listener, asserts that exactly one result arrived, and
 * removes it. The stream test starts a local media server that tearDown stops. The file tests
 * supply tags through Robolectric's metadata retriever shadow.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.ObroVex.Songs.stubs.MediaServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track info lookups as the screen runs them: a stream's status page, an asset and a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

  /**
   * The listener appends here; lookUp removes each result, so every lookup starts from an empty
   * list.
   */
  private final List<SearchResult> results = new ArrayList<>();
  private final TrackInfoTask.Listener listener = results::add;
  private MediaServer server;

  @Before
  public void runLookupsInPlace() {
    // execute() runs the lookup at once; its result then waits on the main looper, as on a device.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  private <P> SearchResult lookUp(TrackInfoTask<P> task, P param) {
    task.execute(param);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, results.size());
    return results.remove(0);
  }

  private static HttpURLConnection listen(String stream) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(stream).openConnection();
    // Reading one byte makes the connection a live listener before the status page is queried.
    assertTrue(connection.getInputStream().read() >= 0);
    return connection;
  }

  @Test
  public void statusPageGivesEachFigure() throws Exception {
    server = new MediaServer(new File("stubs/server/www"), 0);
    String stream = "http://127.0.0.1:" + server.getPort() + "/stream/live.wav";
    HttpURLConnection first = listen(stream);
    HttpURLConnection second = listen(stream);
    first.disconnect();
    // The server sees the first listener gone at its next write.
    SearchResult result;
    // Polls for up to 5000 ms until the current count falls to 1; if it never does, the assertions
    // below fail on the last result fetched.
    long deadline = System.currentTimeMillis() + 5000;
    do {
      result = lookUp(new StreamInfoTask(listener), stream);
    } while (result.currentListeners != 1 && System.currentTimeMillis() < deadline);
    second.disconnect();

    assertEquals("live.wav", result.getSongTitle());
    assertEquals(1, result.streamStatus);
    // Two listeners were connected at once and then one left, which gives current 1 and peak 2.
    assertEquals(1, result.currentListeners);
    assertEquals(2, result.peakListeners);
    assertEquals(1, result.uniqueListeners);
    assertEquals(16, result.maxListeners);
    assertEquals(64, result.bitrate);
  }

  @Test
  public void unreachableStatusPageGivesTheEmptyResult() throws Exception {
    // The port is bound and closed at once, so nothing is listening there and the lookup fails to
    // connect.
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    String stream = "http://127.0.0.1:" + socket.getLocalPort() + "/stream/live.wav";
    // assertSame, because a failed lookup gives the shared empty result object.
    assertSame(SearchResult.empty(), lookUp(new StreamInfoTask(listener), stream));
  }

  @Test
  public void filesGiveTheirTagsAndAnUntaggedFileTheEmptyResult() throws Exception {
    AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio525709/tone_a.wav");
    // Tags are keyed by the asset's descriptor, offset and length, so they must match the source
    // the task hands to the retriever or none are found.
    DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
    SearchResult local = lookUp(new LocalFileInfoTask(listener), asset);
    // Artist and title are joined as "artist - title", a bitrate of 64000 is reported as 64, and a
    // local file has stream status 0.
    assertEquals("Generator - Tone A", local.getSongTitle());
    assertEquals(64, local.bitrate);
    assertEquals(0, local.streamStatus);

    String remote = "http://localhost:8765/files/tone_c.wav";
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone C");
    assertEquals("Tone C", lookUp(new RemoteInfoTask(listener), remote).getSongTitle());

    // No tags are registered for tone_b.wav, so the task returns the shared empty result.
    AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio525709/tone_b.wav");
    assertSame(SearchResult.empty(), lookUp(new LocalFileInfoTask(listener), untagged));
  }
}
