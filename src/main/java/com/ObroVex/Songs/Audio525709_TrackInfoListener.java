/*
 * Callback tying a track info lookup to one item of an Audio525709 screen; it fills the owner's
 * trackInfo fields, which the owner's info dialog then displays, taking artist, album and year
 * from the lookup and title and description from the item.
 */
package com.ObroVex.Songs;

final class Audio525709_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio525709 owner;
  final AudioItem item;

  Audio525709_TrackInfoListener(Audio525709 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The waiting dialog is removed before the fields are filled and the track info dialog is
    // shown.
    this.owner.removeDialog(Audio525709.DIALOG_TRACK_INFO_WAITING);
    this.owner.trackInfoTitle = this.item.title;
    // A null info still shows the track info dialog, using the item's title and description with
    // blank artist, album and year.
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The stream section is emptied on every call, since a track info result carries no stream
    // data.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio525709.DIALOG_TRACK_INFO);
  }
}
