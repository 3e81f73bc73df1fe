/*
 * Shows the owner's dialog 2 from the item alone. It removes dialog 3, puts the item's title and
 * description in the owner's trackInfo fields, blanks the other fields, and then sets
 * showingTrackInfo.
 */
package com.ObroVex.Songs;

final class Audio525720_ShowItemInfo
implements Runnable {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720_ShowItemInfo(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as the track-info callback with no info: fields blanked, title and description
		// taken from the item, then dialog 2.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
