/*
 * Every request runs on its own pool thread through handle, which sends the status page, a file
 * once, or a file in an endless paced loop. A stream request must pass join before any bytes go
 * out, and leaves once the client drops; these synchronized counters are what sendStatus reports.
 */
package com.ObroVex.Songs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
	Stand-in for the remote audio files and the stream servers on the internet that the app's tracks
	name: a small HTTP server (JDK only) on 127.0.0.1 that serves the files of one folder, with a
	content type from the extension and 404 for a missing file. A path under /stream/ sends the named
	file over and over, paced, until the client goes away, as a live stream does. /7.html is the
	status page of a Shoutcast-style stream server: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
	MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE of its /stream/ clients, the song title being
	the latest streamed file's name and the bitrate its WAV header's; past MAX_LISTENERS, a stream
	client gets 503.
	Run: java stubs/server/com/ObroVex/Songs/stubs/MediaServer.java FOLDER [PORT]
 */

public class MediaServer implements HttpHandler
{
	private static final String STREAM = "/stream/";
	private static final String STATUS = "/7.html";
	private static final int MAX_LISTENERS = 16;
	private final File folder;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool(); // a stream holds its thread
	private final Set<String> listenerAddresses = new HashSet<>();
	private int listeners;
	private int peakListeners;
	private File streamed;

	/**
	 * Port 0 takes a free one; getPort() tells which.
	 */
	public MediaServer( File folder, int port ) throws IOException
	{
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", this );
		server.setExecutor( executor );
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop( 0 );
		executor.shutdownNow();
	}

	@Override
	public void handle( HttpExchange exchange ) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if( path.equals( STATUS ) )
		{
			sendStatus( exchange );
			return;
		}
		boolean stream = path.startsWith( STREAM );
		File file = new File( folder, stream ? path.substring( STREAM.length() ) : path ).getCanonicalFile();
		if( !file.isFile() || !file.getPath().startsWith( folder.getPath() + File.separator ) )
		{
			exchange.sendResponseHeaders( 404, -1 );
			exchange.close();
			return;
		}
		if( stream && !join( exchange, file ) )
		{
			exchange.sendResponseHeaders( 503, -1 );
			exchange.close();
			return;
		}
		try
		{
			exchange.getResponseHeaders().set( "Content-Type", contentType( file.getName() ) );
			exchange.sendResponseHeaders( 200, stream ? 0 : file.length() );
			OutputStream out = exchange.getResponseBody();
			do
			{
				copy( file, out, stream );
			}
			while( stream );
		}
		catch( InterruptedException e )
		{
			// stopped
		}
		finally
		{
			if( stream )
				leave();
			exchange.close();
		}
	}

	private synchronized boolean join( HttpExchange exchange, File file )
	{
		if( listeners >= MAX_LISTENERS )
			return false;
		peakListeners = Math.max( peakListeners, ++listeners );
		listenerAddresses.add( exchange.getRemoteAddress().getAddress().getHostAddress() );
		streamed = file;
		return true;
	}

	private synchronized void leave()
	{
		listeners--;
	}

	private void sendStatus( HttpExchange exchange ) throws IOException
	{
		String status;
		synchronized( this )
		{
			// STREAMSTATUS is always 1 here, whereas a Shoutcast server reports 0 while no source
			// is connected.
			status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
					+ ( streamed != null ? bitrate( streamed ) : 0 ) + "," + ( streamed != null ? streamed.getName() : "" );
		}
		byte[] page = ( "<html><body>" + status + "</body></html>" ).getBytes( "UTF-8" );
		exchange.getResponseHeaders().set( "Content-Type", "text/html; charset=UTF-8" );
		exchange.sendResponseHeaders( 200, page.length );
		exchange.getResponseBody().write( page );
		exchange.close();
	}

	/**
	 * kbit/s from a WAV file's byte rate, 0 for another kind of file.
	 */
	private static int bitrate( File file ) throws IOException
	{
		byte[] header = new byte[32];
		InputStream in = new FileInputStream( file );
		try
		{
			boolean wav = in.read( header ) == header.length && new String( header, 0, 4, "US-ASCII" ).equals( "RIFF" )
					&& new String( header, 8, 4, "US-ASCII" ).equals( "WAVE" );
			return wav ? ByteBuffer.wrap( header, 28, 4 ).order( ByteOrder.LITTLE_ENDIAN ).getInt() * 8 / 1000 : 0;
		}
		finally
		{
			in.close();
		}
	}

	private static void copy( File file, OutputStream out, boolean paced ) throws IOException, InterruptedException
	{
		InputStream in = new FileInputStream( file );
		try
		{
			byte[] buffer = new byte[8192];
			for( int n; ( n = in.read( buffer ) ) > 0; )
			{
				out.write( buffer, 0, n );
				if( paced )
				{
					out.flush();
					Thread.sleep( 50 );
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	static String contentType( String name )
	{
		String extension = name.substring( name.lastIndexOf( '.' ) + 1 ).toLowerCase();
		switch( extension )
		{
			case "mp3": return "audio/mpeg";
			case "ogg": return "audio/ogg";
			case "wav": return "audio/wav";
			case "m4a": return "audio/mp4";
			case "aac": return "audio/aac";
			case "m3u": return "audio/x-mpegurl";
			case "pls": return "audio/x-scpls";
			case "html": case "htm": return "text/html";
			case "txt": return "text/plain";
			case "xml": return "text/xml";
			case "json": return "application/json";
			default: return "application/octet-stream";
		}
	}

	public static void main( String[] args ) throws IOException
	{
		MediaServer server = new MediaServer( new File( args[0] ), args.length > 1 ? Integer.parseInt( args[1] ) : 8765 );
		System.out.println( "Serving " + args[0] + " on http://127.0.0.1:" + server.getPort() + "/" );
	}
}
