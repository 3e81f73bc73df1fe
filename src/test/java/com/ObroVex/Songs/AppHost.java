/*
 * Test harness that owns the Robolectric application, an AudioService registered as the binder for
 * binds to AudioService, and a MediaServer on port 8765. runUntil plays the system's part: it
 * delivers each queued startService intent to a lazily built service and idles the main looper
 * until a condition holds. shutDown must follow each use, so that services are destroyed and the
 * port is released for the next test.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ObroVex.Songs.stubs.MediaServer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the screens under test: the services they start and bind run for real,
 * and the stand-in server serves what the placeholder playlists name on localhost:8765.
 */
class AppHost {

  final Application app = RuntimeEnvironment.getApplication();
  final AudioService audio;
  /**
   * One controller per service class name, built on first need and reused, so every intent for a
   * class reaches the same instance.
   */
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final MediaServer server;
  private int startId;

  AppHost() throws IOException {
    // Every media source reports a 60000 ms duration to the shadow MediaPlayer.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    server = new MediaServer(new File("stubs/server/www"), 8765);
    // Built before the bind registration below, which needs its binder.
    audio = (AudioService) service(AudioService.class.getName());
    // The screens bind only AudioService.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(null));
  }

  private Service service(String name) {
    if (!services.containsKey(name)) {
      try {
        // create() runs the service's onCreate before it is stored.
        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
    return services.get(name).get();
  }

  /** Hands the started services their intents and runs the main looper until done, for up to 10 s. */
  void runUntil(Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    do {
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // Start ids count up across all services, one per delivered intent.
        service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
      }
      // Runs whatever the services and tasks have posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.call()) {
        return;
      }
      // The pause gives background threads, such as the server and AsyncTasks, time to post their
      // results.
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    // One last check after the deadline; a false result fails with "timed out".
    assertTrue("timed out", done.call());
  }

  void stopServer() {
    server.stop();
  }

  /**
   * Unlike stopServer, this also destroys every service built, which runs their onDestroy.
   */
  void shutDown() {
    for (ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
    server.stop();
  }
}
