/*
 * Takes track info looked up for one item and shows it through the owner's dialog 2, after
 * removing dialog 3. Title and description come from the item. Artist, album and year come from
 * the track info when it is given. The Shoutcast field is always blanked.
 */
package com.ObroVex.Songs;

final class Audio525720_TrackInfoListener
implements TrackInfoCallback {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720_TrackInfoListener(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		// Without track info, the artist, album and year are blanked so values from an earlier
		// track never show.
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
		// Set before dialog 2 is shown, which follows on the next line.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
