/*
 * An IntentService that loads one cache index file on its worker thread and reports the outcome by
 * local broadcast.
 */
package com.ObroVex.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Reads the index file FILENAME from the app's files into a new map, registers it with
	AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND or ERROR, each with
	FILENAME and MERGE_AND_DELETE as asked.
 */

public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
		String result = "LOADED";
		try
		{
			// The new map is registered only after read returns. If reading throws, nothing is
			// registered, so a half-read map never reaches AudioCacheService.
			AudioCacheMap cache = new AudioCacheMap( null );
			cache.read( getFileStreamPath( fileName ) );
			AudioCacheService.registerCache( fileName, cache );
		}
		catch( FileNotFoundException e )
		{
			// FileNotFoundException extends IOException, so it has to be caught first; a missing
			// file then reports FILE_NOT_FOUND instead of ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch( IOException e )
		{
			result = "ERROR";
		}
		// The action ends with the result name, for example the prefix plus LOADED, so receivers
		// can tell the outcomes apart by action. MERGE_AND_DELETE is copied from the request and
		// is false when the request lacks it.
		Intent reply = new Intent( "com.example.Songs.AudioCacheLoader.broadcast." + result );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FILENAME", fileName );
		reply.putExtra( "com.example.Songs.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra( "com.example.Songs.extra.MERGE_AND_DELETE", false ) );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
