/*
 * One constant, which PodcastPreferences also falls back to.
 */
package com.ObroVex.Songs;

/**
 * How the screens play their tracks.
 */
public enum PlaybackType {
	STREAM
}
