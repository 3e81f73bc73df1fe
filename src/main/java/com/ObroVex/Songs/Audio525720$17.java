package com.ObroVex.Songs;

final class Audio525720$17
implements TrackInfoCallback {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720$17(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio525720.access$5300(this.owner);
		this.owner.infoTitle = this.item.title;
		// Without track info, the artist, album and year are blanked so values from an earlier
		// track never show.
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoComment = "";
		this.owner.infoLocation = this.item.location;
		Audio525720.access$5100(this.owner);
		// Set before dialog 2 is shown, which follows on the next line.
		this.owner.trackInfoReady = true;
		Audio525720.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
