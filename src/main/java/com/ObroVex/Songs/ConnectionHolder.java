/*
 * Defines only the nested StatusListener callback; the holder interface declares no methods of its
 * own.
 */
package com.ObroVex.Songs;

/*
	What a screen holds of the cache service it is connected to; the service reports the status
	changes of its songs through a StatusListener.
 */

public interface ConnectionHolder
{
	interface StatusListener
	{
		void onStatusChanged( String fromUri, CacheItem.Status status );
	}
}
