package com.ObroVex.Songs;

final class Audio525718$17 implements TrackInfoCallback {
    final Audio525718 owner;
    final AudioItem item;

    Audio525718$17(final Audio525718 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, then dialog 2 shown last, after every field is set.
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year become empty strings; title and description
        // always come from the item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
