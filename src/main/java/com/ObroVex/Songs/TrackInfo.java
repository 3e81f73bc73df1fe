/*
 * Holds a track's artist, album and year as public strings, with no behaviour.
 */
package com.ObroVex.Songs;

/**
 * A track's tags.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
