/*
 * Runs the shared ScreenTest checks against Audio525717, reading the stored status and loaded
 * playlist from its manager, and replaces the remote file check with one that expects tag fields.
 */
package com.ObroVex.Songs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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

  @Override
  Playlist managerPlaylist() {
    return Audio525717_PlaylistManager.getLoadedPlaylist();
  }

  /** This screen shows a file's title, artist, album and year from its tags, and no stream text. */
  @Override
  void remoteFileInfo() throws Exception {
    String remote = "http://localhost:8765/files/tone_c.wav";
    // Tags are keyed by the exact URL string, so only a retriever set to this source sees them.
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "T");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "B");
    ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    // Expects the four tag views to show the registered values for track 2 and the shoutcast view,
    // the last field, to be empty.
    assertEquals("T|A|B|1999|", trackInfo(2, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
        R.id.shoutcast_text));
  }
}
