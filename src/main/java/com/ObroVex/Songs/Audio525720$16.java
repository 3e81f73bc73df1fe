package com.ObroVex.Songs;

final class Audio525720$16
implements TrackSearch.ResultListener {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720$16(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(SearchResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only error codes -3 and -1 keep the message in lastBad7Html. Any other error is dropped.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			this.owner.lastBad7Html = errorMsg;
		}
	}
}
