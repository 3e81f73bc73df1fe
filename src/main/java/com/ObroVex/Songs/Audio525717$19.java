package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525717$19
  implements Runnable
{
  final Audio525717 this$0;

  Audio525717$19(Audio525717 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
