/*
 * Runs the shared ScreenTest checks against Audio525718, supplying its title and description
 * arrays and reading status and the current playlist from Audio525718_PlaylistManager.
 */
package com.ObroVex.Songs;

import android.content.Context;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio525718Test extends ScreenTest<Audio525718> {

  @Override
  Class<Audio525718> screenClass() {
    return Audio525718.class;
  }

  @Override
  int titlesArray() {
    return R.array.Audio525718_track_titles;
  }

  @Override
  int descriptionsArray() {
    return R.array.Audio525718_track_descriptions;
  }

  @Override
  PlaylistStatus playlistStatus(Context context) {
    // The manager takes a ContextWrapper, so the test's Context is cast to one.
    return Audio525718_PlaylistManager.readStatus((android.content.ContextWrapper) context);
  }

  @Override
  Playlist managerPlaylist() {
    return Audio525718_PlaylistManager.getCurrentPlaylist();
  }
}
