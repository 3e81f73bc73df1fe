package com.ObroVex.Songs;

import android.content.Context;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio525717Test extends ScreenTest<Audio525717> {

  @Override
  Class<Audio525717> screenClass() {
    return Audio525717.class;
  }

  @Override
  int titlesArray() {
    return R.array.Audio525717_track_titles;
  }

  @Override
  int descriptionsArray() {
    return R.array.Audio525717_track_descriptions;
  }

  @Override
  PlaylistStatus playlistStatus(Context context) {
    return Audio525717_PlaylistManager.getStoredStatus((android.content.ContextWrapper) context);
  }
}
