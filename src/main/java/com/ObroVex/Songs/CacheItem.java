/*
 * Holds one song's cache record as public fields that callers read and set directly.
 */
package com.ObroVex.Songs;

/*
	One entry of an AudioCacheMap: the state of a song, the name of its file in the cache folder,
	whether that file is downloaded, and the position kept for it.
 */

public class CacheItem
{
	public enum Status
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public Status status = Status.NONE;
	public boolean downloaded;
	public String fileName = ""; // name within the cache folder, "" when none is given yet
	public int progress;

	/**
	 * A new record on each call: status NONE, file name "", not downloaded, progress 0.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
