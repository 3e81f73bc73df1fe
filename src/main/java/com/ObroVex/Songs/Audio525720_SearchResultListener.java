/*
 * Forwards the outcome of a track search to the owning Audio525720. A result goes to showTrackInfo
 * with the stored item. An error page is kept only for codes -3 and -1.
 */
package com.ObroVex.Songs;

final class Audio525720_SearchResultListener
implements TrackSearch.ResultListener {
	final Audio525720 owner;
	final AudioItem item;

	Audio525720_SearchResultListener(Audio525720 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onResult(SearchResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String page, int code) {
		// Only codes -3 and -1 keep the page in lastBad7Html; every other code is ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBad7Html = page;
		}
	}
}
