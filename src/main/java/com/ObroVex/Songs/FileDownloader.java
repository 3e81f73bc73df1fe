/*
 * Downloads one URL to one file per intent on the IntentService worker thread, while
 * onStartCommand on the main thread records which URLs are waiting and which were cancelled. The
 * queued and cancelled sets and the current connection are the state the two threads share. A
 * cancel for a waiting URL makes onHandleIntent skip it, and a cancel for the running URL also
 * disconnects it, so a blocked read fails at once.
 */
package com.ObroVex.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
	Downloads FROM_URI over HTTP to TO_PATH, one intent after the other, and reports DOWNLOADING,
	PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry the request's extras.
	The file is written beside TO_PATH and renamed when complete, so TO_PATH never holds a part.
 */

public class FileDownloader extends IntentService
{
	/**
	 * Prefix of every extra read from requests and copied into replies, as in EXTRA + "FROM_URI".
	 */
	private static final String EXTRA = "com.example.Songs.extra.";
	private static final String BROADCAST = "com.example.Songs.FileDownloader.broadcast.";
	/**
	 * Acted on in onStartCommand, which sees it at once even while onHandleIntent is busy with an
	 * earlier download.
	 */
	private static final String ACTION_CANCEL = "com.example.Songs.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URLs accepted by onStartCommand and not yet finished by onHandleIntent; a cancel is acted on
	 * only for URLs in here.
	 */
	private final Set<String> queued = Collections.newSetFromMap( new ConcurrentHashMap<String,Boolean>() );
	/**
	 * URLs cancelled while queued, checked before the download starts and before each read.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap( new ConcurrentHashMap<String,Boolean>() );
	private volatile String currentUri;
	private volatile HttpURLConnection connection;

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		String uri = intent != null ? intent.getStringExtra( EXTRA + "FROM_URI" ) : null;
		if( uri != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			if( queued.contains( uri ) )
			{
				cancelled.add( uri );
				HttpURLConnection running = connection;
				// Disconnects only when the cancelled URL is the one downloading now; the local
				// copy keeps the check and the call on the same connection even if the worker
				// clears the field meanwhile.
				if( running != null && uri.equals( currentUri ) )
				{
					running.disconnect(); // ends a read that waits on the server
				}
			}
		}
		else if( uri != null )
		{
			// Recorded before super queues the intent, so a cancel sent right after the request
			// already finds it.
			queued.add( uri );
		}
		// The cancel intent is still queued by super. onHandleIntent then does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String uri = intent.getStringExtra( EXTRA + "FROM_URI" );
		if( uri != null && !ACTION_CANCEL.equals( intent.getAction() ) )
		{
			try
			{
				if( cancelled.contains( uri ) )
				{
					broadcast( intent, "CANCELLED" );
				}
				else
				{
					download( intent, uri, intent.getStringExtra( EXTRA + "TO_PATH" ) );
				}
			}
			finally
			{
				// Cleared whatever the outcome, so a later request for the same URL does not start
				// out cancelled.
				queued.remove( uri );
				cancelled.remove( uri );
			}
		}
	}

	private void download( Intent request, String uri, String path )
	{
		File target = new File( path );
		// An existing target with OVERWRITE false or absent is reported without any network
		// request.
		if( target.exists() && !request.getBooleanExtra( EXTRA + "OVERWRITE", false ) )
		{
			broadcast( request, "DOWNLOADED" ); // kept as it is
			return;
		}
		File part = new File( path + ".part" );
		HttpURLConnection http = null;
		try
		{
			http = (HttpURLConnection)new URL( uri ).openConnection();
			currentUri = uri;
			connection = http;
			http.setConnectTimeout( 15000 );
			http.setReadTimeout( 30000 );
			String accept = request.getStringExtra( EXTRA + "ACCEPT_HEADER" );
			if( accept != null )
			{
				http.setRequestProperty( "Accept", accept );
			}
			int code = http.getResponseCode();
			if( code < 200 || code > 299 )
			{
				throw new IOException( "HTTP " + code + " " + http.getResponseMessage() + ": " + uri );
			}
			String type = http.getContentType();
			// Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" compares as
			// "audio/mpeg" against the refused list, and a missing header as "".
			type = type != null ? type.split( ";" )[0].trim().toLowerCase() : "";
			ArrayList<String> refused = request.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" );
			if( refused != null && refused.contains( type ) )
			{
				throw new IOException( "Unacceptable content type " + type + ": " + uri );
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
			long total = Math.max( http.getContentLength(), 0 );
			broadcast( request, "DOWNLOADING" );

			part.getParentFile().mkdirs();
			InputStream in = http.getInputStream();
			OutputStream out = new FileOutputStream( part );
			long done = 0;
			long reported = System.currentTimeMillis();
			try
			{
				byte[] buffer = new byte[16384];
				// Cancellation is checked before each read, so it is noticed within one 16 KB
				// buffer.
				for( int n; !cancelled.contains( uri ) && ( n = in.read( buffer ) ) >= 0; )
				{
					out.write( buffer, 0, n );
					done += n;
					// At most one PROGRESS per half second, sent only after a read. The request is
					// copied, so PROGRESS_BYTES never ends up among the extras of the final reply.
					if( System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS )
					{
						reported = System.currentTimeMillis();
						broadcast( new Intent( request ).putExtra( EXTRA + "PROGRESS_BYTES", done )
								.putExtra( EXTRA + "TOTAL_BYTES", total ), "PROGRESS" );
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancel seen by the loop ends it without an exception, so it is checked again here;
			// the target is left as it was.
			if( cancelled.contains( uri ) )
			{
				part.delete();
				broadcast( request, "CANCELLED" );
			}
			else if( part.renameTo( target ) )
			{
				broadcast( request, "DOWNLOADED" );
			}
			else
			{
				throw new IOException( "Unable to write " + path );
			}
		}
		catch( IOException e )
		{
			// Also reached when a cancel disconnected the connection mid-read; the cancelled set
			// then picks CANCELLED over ERROR.
			part.delete();
			if( cancelled.contains( uri ) )
			{
				broadcast( request, "CANCELLED" );
			}
			else
			{
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				broadcast( new Intent( request ).putExtra( EXTRA + "ERROR_MESSAGE", message ), "ERROR" );
			}
		}
		finally
		{
			// Cleared before disconnecting, so a cancel arriving from now on finds no running
			// connection.
			connection = null;
			currentUri = null;
			if( http != null )
			{
				http.disconnect();
			}
		}
	}

	/**
	 * Sends the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...) under the
	 * given broadcast name.
	 */
	private void broadcast( Intent request, String name )
	{
		Intent reply = new Intent( BROADCAST + name );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtras( request );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
