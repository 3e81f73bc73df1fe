/*
 * Runs the shared ScreenTest checks against Audio525720, supplying its title and description
 * arrays and reading status and the current playlist from Audio525720_PlaylistManager.
 */
package com.ObroVex.Songs;

import android.content.Context;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio525720Test extends ScreenTest<Audio525720> {

  @Override
  Class<Audio525720> screenClass() {
    return Audio525720.class;
  }

  @Override
  int titlesArray() {
    return R.array.Audio525720_track_titles;
  }

  @Override
  int descriptionsArray() {
    return R.array.Audio525720_track_descriptions;
  }

  @Override
  PlaylistStatus playlistStatus(Context context) {
    // The manager takes a ContextWrapper, so the test's Context is cast to one.
    return Audio525720_PlaylistManager.readStatus((android.content.ContextWrapper) context);
  }

  @Override
  Playlist managerPlaylist() {
    return Audio525720_PlaylistManager.getCurrentPlaylist();
  }
}
