/*
 * Declares one callback for handing on a TrackInfo, which may be null.
 */
package com.ObroVex.Songs;

/**
 * Receives a track's tags, or null when there are none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
