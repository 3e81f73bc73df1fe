package com.ObroVex.Songs;

final class Audio525720$18
implements Runnable {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720$18(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as the track-info callback with no info: fields blanked, title and location
		// taken from the item, then dialog 2.
		this.owner.removeDialog(3);
		Audio525720.access$5300(this.owner);
		Audio525720.access$5500(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoLocation = this.item.location;
		Audio525720.access$5100(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
	}
}
