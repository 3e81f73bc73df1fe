/*
 * Keeps the cache state of each song in a concurrent map keyed by URI and stores it in a binary
 * index file. Lookups never return null: a null or unknown URI yields CacheItem.empty(). The
 * setters create an item on first use through item(), and setStatus notifies statusListener only
 * on a real change. A song's file is getFolder() joined with its fileName, and changing the name
 * deletes the old file. write and read share one field order, so they must change together.
 */
package com.ObroVex.Songs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/*
	The audio cache in memory: maps each song URI to its CacheItem. The files live in one folder;
	an item keeps only its file name there. Status changes go to statusListener, and a file the map
	deletes itself (the old file of a song given a new name) is reported to deleteListener.
	AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep the map in a cache index file.
 */

public class AudioCacheMap
{
	/**
	 * A shared instance with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

	public interface DeleteListener
	{
		void onDeleted( String fromUri, String filePath, boolean deleted );
	}

	public ConnectionHolder.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String,CacheItem> items = new ConcurrentHashMap<>(); // read by the saver's thread

	public AudioCacheMap( DeleteListener deleteListener )
	{
		this.deleteListener = deleteListener;
	}

	public boolean hasItem( String uri )
	{
		// A null URI is answered with false before the lookup, since ConcurrentHashMap rejects
		// null keys.
		return uri != null && items.containsKey( uri );
	}

	/**
	 * True when the song's file counts as downloaded; whether it is still on disk is the caller's
	 * check.
	 */
	public boolean isInCache( String uri )
	{
		return getItem( uri ).downloaded;
	}

	public CacheItem getItem( String uri )
	{
		// Null is checked first because ConcurrentHashMap throws on null keys. Unknown songs get
		// CacheItem.empty() instead of null, so callers can read its fields directly.
		CacheItem item = uri != null ? items.get( uri ) : null;
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus( String uri )
	{
		return getItem( uri ).status;
	}

	public void setStatus( String uri, CacheItem.Status status )
	{
		CacheItem item = item( uri );
		// An unchanged status is ignored, so setting the same status twice notifies the listener
		// only once.
		if( item.status != status )
		{
			item.status = status;
			if( statusListener != null )
			{
				statusListener.onStatusChanged( uri, status );
			}
		}
	}

	public void setDownloaded( String uri, boolean downloaded )
	{
		// Like the other setters, this creates the item when the URI is unknown.
		item( uri ).downloaded = downloaded;
	}

	public void setProgress( String uri, int progress )
	{
		item( uri ).progress = progress;
	}

	/**
	 * A new name means a new file that is not downloaded yet; the file of the old name is deleted.
	 */
	public void setFileName( String uri, String fileName )
	{
		CacheItem item = item( uri );
		String old = item.fileName;
		if( !old.equals( fileName ) )
		{
			// The old path has to be taken before fileName changes, because getPath reads the
			// current name.
			String oldPath = getPath( uri );
			item.fileName = fileName;
			// The new file holds nothing yet, so the song no longer counts as downloaded.
			item.downloaded = false;
			// An empty old name has no file (getPath gives ""), so nothing is deleted. The
			// listener also hears about deletes that fail, with deleted set to false.
			if( old.length() > 0 && new File( oldPath ).exists() )
			{
				boolean deleted = new File( oldPath ).delete();
				if( deleteListener != null )
				{
					deleteListener.onDeleted( uri, oldPath, deleted );
				}
			}
		}
	}

	public String getFolder()
	{
		// Rebuilt on every call from the external storage root, as Songs/cache below it.
		return new File( Environment.getExternalStorageDirectory(), "Songs/cache" ).getPath();
	}

	/**
	 * A name not used before, with the extension of the song's URI.
	 */
	public String generateFileName( String uri )
	{
		// For a URI ending in song.mp3, the last segment is song.mp3 and dot is 4, so the name is
		// a random UUID plus .mp3. With no dot or no path segment, only the UUID is used.
		String name = Uri.parse( uri ).getLastPathSegment();
		int dot = name != null ? name.lastIndexOf( '.' ) : -1;
		return UUID.randomUUID().toString() + ( dot >= 0 ? name.substring( dot ) : "" );
	}

	/**
	 * The full path of the song's file, or "" when the song has no file name.
	 */
	public String getPath( String uri )
	{
		String fileName = getItem( uri ).fileName;
		return fileName.length() > 0 ? new File( getFolder(), fileName ).getPath() : "";
	}

	/**
	 * Takes the other map's items; where both hold a song, the other map's item wins.
	 */
	public void merge( AudioCacheMap other )
	{
		// putAll copies references, so both maps then share the same CacheItem objects. No
		// listener is told about the merged items.
		items.putAll( other.items );
	}

	private CacheItem item( String uri )
	{
		// Unlike getItem, this stores a new item for an unknown URI so the setters have something
		// to change. A null uri makes ConcurrentHashMap throw.
		CacheItem item = items.get( uri );
		if( item == null )
		{
			items.put( uri, item = new CacheItem() );
		}
		return item;
	}

	/**
	 * Writes the index through a temporary file, so a reader never sees half of it. Writers of the
	 * same file (the saver and the updater) take turns, each writing the map as it is then.
	 */
	final void write( File file ) throws IOException
	{
		// The lock is on the class, so writes from every map instance are serialized, not only
		// writes from this one.
		synchronized( AudioCacheMap.class )
		{
			// The temporary name is the target plus .tmp; for example, index becomes index.tmp.
			File temp = new File( file.getPath() + ".tmp" );
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( temp ) ) );
			try
			{
				// Layout: an int count, then for each item its URI, status name, downloaded flag,
				// file name and progress. read expects exactly this order.
				out.writeInt( items.size() );
				for( Map.Entry<String,CacheItem> entry : items.entrySet() )
				{
					CacheItem item = entry.getValue();
					out.writeUTF( entry.getKey() );
					out.writeUTF( item.status.name() );
					out.writeBoolean( item.downloaded );
					out.writeUTF( item.fileName );
					out.writeInt( item.progress );
				}
			}
			finally
			{
				// Closing flushes the buffer, and the rename below runs only after the stream is
				// closed.
				out.close();
			}
			// renameTo reports failure by returning false, so that is turned into an IOException,
			// and the .tmp file is left in place.
			if( !temp.renameTo( file ) )
			{
				throw new IOException( "Unable to write " + file );
			}
		}
	}

	/**
	 * Adds the items of an index file; a missing file throws FileNotFoundException.
	 */
	final void read( File file ) throws IOException
	{
		// FileInputStream throws FileNotFoundException for a missing file, which AudioCacheLoader
		// reports as its own result.
		DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
		try
		{
			// Counts down from the stored int, so a count of zero or less reads no items.
			for( int count = in.readInt(); count > 0; count-- )
			{
				CacheItem item = new CacheItem();
				String uri = in.readUTF();
				// Status is stored by enum name, so a name that no longer matches a constant makes
				// valueOf throw IllegalArgumentException here.
				item.status = CacheItem.Status.valueOf( in.readUTF() );
				item.downloaded = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// An item that is read replaces any item already in the map with the same URI; the
				// others stay.
				items.put( uri, item );
			}
		}
		finally
		{
			in.close();
		}
	}
}
