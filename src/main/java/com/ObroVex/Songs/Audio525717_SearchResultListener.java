/*
 * Ties a track search for one item to an Audio525717 screen: a result goes straight to the owner's
 * showTrackInfo together with that item, and an error can only record the failing page in the
 * owner's lastBadPage field.
 */
package com.ObroVex.Songs;

final class Audio525717_SearchResultListener
  implements TrackSearch.ResultListener
{
  final Audio525717 owner;
  final AudioItem item;

  Audio525717_SearchResultListener(Audio525717 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onResult(SearchResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String page, int code)
  {
    // Only codes -3 and -1 record the page; every other code is ignored.
    if (code == -3 || code == -1)
    {
      this.owner.lastBadPage = page;
    }
  }
}
