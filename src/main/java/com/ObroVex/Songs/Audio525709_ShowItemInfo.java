/*
 * Runnable that shows an Audio525709 screen's track info dialog for one item without any lookup
 * result, in place of its waiting dialog.
 */
package com.ObroVex.Songs;

final class Audio525709_ShowItemInfo
  implements Runnable
{
  final Audio525709 owner;
  final AudioItem item;

  Audio525709_ShowItemInfo(Audio525709 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  /**
   * Shows the track info dialog with only the item's title and description. The artist, album,
   * year and shoutcast fields are cleared.
   */
  @Override
  public final void run()
  {
    // removeDialog discards the managed waiting dialog rather than just hiding it, so the next
    // showDialog for that id builds it again.
    this.owner.removeDialog(Audio525709.DIALOG_TRACK_INFO_WAITING);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio525709.DIALOG_TRACK_INFO);
  }
}
