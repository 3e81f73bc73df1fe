/*
 * Runs the shared ScreenTest checks against Audio525709, supplying its title and description
 * arrays and reading status and the current playlist from Audio525709_PlaylistManager.
 */
package com.ObroVex.Songs;

import android.content.Context;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio525709Test extends ScreenTest<Audio525709> {

  @Override
  Class<Audio525709> screenClass() {
    return Audio525709.class;
  }

  @Override
  int titlesArray() {
    return R.array.Audio525709_track_titles;
  }

  @Override
  int descriptionsArray() {
    return R.array.Audio525709_track_descriptions;
  }

  @Override
  PlaylistStatus playlistStatus(Context context) {
    // The manager takes a ContextWrapper, so the test's Context is cast to one.
    return Audio525709_PlaylistManager.getStatus((android.content.ContextWrapper) context);
  }

  @Override
  Playlist managerPlaylist() {
    return Audio525709_PlaylistManager.getCurrentPlaylist();
  }
}
