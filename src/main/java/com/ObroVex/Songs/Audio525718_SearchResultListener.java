/*
 * Forwards the outcome of a track search to the owning Audio525718. A result goes to showTrackInfo
 * together with the stored item. An error page is kept in lastBadHtml only for codes -3 and -1.
 */
package com.ObroVex.Songs;

final class Audio525718_SearchResultListener implements TrackSearch.ResultListener {
    final Audio525718 owner;
    final AudioItem item;

    Audio525718_SearchResultListener(final Audio525718 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(SearchResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String page, int code) {
        // Only codes -3 and -1 record the page; every other code is ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = page;
        }
    }
}
