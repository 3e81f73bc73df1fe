/*
 * Writes one in-memory cache map to the app file of the same name on the IntentService worker
 * thread, then reports the outcome with a local broadcast. The map is looked up by name from
 * AudioCacheService. onCreate puts the service in the foreground before any intent is handled.
 * AudioCacheUpdater reuses the notification that buildNotification makes.
 */
package com.ObroVex.Songs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
	Writes the map that AudioCacheService registered under FILENAME to the index file of that name
	in the app's files, and reports SAVED or ERROR. Runs in the foreground while it writes.
 */

public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification buildNotification( Context context )
	{
		// This builds on the "audio_cache" channel and does not create it, so on newer platforms
		// the channel must already exist.
		return new NotificationCompat.Builder( context, "audio_cache" )
				.setContentTitle( context.getString( R.string.status_saving_cache ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download_done )
				.setShowWhen( false )
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground( R.id.audio_cache_saver_notification, buildNotification( this ) );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
		AudioCacheMap cache = AudioCacheService.getCache( fileName );
		// The result starts as ERROR, so both a name with no registered map and a failed write
		// report ERROR. Only a completed write sets SAVED.
		String result = "ERROR";
		try
		{
			if( cache != null )
			{
				cache.write( getFileStreamPath( fileName ) );
				result = "SAVED";
			}
		}
		catch( IOException e )
		{
			// reported as ERROR
		}
		// The result word ends the action, so listeners register for SAVED and ERROR separately.
		// FILENAME is sent back so that they can tell which cache was written.
		Intent reply = new Intent( "com.example.Songs.AudioCacheSaver.broadcast." + result );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FILENAME", fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
