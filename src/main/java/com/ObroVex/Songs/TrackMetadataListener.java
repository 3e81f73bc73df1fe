/*
 * Declares the callback through which TrackInfoTask hands on, on the main thread, the AudioItem
 * that fromTags built.
 */
package com.ObroVex.Songs;

/**
 * Takes the tags that a file's track info lookup read: an AudioItem with the title, artist, album
 * and year, or null when the file has none of these tags.
 */
public interface TrackMetadataListener {
	void onTrackMetadata(AudioItem metadata);
}
