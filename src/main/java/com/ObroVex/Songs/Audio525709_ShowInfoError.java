/*
 * Runnable that closes an Audio525709 screen's waiting dialog and shows a long toast saying the
 * track information could not be fetched.
 */
package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525709_ShowInfoError
  implements Runnable
{
  final Audio525709 owner;

  Audio525709_ShowInfoError(Audio525709 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio525709.DIALOG_TRACK_INFO_WAITING);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
