package com.ObroVex.Songs;

final class Audio525717$16
  implements TrackSearch.ResultListener
{
  final Audio525717 this$0;
  final AudioItem val$item;

  Audio525717$16(Audio525717 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(SearchResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onError(String page, int code)
  {
    // Only codes -3 and -1 record the page; every other code is ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadPage = page;
  }
}
