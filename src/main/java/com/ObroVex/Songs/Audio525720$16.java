package com.ObroVex.Songs;

final class Audio525720$16
implements ResultListenerHolder.ResultListener {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720$16(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(SearchResult result) {
		Audio525720.access$3300(this.owner, this.item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only error codes -3 and -1 keep the message in searchError. Any other error is dropped.
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			this.owner.searchError = errorMsg;
		}
	}
}
