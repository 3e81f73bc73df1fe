package com.ObroVex.Songs;

final class Audio525717$17
  implements TrackInfoCallback
{
  final Audio525717 this$0;
  final AudioItem val$item;

  Audio525717$17(Audio525717 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info still shows dialog 2, using the item's title and description with blank artist,
    // album and year.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
