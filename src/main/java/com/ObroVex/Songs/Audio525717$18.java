package com.ObroVex.Songs;

final class Audio525717$18
  implements Runnable
{
  final Audio525717 this$0;
  final AudioItem val$item;

  Audio525717$18(Audio525717 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Shows dialog 2 with only the item's title and description. The artist, album, year and
   * shoutcast fields are cleared.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
