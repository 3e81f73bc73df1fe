package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525709$19
  implements Runnable
{
  final Audio525709 this$0;

  Audio525709$19(Audio525709 audio)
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
