/*
 * Records a finished download in a named cache index off the main thread, then replies with a
 * local broadcast. It prefers the live map that AudioCacheService holds under that name and
 * otherwise loads the index file. It then sets the entry's file name, downloaded flag and status
 * before writing the whole index back. Any action other than SET_DOWNLOADED is ignored and gets no
 * reply.
 */
package com.ObroVex.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/*
	SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME, which
	is not AudioCacheService's current one: in the map registered under that name when there is
	one, else in its index file, and writes the index. Reports SAVED or ERROR with the request's
	extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Runs in the foreground while it writes.
 */

public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground( R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification( this ) );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( "com.example.Songs.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
		{
			String fileName = intent.getStringExtra( "com.example.Songs.extra.AUDIO_CACHE_FILENAME" );
			String key = intent.getStringExtra( "com.example.Songs.extra.KEY" );
			String path = intent.getStringExtra( "com.example.Songs.extra.PATH" );
			File file = getFileStreamPath( fileName );
			// The result starts as SAVED and only an IOException from reading or writing the index
			// turns it into ERROR.
			String result = "SAVED";
			try
			{
				AudioCacheMap cache = AudioCacheService.getCache( fileName );
				// With no registered map, a new map is filled from the index file when that file
				// exists. A missing file leaves an empty map, which still gets the entry and is
				// written out as a new index.
				if( cache == null )
				{
					cache = new AudioCacheMap( null );
					if( file.exists() )
					{
						cache.read( file );
					}
				}
				// Only the last path segment is stored. For example, a PATH of
				// /data/files/song.mp3 stores song.mp3.
				cache.setFileName( key, new File( path ).getName() );
				cache.setDownloaded( key, true );
				cache.setStatus( key, CacheItem.Status.DOWNLOADED );
				cache.write( file );
			}
			catch( IOException e )
			{
				result = "ERROR";
			}
			Intent reply = new Intent( "com.example.Songs.AudioCacheUpdater.broadcast." + result );
			reply.addCategory( Intent.CATEGORY_DEFAULT );
			// putExtras copies every extra of the request, so the reply carries KEY, PATH,
			// AUTOPLAY and AUTOPLAY_INTENT back unchanged.
			reply.putExtras( intent );
			LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
		}
	}
}
