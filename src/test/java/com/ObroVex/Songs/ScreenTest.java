/*
 * Drives one music screen end to end under Robolectric: each subclass supplies the activity class,
 * its title and description arrays, a way to read its playlist manager's status, and that
 * manager's current playlist, and every test here then runs against it. setUp builds an AppHost
 * and launches the screen from a launcher intent, waiting until the list shows seven rows.
 * tearDown pauses, stops and destroys the activity through the shared controller before shutting
 * the host down. Each helper ends in host.runUntil so the host gets its turn before anything is
 * asserted. Tests that relaunch reassign controller and screen, so tearDown acts on the latest
 * instance.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A screen started from its launcher intent and used as a user would. Each screen's test names the
 * screen, its playlist arrays and how its playlist manager reports its status. The first five tracks
 * of each playlist are an asset, an asset, a remote file, a live stream and a remote playlist with
 * Tone D, Tone E and a live stream.
 */
public abstract class ScreenTest<A extends AndromoActivity> {

  /**
   * Created fresh for each test in setUp; it supplies the application, the audio service, the
   * server control and the runUntil loop that every helper waits on.
   */
  private AppHost host;
  /**
   * Replaced whenever a test relaunches, so tearDown always finishes the most recent activity
   * instance.
   */
  private ActivityController<A> controller;
  private A screen;

  abstract Class<A> screenClass();

  abstract int titlesArray();

  abstract int descriptionsArray();

  /**
   * Called again and again inside runUntil conditions, so it has to report the manager's status at
   * the moment of each call.
   */
  abstract PlaylistStatus playlistStatus(Context context);

  /**
   * Compared by identity with host.audio's playlist in one test, so it has to return the manager's
   * own object.
   */
  abstract Playlist managerPlaylist();

