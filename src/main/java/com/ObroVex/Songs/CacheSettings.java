/*
 * Answers the checks the cache code makes before using the cache folder; only the storage check
 * can change while the app runs.
 */
package com.ObroVex.Songs;

import android.os.Environment;

/*
	The cache settings. The cache folder lives on the shared storage, so the cache works only while
	that storage is mounted; caching and the download of queued songs are always on.
 */

public class CacheSettings
{
	public static boolean isStorageAvailable()
	{
		// Compares with MEDIA_MOUNTED exactly, so storage mounted read-only counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	public static boolean isCacheEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
