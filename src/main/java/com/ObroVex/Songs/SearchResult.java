/*
 * Holds a lookup's title and, for streams, the listener and bitrate figures that callers fill in
 * through the public fields.
 */
package com.ObroVex.Songs;

/**
 * What a track info lookup found: the song title, and for a live stream its server's status.
 * empty() is the one result that means nothing was found; callers compare with it by reference.
 */
public class SearchResult {

	private static final SearchResult EMPTY = new SearchResult("");

	private final String songTitle;
	/**
	 * Non-zero while the stream is online.
	 */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/**
	 * In kbit/s.
	 */
	public int bitrate;

	public SearchResult(final String songTitle) {
		// A null title becomes "", so getSongTitle never returns null; a new SearchResult("") is
		// still not empty(), since only EMPTY matches by reference.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static SearchResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
