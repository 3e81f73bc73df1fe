package com.ObroVex.Songs;

final class Audio525718$16 implements TrackSearch.ResultListener {
    final Audio525718 owner;
    final AudioItem item;

    Audio525718$16(final Audio525718 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(SearchResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String path, int resultCode) {
        // Only result codes -3 and -1 record the path; all others are ignored.
        if (resultCode == -3 || resultCode == -1) {
            this.owner.lastBadHtml = path;
        }
    }
}
