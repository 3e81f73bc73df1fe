/*
 * Runnable that closes an Audio525717 screen's waiting dialog and shows a long toast saying the
 * track information could not be fetched.
 */
package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525717_ShowInfoError
  implements Runnable
{
  final Audio525717 owner;

  Audio525717_ShowInfoError(Audio525717 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio525717.DIALOG_GETTING_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