  /**
   * Reads the subclass's titles array from the current screen's resources on every call; index is
   * the playlist position, so title(1) is the second row's title.
   */
  private String title(int index) {
    return screen.getResources().getStringArray(titlesArray())[index];
  }

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    screen = launch();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    host.shutDown();
  }

  private A launch() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(host.app, screenClass().getName());
    controller = Robolectric.buildActivity(screenClass(), launcher).setup();
    A launched = controller.get();
    // Waits until the adapter exists and holds seven items: the four plain tracks plus Tone D,
    // Tone E and the live stream that the remote playlist expands to.
    host.runUntil(() -> list(launched).getAdapter() != null && list(launched).getAdapter().getItemCount() == 7);
    return launched;
  }

  private static RecyclerView list(Activity screen) {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  /**
   * A RecyclerView binds no holders until it has been laid out, so the list is measured and laid
   * out first; at 480 by 4000 pixels all seven rows get bound and the holder lookup finds any
   * index.
   */
  private View row(int index) {
    RecyclerView list = list(screen);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    // A condition that holds at once gives the host its pass before the caller asserts; menu and
    // contextMenu end the same way.
    host.runUntil(() -> true);
  }

  private void menu(int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    host.runUntil(() -> true);
  }

  /** Opens the row's context menu and picks the item of that group. */
  private void contextMenu(int index, int group) throws Exception {
    // Builds the menu that the row would show on a long press and selects the first item in the
    // group, so the test does not depend on where items sit in the menu.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); ++i) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        host.runUntil(() -> true);
        return;
      }
    }
    // Fails the test instead of quietly doing nothing when no item carries that group.
    throw new AssertionError("no context menu item in group " + group);
  }

  private void playRow(int index) throws Exception {
    row(index).performClick();
    // Waits for both playing and the matching current index, so a later assertion never sees the
    // previous track still current.
    host.runUntil(() -> host.audio.isPlaying() && host.audio.getPlaylist().getCurrentIndex() == index);
  }

  @Test
  public void listShowsThePlaylist() throws Exception {
    assertEquals(title(0), ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
    assertEquals("Tone E", ((TextView) row(5).findViewById(R.id.row_title)).getText().toString());
  }

  @Test
  public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
    // Row 1 is the second asset: the screen shows its title and a total of 1:00, the pause button
    // replaces play, and the row is marked activated.
    playRow(1);
    host.runUntil(() -> text(R.id.track_title).equals(title(1)));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertTrue(row(1).isActivated());
    // Unwraps the foreground notification's PendingIntent to the intent it will fire; that intent
    // must reopen this same screen with fromNotification set.
    Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    assertEquals(screenClass().getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void controlsReachTheService() throws Exception {
    playRow(0);
    click(R.id.pause);
    assertTrue(host.audio.isPaused());
    click(R.id.play);
    assertTrue(host.audio.isPlaying());
    // Next and prev are checked through the current item's title, and the test waits because the
    // track change is not finished when the click returns.
    click(R.id.next);
    host.runUntil(() -> title(1).equals(host.audio.getCurrentItem().title));
    click(R.id.prev);
    host.runUntil(() -> title(0).equals(host.audio.getCurrentItem().title));
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the seek listener directly with fromUser true and 30000 ms; the service position
    // reaches 30000, and the current-time label formats it as 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    host.runUntil(() -> host.audio.getCurrentPosition() >= 30000);
    assertEquals("0:30", text(R.id.time_current));
    // Stop is an options menu item, not a button; once it is stopped the play button shows again.
    menu(R.id.stop);
    assertTrue(host.audio.isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatAreAppliedAndKept() throws Exception {
    playRow(0);
    android.content.SharedPreferences prefs =
        screen.getSharedPreferences("com.example.Songs.AudioActivity", Context.MODE_PRIVATE);
    // Modes are stored as enum names: the shuffle indicator sets SHUFFLE and the menu item puts
    // back SEQUENTIAL, while the repeat indicator sets ONE_TRACK and the menu item ALL_TRACKS;
    // each change also reaches the service.
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
    menu(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

    // The next start reads them back.
    controller.pause().stop().destroy();
    screen = launch();
    // The enabled seek bar is the point the wait uses before it reads the repeat mode from the
    // service's playlist.
    host.runUntil(() -> screen.findViewById(R.id.seekbar).isEnabled());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
  }

  String trackInfo(int index) throws Exception {
    // Default sections are the title, the stream section and the description, so an asset with no
    // stream data gives title||description.
    return trackInfo(index, R.id.title_text, R.id.shoutcast_text, R.id.description_text);
  }

  /** Opens the row's track info: the texts of those sections, joined by "|". */
  String trackInfo(int index, int... sections) throws Exception {
    // After the reset, getLatestDialog can only return the dialog that this call opens.
    ShadowDialog.reset();
    // Group 6 is the track info item.
    contextMenu(index, 6);
    // The dialog, its inflated title view and its showing state are all needed before the section
    // texts can be read.
    host.runUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
        && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    String shown = "";
    for (int i = 0; i < sections.length; ++i) {
      // Sections are joined without trimming, so an empty section leaves two bars next to each
      // other.
      shown += (i > 0 ? "|" : "") + ((TextView) dialog.findViewById(sections[i])).getText();
    }
    dialog.dismiss();
    // Android prepares a managed dialog on every show, Robolectric only when it creates one.
    screen.removeDialog(2);
    return shown;
  }

  /** Row 2 is a remote file; its tags are the host's part, registered here. */
  void remoteFileInfo() throws Exception {
    // The tag is registered for this exact URL only; the first section then holds the row title, a
    // blank line and the tag text, and nothing after the first bar is checked.
    ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/tone_c.wav",
        MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone C, remote");
    String remote = trackInfo(2);
    assertTrue(remote, remote.startsWith(title(2) + "\n\nTone C, remote|"));
  }

  @Test
  public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
    // An asset has an empty middle section; the description comes from the subclass's descriptions
    // array at the same index.
    assertEquals(title(0) + "||" + screen.getResources().getStringArray(descriptionsArray())[0], trackInfo(0));

    remoteFileInfo();

    // Row 3 is the live stream: its middle section starts with the online status and includes a
    // maximum listener count of 16.
    String stream = trackInfo(3);
    assertTrue(stream, stream.startsWith(title(3) + "|" + screen.getString(R.string.metadata_status_online)));
    assertTrue(stream, stream.contains(screen.getString(R.string.metadata_max_listeners, 16)));
  }

  @Test
  public void setAsRingtoneNotificationOrAlarmGoesThroughThePermissions() throws Exception {
    // Mounted external storage and a media provider under the media store authority let the
    // service write and index its copy.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
    // Write-settings is denied first, so choosing the ringtone item has to send the user to the
    // system settings screen.
    AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ERRORED);

    // Group 1 opens a confirmation dialog; its positive button starts the permission path.
    contextMenu(0, 1);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    host.runUntil(() -> true);
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // With the app op allowed and RESULT_OK returned, the screen goes on to request storage
    // permission with request code 1.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    // Once the permission is granted and its result replayed, the ringtone is set; the wait ends
    // when the default ringtone URI appears.
    shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

    // Both permissions are now held, so groups 2 and 3 set notification and alarm with no dialog
    // to confirm.
    contextMenu(1, 2);
    host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    contextMenu(0, 3);
    host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

    // A live stream cannot be set: group 3 on row 3 only shows a toast that names the alarm sound.
    contextMenu(3, 3);
    assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareFromTheContextMenuAndTheOptionsMenu() throws Exception {
    // Group 4 shares a row without playing it; the text is "Listening to" plus the title.
    contextMenu(1, 4);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to " + title(1), share.getStringExtra(Intent.EXTRA_TEXT));

    // Sharing from the options menu uses the track that is playing, and for the live stream the
    // URL follows the title.
    playRow(3);
    menu(R.id.share);
    share = shadowOf(screen).getNextStartedActivity();
    assertEquals("Listening to " + title(3) + " http://localhost:8765/stream/live.wav",
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshExpandsThePlaylistAndTheNextStartLoadsTheSavedOne() throws Exception {
    // Refresh fetches the remote playlist again and saves it; the count stays seven because the
    // expanded entries were already in the list.
    menu(R.id.refresh);
    host.runUntil(() -> playlistStatus(screen) == PlaylistStatus.SAVED);
    assertEquals(7, list(screen).getAdapter().getItemCount());

    // Without the server nothing could be expanded: the list now comes from the saved file.
    host.stopServer();
    controller.pause().stop().destroy();
    screen = launch();
    assertEquals("Tone D", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
  }

  @Test
  public void refreshEndingWhileTheScreenIsAwayReachesTheService() throws Exception {
    playRow(1);
    // Held so that the wait can tell by identity when refresh installs a new playlist object.
    Playlist before = managerPlaylist();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The screen is stopped while refresh runs, so its result arrives with no visible screen.
    controller.pause().stop();
    host.runUntil(() -> managerPlaylist() != before && managerPlaylist().size() == 7);
    host.runUntil(() -> true);
    // The service has to be handed the very same playlist object, and the current index stays at 1
    // across the swap.
    assertSame(managerPlaylist(), host.audio.getPlaylist());
    assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
    // Brought back to resumed so that tearDown's pause, stop and destroy follow a valid lifecycle.
    controller.restart().resume();
    host.runUntil(() -> true);
  }

  @Test
  public void screenSurvivesARotationWithItsTrackInfoOpen() throws Exception {
    // Rotated while the asset's info is still being fetched: Android creates and prepares the saved
    // dialog again before the playlist is loaded again, which Robolectric leaves to the test.
    ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
    contextMenu(0, 6);
    ShadowPausedAsyncTask.overrideExecutor(null);
    Bundle state = new Bundle();
    // The state saved before destroy carries the open dialog over to the new instance.
    controller.pause().stop().saveInstanceState(state).destroy();
    // Built step by step instead of with recreate, so that showDialog(3) can run between start and
    // postCreate.
    controller = Robolectric.buildActivity(screenClass(), screen.getIntent()).create(state).start();
    screen = controller.get();
    screen.showDialog(3);
    controller.postCreate(state).resume();
    host.runUntil(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 7);

    // Second half: the info is fully shown first, then the landscape qualifier and recreate bring
    // the configuration change.
    contextMenu(0, 6);
    host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    RuntimeEnvironment.setQualifiers("+land");
    controller.recreate();
    screen = controller.get();
    host.runUntil(() -> list(screen).getAdapter() != null);
    // The dialog restored in the new instance must still be showing with row 0's title, and the
    // screen must not be finishing.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(title(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertNotNull(list(screen).getAdapter());
    assertFalse(screen.isFinishing());
  }
}
