/*
 * Ties a track search for one item to an Audio525709 screen: a result goes straight to the owner's
 * showTrackInfo together with that item, and an error can only record the failing page in the
 * owner's lastBadHtml field.
 */
package com.ObroVex.Songs;

final class Audio525709_SearchResultListener
  implements TrackSearch.ResultListener
{
  final Audio525709 owner;
  final AudioItem item;

  Audio525709_SearchResultListener(Audio525709 audio, AudioItem item)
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
      this.owner.lastBadHtml = page;
    }
  }
}
