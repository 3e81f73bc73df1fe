/*
 * Runs the ringtone service's intent handler directly and checks three results: the local
 * broadcast saying whether the ringtone was set, the system default for the type, and the row the
 * service put into the media store. The nested provider is registered under the media store
 * authority in setUp and keeps inserted values in a list whose positions give the URI ids. setUp
 * also registers a receiver for the service's two actions that appends every broadcast it gets.
 * setAs builds a fresh service, calls onHandleIntent on the test thread, idles the main looper so
 * the broadcast is delivered, and returns the latest one.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.ObroVex.Songs.stubs.MediaServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

  /**
   * Every action and extra key that the service reads or sends starts with this prefix, so the
   * filter and the extras must match it exactly.
   */
  private static final String PREFIX = "com.example.Songs.SetRingtoneService.";

  /** The media store's part, which Robolectric lacks: keeps each inserted row under its id. */
  public static class MediaProvider extends ContentProvider {
    /**
     * The position in this list is the id minus one; the provider never removes rows, so ids run
     * 1, 2, 3 in insert order.
     */
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Stored as a new ContentValues, so later changes to the caller's object leave the recorded
      // row as it was.
      rows.add(new ContentValues(values));
      // Appends the new row count to the given URI, so the first insert returns .../1 and the
      // second .../2.
      return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    ContentValues row(Uri uri) {
      // Reverses insert by parsing the last segment and subtracting one; an id that was never
      // issued throws.
      return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    /**
     * Every other operation does nothing: delete and update report zero rows, and query returns no
     * cursor.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  private Context context;
  private MediaProvider media;
  /**
   * Filled by the receiver in arrival order; setAs reads only the last entry.
   */
  private final List<Intent> broadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    // Intents that carry the default category match only if the filter lists it too.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  private Intent setAs(AudioItem item, int type) {
    SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
    service.onHandleIntent(new Intent(context, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "Audio525709")
        .putExtra(PREFIX + "RINGTONE_TYPE", type));
    // The local broadcast is delivered on the main looper; without idling, the list would still
    // end with the previous result.
    shadowOf(Looper.getMainLooper()).idle();
    return broadcasts.get(broadcasts.size() - 1);
  }

  private static AudioItem asset(String file) {
    return new AudioItem(file, "Tone A", "", AudioItem.TrackType.ASSET);
  }

  private byte[] toneA() throws IOException {
    try (InputStream in = context.getAssets().open("Audio525709/tone_a.wav")) {
      // Reads the asset in a single read sized by available(); the assert fails the test if that
      // read returns fewer bytes.
      byte[] bytes = new byte[in.available()];
      assertEquals(bytes.length, in.read(bytes));
      return bytes;
    }
  }

  /** Checks that the default for the type is a new media entry of that kind, a copy of tone A. */
  private void assertDefaultIsToneA(Intent broadcast, int type, String flag, String directory) throws IOException {
    assertEquals(PREFIX + "RINGTONE_SET", broadcast.getAction());
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
    // The URI in the broadcast has to be the one now set as the system default.
    assertEquals(uri, broadcast.getParcelableExtra(PREFIX + "RINGTONE_URI"));
    ContentValues row = media.row(uri);
    assertTrue(row.getAsBoolean(flag));
    File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
    // The copy lands in the public directory for its kind, and its bytes must equal tone A's.
    assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
    assertArrayEquals(toneA(), Files.readAllBytes(file.toPath()));
  }

  @Test
  public void eachTypeMakesItsOwnCopyTheDefault() throws IOException {
    assertDefaultIsToneA(setAs(asset("tone_a.wav"), RingtoneManager.TYPE_RINGTONE), RingtoneManager.TYPE_RINGTONE,
        MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
    assertDefaultIsToneA(setAs(asset("tone_a.wav"), RingtoneManager.TYPE_NOTIFICATION), RingtoneManager.TYPE_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    assertDefaultIsToneA(setAs(asset("tone_a.wav"), RingtoneManager.TYPE_ALARM), RingtoneManager.TYPE_ALARM,
        MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);
    // Three calls, one for each type, leave three rows, because each type gets its own copy.
    assertEquals(3, media.rows.size());
  }

  @Test
  public void remoteFileIsFetchedAndAMissingOneChangesNothing() throws IOException {
    // The stand-in server's live.wav has tone A's bytes.
    MediaServer server = new MediaServer(new File("stubs/server/www"), 0);
    String base = "http://localhost:" + server.getPort() + "/";
    try {
      assertDefaultIsToneA(setAs(new AudioItem(base + "live.wav", "Tone A", "", AudioItem.TrackType.REMOTE),
          RingtoneManager.TYPE_NOTIFICATION), RingtoneManager.TYPE_NOTIFICATION,
          MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
      Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

      // A missing remote file sends ERROR and leaves the earlier notification default unchanged.
      assertEquals(PREFIX + "ERROR", setAs(new AudioItem(base + "gone.wav", "Gone", "", AudioItem.TrackType.REMOTE),
          RingtoneManager.TYPE_NOTIFICATION).getAction());
      assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    } finally {
      server.stop();
    }
    // A missing asset fails as well and leaves no ringtone default; only the first copy was
    // inserted, so there is one row.
    assertEquals(PREFIX + "ERROR", setAs(asset("missing.wav"), RingtoneManager.TYPE_RINGTONE).getAction());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    assertEquals(1, media.rows.size());
  }
}
