/*
 * Shows the owner's track info dialog from the item alone, with no looked-up data. Every trackInfo
 * field on the owner is written before showDialog, so the dialog shows this item's values and none
 * left from before.
 */
package com.ObroVex.Songs;

final class Audio525718_ShowItemInfo implements Runnable {
    final Audio525718 owner;
    final AudioItem item;

    Audio525718_ShowItemInfo(final Audio525718 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with every looked-up field cleared.
        this.owner.removeDialog(Audio525718.DIALOG_TRACK_INFO_WAITING);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The flag is set before showDialog, so it is already true when the dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio525718.DIALOG_TRACK_INFO);
    }
}
