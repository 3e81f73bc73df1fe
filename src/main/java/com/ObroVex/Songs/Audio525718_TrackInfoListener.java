/*
 * Receives track info looked up for one item and shows it in the owner's track info dialog. Each
 * value is stored in the owner's trackInfo fields, showingTrackInfo is set, and then the dialog is
 * shown. Title and description always come from the item. Artist, album and year come from the
 * lookup when there is one.
 */
package com.ObroVex.Songs;

final class Audio525718_TrackInfoListener implements TrackInfoCallback {
    final Audio525718 owner;
    final AudioItem item;

    Audio525718_TrackInfoListener(final Audio525718 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The waiting dialog is dismissed first, then the track info dialog shown last, after every
        // field is set.
        this.owner.removeDialog(Audio525718.DIALOG_TRACK_INFO_WAITING);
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
        // The Shoutcast field is blanked on both branches, so no earlier value is kept.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio525718.DIALOG_TRACK_INFO);
    }
}
