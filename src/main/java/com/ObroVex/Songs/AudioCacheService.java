/*
 * Runs an Android service that keeps one AudioCacheMap as the current cache, bound to the file
 * named by currentFileName. It starts AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
 * FileDownloader with intents, and it reacts to what they broadcast back through four receivers
 * registered in onCreate. Maps pass between this service and those services by file name through
 * the static registry behind registerCache and getCache. savingFileName and loadingFileName stop
 * the same save or load from being started twice. lastChangeTime against lastSaveTime decides
 * whether a save is needed. activeDownloads keeps the service in the foreground until the last
 * download it manages ends, and at that point the cache is saved.
 */
package com.ObroVex.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
	Keeps the current audio cache, loads and saves caches through AudioCacheLoader and AudioCacheSaver,
	queues downloads through FileDownloader and reports the changes with local broadcasts.
 */

public class AudioCacheService extends Service implements ConnectionHolder
{
	/**
	 * Registry shared by the whole process, keyed by cache file name. startSaver and startLoader
	 * put only the file name in their intents, so the map itself is reached through this registry.
	 * It is created lazily by registerCache and may still be null when getCache runs.
	 */
	private static Map<String,AudioCacheMap> caches;
	/**
	 * An empty value means no file is bound yet; in that case changeFile adopts the in-memory
	 * contents under the new name instead of saving them first.
	 */
	private String currentFileName = ""; // file referenced by current cache
	/**
	 * startSaver skips a name equal to this value; the saver receiver resets it to "" on SAVED,
	 * CANCELLED or ERROR for that name, which lets the name be saved again.
	 */
	private String savingFileName; // cache being rightnow saved
	/**
	 * startLoader skips a name equal to this value; the loader receiver resets it to "" when that
	 * name's load ends in any way.
	 */
	private String loadingFileName; // cache being rightnow loaded

	/**
	 * Both times are wall-clock milliseconds that start at 0, so a fresh instance reports no
	 * change until a status change, a load or a merge stamps this field.
	 */
	private long lastChangeTime; // set when any of the contents of the cache is changed
	private long lastSaveTime; // set when the cache is saved

	private String pendingFileName = ""; // file that is set to be loaded after cache is saved
	/**
	 * Raised once per download that enqueueDownload queues. Lowered by the finished,
	 * cancelled and error handlers and clamped at 0 there; foreground ends when it reaches 0.
	 */
	private int activeDownloads; // the number of active downloads for this service
	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager; // used to listen and send local broadcasts (messages)
	/**
	 * Created lazily by addPending and set back to null whenever it empties; isPending treats null
	 * as an empty set.
	 */
	private Set<String> pendingDownloads; // FROM_URI for downloads in queued and started states
 	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so text and progress set for one notification carry over to the next
	 * unless overwritten; enqueueDownload clears the text to "" for that reason.
	 */
	private NotificationCompat.Builder notificationBuilder; // for display in notification bar when downloading songs

	// Receiver for messages sent from FileDownloader services
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
	 * formatted message. It is attached again to whichever map becomes current (setCurrentCache,
	 * merge on load) and detached in onDestroy.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted( String fromUri, String filePath, boolean deleted )
		{
			if( deleted )
			{
				broadcastDeleted( fromUri, filePath );
			}
			else
			{
				broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, filePath ) );
			}
		}
	};
	/**
	 * Field initializer, so a map exists before onCreate; onCreate only replaces it when it is
	 * null or AudioCacheMap.EMPTY, and then attaches statusListener.
	 */
	AudioCacheMap cache = new AudioCacheMap( cacheListener );
	/**
	 * Optional observer that receives each status change after the local broadcast has gone out;
	 * it is skipped while null.
	 */
	private ConnectionHolder.StatusListener listener;
	/**
	 * Every status change of the current map stamps lastChangeTime. Because of this, status
	 * changes alone make hasChangedSinceSave true, and the cache is saved when the last managed
	 * download ends.
	 */
	private ConnectionHolder.StatusListener statusListener = new ConnectionHolder.StatusListener()
	{
		@Override
		public final void onStatusChanged( String fromUri, CacheItem.Status status )
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction( "com.example.Songs.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The status travels as its enum name, so receivers must read it back with
			// CacheItem.Status.valueOf or compare names.
			intent.putExtra( "com.example.Songs.extra.STATUS", status.name() );
			intent.putExtra( "com.example.Songs.extra.FILE", fromUri );
			broadcastManager.sendBroadcast( intent );

			if( listener != null )
			{
				listener.onStatusChanged( fromUri, status );
			}
		}
	};

	/**
	 * A null or empty name is ignored; a null map removes the entry. For example,
	 * registerCache("a", m) and then registerCache("a", null) leaves nothing registered under "a".
	 */
	public static void registerCache( String fileName, AudioCacheMap cache ) // register cache as waiting for service to pick up
	{
		if( fileName != null && fileName.length() > 0 )
		{
			if( caches == null )
			{
				caches = new ConcurrentHashMap<>();
			}
			if( caches != null )
			{
				if( cache != null )
				{
					caches.put( fileName, cache );
				}
				else
				{
					caches.remove( fileName );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache( String fileName )
	{
		AudioCacheMap result = null;
		if( fileName != null && fileName.length() > 0 && caches != null )
		{
			result = caches.get( fileName );
		}
		return result;
	}

	/**
	 * Does nothing unless the cache is dirty; startSaver also drops the request when
	 * currentFileName is empty or a save for that name is still running.
	 */
	private void saveCurrentCache()
	{
		if( hasChangedSinceSave() )
		{
			startSaver( currentFileName, cache ); // save current file
		}
	}
	/**
	 * Writes a "notfound_" plus file name flag into the private "AudioCacheService" preferences.
	 * mergeAndDeleteCache reads the same key and will not start another merge load for that file.
	 * apply writes asynchronously, and an empty or null name writes nothing.
	 */
	private static void markNotFound( Context context, String fileName )
	{
		if( fileName != null && fileName.length() > 0 )
		{
			SharedPreferences sharedPref = context.getSharedPreferences(
				"AudioCacheService", Context.MODE_PRIVATE );

			if( sharedPref != null )
			{
				SharedPreferences.Editor editor = sharedPref.edit();

				if( editor != null )
				{
					editor.putBoolean( "notfound_" + fileName, true );
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is registered before the saver starts, and savingFileName is set before the start,
	 * so a second request for the same name is dropped until the result arrives.
	 * startForegroundService obliges the saver to call startForeground promptly on Android O and
	 * later.
	 */
	private void startSaver( String fileName, AudioCacheMap cache )
	{
		if( fileName != null && fileName.length() > 0 && cache != null && !fileName.equals( savingFileName ) )
		{
			Intent intent = new Intent( this, AudioCacheSaver.class );

			registerCache( fileName, cache );
			intent.putExtra( "com.example.Songs.extra.FILENAME", fileName );
			savingFileName = fileName;
			ContextCompat.startForegroundService( this, intent );
		}
	}

	/**
	 * With no map registered under the name, the current map (with merge set) or else an empty one
	 * is registered under it, and the loader is started. When LOADED arrives, this method runs
	 * again with merge set, so the registered map is picked and the in-memory entries are merged
	 * into it.
	 */
	private void setCurrentCache( String fileName, boolean merge )
	{
		AudioCacheMap registeredCache = getCache( fileName );

		if( registeredCache == null )
		{
			// With merge off, a fresh empty map replaces the current one. changeFile has already
			// registered the old map under its old name for the saver, so dropping the reference
			// here does not lose it.
			if( !merge || this.cache == null )
			{
				this.cache = new AudioCacheMap( cacheListener );
			}
			this.cache.statusListener = this.statusListener;

			// Registering before starting the loader means a later LOADED for this name always
			// finds a registered map. If the loader put a different map there, the second call
			// merges this one into it; if the map is still this one, the identity check skips the
			// merge.
			registerCache( fileName, this.cache );

			startLoader( fileName );
		}
		else
		{
			// Listeners are moved onto the registered map so its deletes and status changes reach
			// this service once it becomes current.
			registeredCache.deleteListener = this.cacheListener;
			registeredCache.statusListener = this.statusListener;
			if( merge && this.cache != null )
			{
				if( registeredCache != this.cache )
				{
					registeredCache.merge( this.cache );
				}
			}
			this.cache = registeredCache;
		}
		// Set only after the map is chosen, in both branches; receivers compare incoming file
		// names against this value.
		currentFileName = fileName;
	}

	/**
	 * For example, lastChangeTime 1500 and lastSaveTime 1200 gives true; equal values, or a save
	 * stamped after the last change, give false.
	 */
	private boolean hasChangedSinceSave()
	{
		boolean result = lastChangeTime > lastSaveTime;
		return result;
	}
	/**
	 * Returns true when the song is already pending, already cached with its file on disk, or
	 * newly queued. It returns false for a null cache, a null or empty URI, or unavailable storage
	 * when the song is not cached.
	 */
	public final boolean enqueueDownload( String songUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
	{
		boolean result = false;

		// A download that is already tracked is not started twice, and the caller is still told it
		// succeeded.
		if( isPending( songUri ) )
		{
			result = true;
		}
		else
		{
			if( cache != null && songUri != null && songUri.length() > 0 )
			{
				boolean alreadyInCache = false;
				boolean queued = false;
				// overwrite skips this check entirely. If the cache lists the song but the file is
				// gone from disk, alreadyInCache stays false and the song is downloaded again.
				if( !overwrite && cache.isInCache( songUri ) )
				{
					String filename = cache.getPath( songUri );

					if( new File( filename ).exists() )
					{
						cache.setStatus( songUri, CacheItem.Status.READY );
						alreadyInCache = true;

						Intent reply = new Intent(); // answer with a message saying that the file is already in cache
						reply.setAction( "com.example.Songs.AudioCache.broadcast.ALREADY_IN_CACHE" );
						reply.addCategory( Intent.CATEGORY_DEFAULT );
						reply.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
						reply.putExtra( "com.example.Songs.extra.TO_PATH", filename );
						broadcastManager.sendBroadcast( reply );
						result = true;
					}
				}
				if( !alreadyInCache && CacheSettings.isStorageAvailable() )
				{
					Notification notification = getNotificationBuilder()
							.setContentText( "" ).build();

					// Raised before startForeground, once per queued download. The DOWNLOADED,
					// CANCELLED and ERROR handlers lower it, and the service leaves the foreground
					// only when it reaches 0.
					activeDownloads++;
					// Reusing one notification id means repeated downloads update a single
					// foreground notification instead of stacking new ones.
					startForeground( R.id.audio_download_notification, notification );

					cache.setStatus( songUri, CacheItem.Status.QUEUED );

					// mkdirs returns false when the folder already exists, so the result is
					// ignored.
					new File( cache.getFolder() ).mkdirs(); // create folder if needed
					// A new file name is stored before getPath is read, so TO_PATH below points at
					// the freshly generated name, not at any earlier file of the song.
					String filename = cache.generateFileName( songUri ); // generate new filename
					cache.setFileName( songUri, filename );
					Intent intent = new Intent( AudioCacheService.this, FileDownloader.class );
					intent.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
					intent.putExtra( "com.example.Songs.extra.TO_PATH", cache.getPath( songUri ));
					intent.putExtra( "com.example.Songs.extra.ACCEPT_HEADER","audio/*" );
					intent.putExtra( "com.example.Songs.extra.AUTOPLAY", autoplay );
					// The downloader echoes this name back as AUDIO_CACHE_FILENAME, and
					// FileDownloaderReceiver uses it to tell this service's downloads from those
					// of other cache files.
					intent.putExtra( "com.example.Songs.extra.AUDIO_CACHE_FILENAME", currentFileName ); // references the original caller file cache
					intent.putExtra( "com.example.Songs.extra.TIMESTAMP", System.currentTimeMillis() ); // ensures that the intent is different even if other entries are the same
					if( autoplayIntent != null )
					{
						intent.putExtra( "com.example.Songs.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra( "com.example.Songs.extra.OVERWRITE", false );

					ArrayList<String> mimes = new ArrayList<String>();
					mimes.add( "text/html" );
					intent.putStringArrayListExtra( "com.example.Songs.extra.UNACCEPTABLE_MIME_TYPES", mimes );

					startService( intent );

					// Added after the downloader starts; the DOWNLOADING handler may add it again,
					// which the set ignores.
					addPending( songUri );

					queued = true;
				}
				result = alreadyInCache || queued;
			}
		}
		return result;
	}

	/**
	 * Channel id "audio_cache" must match the channel created in onCreate, or the notification is
	 * not shown on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( notificationBuilder == null ) // builder not yet created
		{
			notificationBuilder = new NotificationCompat
				.Builder( getApplicationContext(), "audio_cache" )
				.setContentTitle( getString( R.string.status_downloading ) )
				.setCategory( NotificationCompat.CATEGORY_SERVICE )
				.setSmallIcon( android.R.drawable.stat_sys_download )
				.setTicker( "" )
				.setOnlyAlertOnce( true )
				.setOngoing( true )
				.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache there is no dirty check: the current map is saved under the given
	 * name, even when that name differs from currentFileName.
	 */
	private void saveCache( String fileName )
	{
		startSaver( fileName, cache );
	}

	/**
	 * All three outcomes ignore names other than savingFileName, then clear it and start any
	 * deferred load. Only SAVED stamps lastSaveTime, so after a cancel or an error the cache stays
	 * dirty and the next saveCurrentCache tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			String action = intent.getAction();

			if( "com.example.Songs.AudioCacheSaver.broadcast.SAVED".equals( action ) )
			{
				String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName )) // no longer in progress
				{
					// Stamped when the result arrives, not when the save began.
					lastSaveTime = System.currentTimeMillis();

					Intent reply = new Intent();
					reply.setAction( "com.example.Songs.AudioCache.broadcast.SAVED" );
					reply.addCategory( Intent.CATEGORY_DEFAULT );
					reply.putExtra( "com.example.Songs.extra.FILENAME", filename );

					broadcastManager.sendBroadcast( reply );

					savingFileName = "";

					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						// A load waiting for this save to finish is started now; startLoader
						// clears pendingFileName itself when the names match.
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if( "com.example.Songs.AudioCacheSaver.broadcast.CANCELLED".equals( action ))
			{
				String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName )) // no longer in progress
				{
					broadcastCancelled( filename );

					savingFileName = "";

					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
			else if( "com.example.Songs.AudioCacheSaver.broadcast.ERROR".equals( action ))
			{
				String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
				if( filename != null && filename.equals( savingFileName )) // no longer in progress
				{
					broadcastError();

					savingFileName = "";

					if( pendingFileName != null && pendingFileName.length() > 0 )
					{
						startLoader( pendingFileName );
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * ArraySet keeps each URI once, so adding it from both enqueueDownload and the DOWNLOADING
	 * handler still needs just one removal.
	 */
	private void addPending( String songUri )
	{
		if( pendingDownloads == null )
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add( songUri );
	}

	/**
	 * Handles results from AudioCacheUpdater, which the download receiver starts for songs of
	 * other cache files. The song URI arrives in the KEY extra, not FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, final Intent intent )
		{
			String action = intent.getAction();

			if( "com.example.Songs.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.KEY" );
				if( songUri != null && songUri.length() > 0 )
				{
					String filename = intent.getStringExtra( "com.example.Songs.extra.PATH" );
					boolean autoplay = intent.getBooleanExtra ( "com.example.Songs.extra.AUTOPLAY", false );
					if( autoplay )
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.Songs.extra.AUTOPLAY_INTENT" );
						if( autoplayIntent != null )
						{
							try
							{
								// Autoplay fires before the pending check, so it runs even for
								// downloads this service does not track.
								autoplayIntent.send();
							}
							catch( android.app.PendingIntent.CanceledException e )
							{
								// the recipient no longer exists
							}
						}
					}

					// Only tracked downloads lower activeDownloads, so the counter stays tied to
					// downloads this service raised it for.
					if( isPending( songUri ) )
					{
						pendingDownloads.remove( songUri );
						if( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}

						broadcastDownloaded( songUri, filename );

						activeDownloads--; // managed downloads only for this service!
						// For example, with two downloads the count goes 2 to 1 with no effect,
						// then 1 to 0, which saves the dirty cache and stops the foreground with
						// its notification removed. The clamp keeps a negative count from carrying
						// into later downloads.
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground( true );
						}
					}
					else
					{
						// in this case only notify the service has done the update
						broadcastDownloaded( songUri, filename );
					}
				}
			}
			else if( "com.example.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals( action ))
			{
				// A cancelled update is only removed from the bookkeeping; no broadcast is sent.
				String songUri = intent.getStringExtra( "com.example.Songs.extra.KEY" );
				if( songUri != null && songUri.length() > 0 )
				{
					if( isPending( songUri ) )
					{
						pendingDownloads.remove( songUri );
						if( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}

						activeDownloads--; // managed downloads only for this service!
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground( true );
						}
					}
				}
			}
			else if( "com.example.Songs.AudioCacheUpdater.broadcast.ERROR".equals( action ))
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.KEY" );
				if( songUri != null && songUri.length() > 0 )
				{
					if( isPending( songUri ) )
					{
						pendingDownloads.remove( songUri );
						if( pendingDownloads.isEmpty() )
						{
							pendingDownloads = null;
						}

						activeDownloads--; // managed downloads only for this service!
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground( true );
						}
					}
				}
			}
		}
	}
	/**
	 * Handles loader results in two modes chosen by MERGE_AND_DELETE. Merge mode folds another
	 * cache file into the current map and removes that file. Normal mode adopts a load of
	 * currentFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.example.Songs.AudioCacheLoader.broadcast.LOADED".equals( action ) ) 
			{
				String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
				if( filename != null && filename.length() > 0 )
				{
					boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Songs.extra.MERGE_AND_DELETE", false );
					if( mergeAndDelete )
					{
						boolean merged = false;
						// A merge load of the current file itself, or one with no registered map,
						// changes nothing and sends no LOADED broadcast.
						if( filename != null && filename.length() > 0 && !filename.equals( currentFileName) )
						{
							AudioCacheMap loadedCache = getCache( filename );

							if( loadedCache != null )
							{
								loadedCache.deleteListener = cacheListener;
								loadedCache.statusListener = statusListener;
								// The loaded map takes in the current entries and then becomes
								// current, so entries from both files end up in one map.
								if( loadedCache != cache && cache != null )
								{
									loadedCache.merge( cache );
								}
								cache = loadedCache;

								// register the merged cache under the current file name
								registerCache( currentFileName, cache );

								// delete the merged cache file, if any
								File file = getFileStreamPath( filename );
								// getFileStreamPath resolves the name inside the app's private
								// files folder. The file is deleted asynchronously, and the
								// listener ignores whether the delete worked.
								String target = file.getAbsolutePath();
								if( file.exists() )
								{
									// signal a delete request
									new DeleteFileTask( new DeleteFileTask.Listener()
									{
										@Override
										public final void onDeleteFinished( boolean deleted )
										{
										}
									}).execute( target );
								}
								// The not-found flag is set even while the delete is still running
								// or has failed, so mergeAndDeleteCache will not load this file
								// again.
								markNotFound( AudioCacheService.this, filename );

								if( caches != null )
								{
									// The old name is dropped from the registry, so the merged map
									// stays reachable only under currentFileName.
									caches.remove( filename );
								}

								merged = true;
							}
						}
						if( merged )
						{
							// Stamping a change makes the merged result eligible for the next
							// save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
						}
					}
					else // load of the current cache
					{
						// Only a load of the current file is adopted. A load finished for another
						// name only clears loadingFileName, and its registered map stays in the
						// registry.
						if( filename.equals( currentFileName ) )
						{
							// merge true folds entries added while the load was running into the
							// loaded map instead of dropping them.
							setCurrentCache( filename, true );

							if( filename.equals( pendingFileName ) )
							{
								pendingFileName = ""; // no longer need
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded( filename );
							loadingFileName = "";
						}
						else if( filename.equals( loadingFileName ) ) // no longer in progress
						{
							loadingFileName = "";
						}
					}
				}
			}
			else if( "com.example.Songs.AudioCacheLoader.broadcast.CANCELLED".equals( action )) 
			{
				String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
				if( filename != null && filename.equals( loadingFileName )) // no longer in progress
				{
					broadcastCancelled( filename );
					loadingFileName = "";
				}
			}
			else if( "com.example.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action )) 
			{
				// In merge mode a missing file is flagged so it is not tried again. In normal mode
				// it counts as a load error, but only for the load in progress.
				String filename = null; // null => no error to report
				filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );

				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Songs.extra.MERGE_AND_DELETE", false );
				if( mergeAndDelete )
				{
					markNotFound( AudioCacheService.this, filename );
				}
				else
				{
					if( filename != null && filename.equals( loadingFileName )) // no longer in progress
					{
						// not found is treated as an error in this context
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if( "com.example.Songs.AudioCacheLoader.broadcast.ERROR".equals( action )) 
			{
				String filename = null; // null => no error to report
				filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );

				// Merge-mode errors are dropped without setting the not-found flag, so a later
				// mergeAndDeleteCache may try the same file again.
				boolean mergeAndDelete = intent.getBooleanExtra( "com.example.Songs.extra.MERGE_AND_DELETE", false );
				if( !mergeAndDelete )
				{
					if( filename != null && filename.equals( loadingFileName )) // no longer in progress
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Sends ERROR with an empty FILE extra. The downloader error path puts its message into FILE
	 * instead, and broadcastErrorMessage uses ERROR_MESSAGE, so receivers see three shapes of the
	 * same action.
	 */
	final void broadcastError()
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.ERROR" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FILE", "" ); // no file information
		broadcastManager.sendBroadcast( reply );
	}
	/**
	 * A name equal to loadingFileName is dropped, so repeated LOAD_CACHE requests start a single
	 * load. It uses plain startService, unlike the saver.
	 */
	final void startLoader( String fileName )
	{
		if( fileName != null && fileName.length() > 0 && !fileName.equals( loadingFileName ) )
		{
			Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.example.Songs.extra.FILENAME", fileName );

			loadingFileName = fileName;
			startService( intent );

			if( fileName.equals( pendingFileName ))
			{
				pendingFileName = ""; // no longer need
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver // listen to the broadcasts from FileDownloader for audio items known by current AudioCacheService instance
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			String fileSetName = intent.getStringExtra( "com.example.Songs.extra.AUDIO_CACHE_FILENAME" );
			// True only when the download was queued by this service for the file still current.
			// Otherwise a broadcast is handled only if the current map already knows the song.
			boolean wasAudioCacheServiceFile = fileSetName != null && fileSetName.equals( currentFileName );
			if( "com.example.Songs.FileDownloader.broadcast.DOWNLOADING".equals( action )) // sent when the download starts
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );

				if( songUri != null && songUri.length() > 0 )
				{
					if( wasAudioCacheServiceFile || cache.hasItem( songUri ) )
					{
						String path = intent.getStringExtra( "com.example.Songs.extra.TO_PATH" );
						cache.setStatus( songUri, CacheItem.Status.DOWNLOADING );
						// A download for another index file is not made one of this service's own.
						if( wasAudioCacheServiceFile )
						{
							// Only downloads of the current file become tracked here, so a
							// download for another index file never lowers this service's counter.
							addPending( songUri );
						}

						Intent reply = new Intent();
						reply.setAction( "com.example.Songs.AudioCache.broadcast.DOWNLOADING" );
						reply.addCategory( Intent.CATEGORY_DEFAULT );
						reply.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
						reply.putExtra( "com.example.Songs.extra.TO_PATH", path );
						broadcastManager.sendBroadcast( reply );
					}
				}
			}
			if( "com.example.Songs.FileDownloader.broadcast.DOWNLOADED".equals( action ))
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );
				if( songUri != null && songUri.length() > 0 )
				{
					if( wasAudioCacheServiceFile || cache.hasItem( songUri ) )
					{
						String path = intent.getStringExtra( "com.example.Songs.extra.TO_PATH" );

						cache.setDownloaded( songUri, true );
						cache.setStatus( songUri, CacheItem.Status.DOWNLOADED );

						boolean autoplay = intent.getBooleanExtra ( "com.example.Songs.extra.AUTOPLAY", false );
						if( autoplay )
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.Songs.extra.AUTOPLAY_INTENT" );
							if( autoplayIntent != null )
							{
								try
								{
									autoplayIntent.send();
								}
								catch( android.app.PendingIntent.CanceledException e )
								{
									// the recipient no longer exists
								}
							}
						}

						// Read before the song is removed from pendingDownloads below; read
						// afterwards, isPending would always be false.
						boolean wasManaged = wasAudioCacheServiceFile || isPending( songUri );

						if( pendingDownloads != null )
						{
							pendingDownloads.remove( songUri );
							if( pendingDownloads.isEmpty() )
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded( songUri, path );

						// Example: a tracked download with activeDownloads at 1 drops the count to
						// 0, which saves the dirty cache and ends the foreground; an untracked one
						// leaves the count alone.
						if( wasManaged ) // download completed
						{
							activeDownloads--; // managed downloads only for this service!
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground( true );
							}
						}
					}
					// The cache file that owns the download is not the current one, so
					// AudioCacheUpdater is started to record it in that file. This happens even
					// when the current map also holds the song and was updated above.
					if( !wasAudioCacheServiceFile ) // in this case we need to fire up an Updater
					{
						String path = intent.getStringExtra( "com.example.Songs.extra.TO_PATH" );

						if( fileSetName != null && !fileSetName.isEmpty() &&
								songUri != null && !songUri.isEmpty() &&
								path != null && !path.isEmpty() )
						{
							Intent updaterIntent = new Intent( "com.example.Songs.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class );
							if( intent != null )
							{
								// All the downloader's extras are copied first, and the three puts
								// after them overwrite any keys with the same names.
								updaterIntent.putExtras( intent.getExtras() );
							}
							updaterIntent.putExtra( "com.example.Songs.extra.AUDIO_CACHE_FILENAME", fileSetName );
							updaterIntent.putExtra( "com.example.Songs.extra.KEY", songUri );
							updaterIntent.putExtra( "com.example.Songs.extra.PATH", path);

							// pass the parameters to the Updater instance
							ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
						}
					}
				}
			}
			else if( "com.example.Songs.FileDownloader.broadcast.PROGRESS".equals( action ))
			{
				// Progress only updates the notification; the cache's own progress value is not
				// touched here.
				String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );

				if( songUri != null && songUri.length() > 0 )
				{
					if( wasAudioCacheServiceFile || cache.hasItem( songUri ) )
					{
						String filename = "";

						long progressBytes = intent.getLongExtra( "com.example.Songs.extra.PROGRESS_BYTES", 0 );
						long totalBytes = intent.getLongExtra( "com.example.Songs.extra.TOTAL_BYTES", 0 );

						String toPath = intent.getStringExtra( "com.example.Songs.extra.TO_PATH" );
						if( toPath != null )
						{
							// Keeps the last path segment, trying '/' first and then '\\'. For
							// example "/data/music/song.mp3" becomes "song.mp3", and a path with
							// neither separator is kept whole.
							int i = toPath.lastIndexOf( '/' );
							if( i < 0 )
							{
								i = toPath.lastIndexOf( '\\' );
							}
							if( i >= 0 )
							{
								toPath = toPath.substring( i + 1 );
							}
							filename = toPath;
						}

						// When TOTAL_BYTES and PROGRESS_BYTES are missing, both default to 0.
						Notification notification = getNotificationBuilder()
								.setContentText( filename )
								.setProgress( (int)totalBytes, (int)progressBytes, false ).build();
						// The same id as startForeground, so this replaces the foreground
						// notification rather than adding a second one.
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
			}
			else if( "com.example.Songs.FileDownloader.broadcast.CANCELLED".equals( action ))
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );

				if( songUri != null && songUri.length() > 0 )
				{
					if( wasAudioCacheServiceFile || cache.hasItem( songUri ) )
					{
						// A cancel only sets the status and the counters; it sends no broadcast of
						// its own beyond the status change.
						cache.setStatus( songUri, CacheItem.Status.CANCELLED );

						if( wasAudioCacheServiceFile || isPending( songUri ) )
						{
							if( pendingDownloads != null )
							{
								pendingDownloads.remove( songUri );
								if( pendingDownloads.isEmpty() )
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--; // managed downloads only for this service!
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground( true );
							}
						}
					}
				}
			}
			else if( "com.example.Songs.FileDownloader.broadcast.ERROR".equals( action ))
			{
				String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );

				if( songUri != null && songUri.length() > 0 )
				{
					if( wasAudioCacheServiceFile || cache.hasItem( songUri ) )
					{
						cache.setStatus( songUri, CacheItem.Status.ERROR );

						// A non-empty downloader message is forwarded in the FILE extra; otherwise
						// the generic error with an empty FILE is sent.
						String message = intent.getStringExtra( "com.example.Songs.extra.ERROR_MESSAGE" );
						if( message != null && message.length() > 0 )
						{
							Intent reply = new Intent();
							reply.setAction( "com.example.Songs.AudioCache.broadcast.ERROR" );
							reply.addCategory( Intent.CATEGORY_DEFAULT );
							reply.putExtra( "com.example.Songs.extra.FILE", message );
							broadcastManager.sendBroadcast( reply );
						}
						else
						{
							broadcastError();
						}

						if( wasAudioCacheServiceFile || isPending( songUri ) )
						{
							if( pendingDownloads != null )
							{
								pendingDownloads.remove( songUri );
								if( pendingDownloads.isEmpty() )
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--; // managed downloads only for this service!
							if( activeDownloads <= 0 )
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground( true );
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Null-safe on both the set and the key; returns false before any download has been tracked.
	 */
	final boolean isPending( String key )
	{
		boolean result = pendingDownloads != null && key != null && pendingDownloads.contains( key );
		return result;
	}

	/**
	 * Never overwrites and never autoplays.
	 */
	public final boolean downloadFile( String songUri )
	{
		boolean result = enqueueDownload( songUri, false, false, null );
		return result;
	}

	/**
	 * Only QUEUED or DOWNLOADING songs get a cancel request; other states do nothing. Status and
	 * counters change later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload( String songUri )
	{
		if( cache != null && songUri != null && songUri.length() > 0 )
		{
			CacheItem.Status status = cache.getStatus( songUri );
			if( status == CacheItem.Status.QUEUED || // download has not started
					status == CacheItem.Status.DOWNLOADING ) // download has started
			{
				final Intent intent = new Intent( "com.example.Songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
				intent.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
				intent.putExtra( "com.example.Songs.extra.TIMESTAMP", System.currentTimeMillis() ); // ensures that the intent is different even if other entries are the same
				intent.putExtra( "com.example.Songs.extra.AUDIO_CACHE_FILENAME", currentFileName ); // references the original caller file cache

				startService( intent );
			}
		}
	}
	/**
	 * filename must be non-null. Files flagged not-found and the current file are skipped;
	 * otherwise a merge-mode load starts, and the loader receiver does the merge and the delete.
	 */
	public final void mergeAndDeleteCache( String filename )
	{
		if( filename.length() > 0 )
		{
			boolean notFound = false;
			if( filename.length() > 0 )
			{
				SharedPreferences sharedPref = getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE );
				if( sharedPref != null )
				{
					notFound = sharedPref.getBoolean( "notfound_" + filename, false );
				}
			}
			if( !notFound && !filename.equals( currentFileName ) )
			{
				// changes only processed for a different cache
				// and only if the cache is not marked in not found state

				Intent intent = new Intent( this, AudioCacheLoader.class );
				intent.putExtra( "com.example.Songs.extra.FILENAME", filename );
				intent.putExtra( "com.example.Songs.extra.MERGE_AND_DELETE", true ); // mark for delete!
				startService( intent );
			}
		}
	}

	/**
	 * Returns true as soon as the song is in the cache. The real delete result arrives later
	 * through the listener as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteFromCache( final String fromUri )
	{
		boolean result = false;

		if( cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable() )
		{
			if( cache.isInCache( fromUri ) )
			{
				result = true;

				final String path = cache.getPath( fromUri ); // get the full filepath to delete

				if( path != null && path.length() > 0 )
				{
					if( new File( path ).exists() )
					{
						// The map is held here, as onDestroy may clear cache before the delete ends.
						final AudioCacheMap deletingCache = cache;
						// signal a delete request
						new DeleteFileTask( new DeleteFileTask.Listener()
						{
							@Override
							public final void onDeleteFinished( boolean deleted )
							{
								if( deleted )
								{
									deletingCache.setDownloaded( fromUri, false );
									deletingCache.setStatus( fromUri, CacheItem.Status.READY );
									broadcastDeleted( fromUri, path );
								}
								else
								{
									broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
								}
							}
						}).execute( path );
					}
					else
					{
						// treat as successful: the file no longer exists
						cache.setDownloaded( fromUri, false );
						cache.setStatus( fromUri, CacheItem.Status.READY );
					}
				}
			}
		}
		return result;
	}

	/**
	 * filename must be non-null. For example, with current "a" and a call with "b", map "a" is
	 * registered and saved, then an empty map is bound to "b" and its load starts. With current ""
	 * the existing contents are adopted under "b". Passing "a" again does nothing.
	 */
	public final void changeFile( String filename ) 
	{
		if( filename.length() > 0 )
		{
			boolean needChange = true;
			if( cache != null )
			{
				if( filename.equals( currentFileName ) )
				{
					needChange = false;
				}
				else if( currentFileName == null || currentFileName.length() <= 0 )
				{
					// no current cache file: take over the current contents
					setCurrentCache( filename, true );
					needChange = false;
				}
				else
				{
					// Registering under the old name keeps the map reachable for the saver after
					// setCurrentCache replaces cache.
					registerCache( currentFileName, cache );
					saveCache( currentFileName );
				}
			}
			if( needChange ) // change to a different cache
			{
				setCurrentCache( filename, false );
			}
		}
	}
	/**
	 * This getter and the ones below fall back to defaults (false, "", CacheItem.empty(), no-op)
	 * when cache is null, which is the state after onDestroy.
	 */
	public final boolean hasItem( String fromUri )
	{
		boolean result = false;
		if( cache != null )
		{
			result = cache.hasItem( fromUri );
		}
		return result;
	}

	public final boolean isInCache( String fromUri )
	{
		boolean result = false;
		if( cache != null )
		{
			result = cache.isInCache( fromUri );
		}
		return result;
	}

	public final String getPath( String fromUri )
	{
		String result = "";
		if( cache != null )
		{
			result = cache.getPath( fromUri );
		}
		return result;
	}

	public final CacheItem getItem( String fromUri )
	{
		CacheItem result;
		if( cache != null )
		{
			result = cache.getItem( fromUri );
		}
		else
		{
			result = CacheItem.empty();
		}
		return result;
	}

	public final void setProgress( String songUri, int value )
	{
		if( cache != null )
		{
			cache.setProgress( songUri, value );
		}
	}

	public final void setStatus( String songUri, CacheItem.Status status )
	{
		if( cache != null )
		{
			cache.setStatus( songUri, status );
		}
	}

	public final void setDownloaded( String songUri, boolean value )
	{
		if( cache != null )
		{
			cache.setDownloaded( songUri, value );
		}
	}

	/* Service methods */

	@Override
	public IBinder onBind( Intent intent )
	{
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>( this );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained first because every receiver registration below and every broadcast depends on
		// it.
		broadcastManager = LocalBroadcastManager.getInstance( this );

		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );

		// setup notification
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			// create a notification channel for Oreo and above phones
			NotificationChannel channel =
			new NotificationChannel( "audio_cache",
				getString( R.string.audio_manager_notification_channel ),
				NotificationManager.IMPORTANCE_LOW );

			// Configure the notification channel
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			// IMPORTANCE_LOW with lights, vibration and badge turned off keeps download
			// notifications quiet; the id "audio_cache" matches getNotificationBuilder.
			notificationManager.createNotificationChannel( channel );
		}

		// EMPTY is treated like null, because statusListener is assigned right after on whatever
		// map remains.
		if( cache == null || cache == AudioCacheMap.EMPTY )
		{
			cache = new AudioCacheMap( cacheListener );
		}
		this.cache.statusListener = statusListener;

		// Each receiver is created and registered only while its field is null, so each is
		// registered once per instance.
		if( downloaderReceiver == null )
		{
			// monitors the status of downloads

			IntentFilter filter = new IntentFilter( "com.example.Songs.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.example.Songs.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.example.Songs.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.example.Songs.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.example.Songs.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null )
			{
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if( saverReceiver == null )
		{
			// monitors the status of saves

			IntentFilter filter = new IntentFilter( "com.example.Songs.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.example.Songs.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.example.Songs.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if( saverReceiver != null )
			{
				broadcastManager.registerReceiver( saverReceiver, filter );

				savingFileName = "";
			}
		}
		if( loaderReceiver == null )
		{
			// monitors the status of loads
			IntentFilter filter = new IntentFilter( "com.example.Songs.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.example.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.example.Songs.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.example.Songs.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if( loaderReceiver != null )
			{
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFileName = "";
			}
		}
		if( updaterReceiver == null )
		{
			// monitors the status of updates

			IntentFilter filter = new IntentFilter( "com.example.Songs.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.example.Songs.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.example.Songs.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null )
			{
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before cache is cleared, so a late broadcast cannot reach a
		// null cache.
		if( downloaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		if( saverReceiver != null )
		{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}
		if( loaderReceiver != null )
		{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}
		if( updaterReceiver != null )
		{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// The saver receiver is already gone, so the SAVED result of this final save does not
		// update this instance.
		saveCurrentCache();

		if( cache != null )
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the
		// service started.
		String action = intent.getAction();
		if( action.equals( "com.example.Songs.AudioCache.action.START" ) )
		{
			// kick the service
		}
		else if( action.equals( "com.example.Songs.AudioCache.action.SAVE_CACHE" ))
		{
			String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
			// A missing or empty FILENAME falls back to the current file.
			if( (filename == null || filename.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0 )
			{
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless the cache is dirty.
			boolean saveOnlyIfChanged = intent.getBooleanExtra( "com.example.Songs.extra.ONLY_IF_CHANGED", false );
			if( !saveOnlyIfChanged || hasChangedSinceSave() )
			{
				saveCache( filename );
			}
		}
		else if( action.equals( "com.example.Songs.AudioCache.action.LOAD_CACHE" ))
		{
			String filename = intent.getStringExtra( "com.example.Songs.extra.FILENAME" );
			if( (filename == null || filename.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0 )
			{
				filename = currentFileName;
			}

			startLoader( filename );
		}
		else if( action.equals( "com.example.Songs.AudioCache.action.SET_ITEM" ))
		{
			// nothing to do
		}
		else if( action.equals( "com.example.Songs.AudioCache.action.DOWNLOAD" ))
		{
			String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra ( "com.example.Songs.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra ( "com.example.Songs.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "com.example.Songs.extra.AUTOPLAY_INTENT" );

			enqueueDownload( songUri, overwrite, autoplay, autoplayIntent );
		}
		else if( action.equals( "com.example.Songs.AudioCache.action.DELETE" ))
		{
			String songUri = intent.getStringExtra( "com.example.Songs.extra.FROM_URI" );
			deleteFromCache( songUri );
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent rootIntent )
	{
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true makes Android call onRebind for later binds instead of onBind.
		return true;
	}

	/* Messaging area */
	final void broadcastLoaded( String filename )
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.LOADED" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FILENAME", filename );
		// Sent both for loads of the current file and for merged files; FILENAME tells them apart.
		broadcastManager.sendBroadcast( reply );
	}

	final void broadcastDownloaded( final String songUri, final String to_path )
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.DOWNLOADED" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
		reply.putExtra( "com.example.Songs.extra.TO_PATH", to_path );
		broadcastManager.sendBroadcast( reply );
	}

	final void broadcastCancelled( String filename )
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.CANCELLED" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( reply );
	}

	/**
	 * Unlike broadcastError, this sends the message in ERROR_MESSAGE and the song URI in FILE.
	 */
	final void broadcastErrorMessage( final String songUri, final String message )
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.ERROR" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.ERROR_MESSAGE", message );
		reply.putExtra( "com.example.Songs.extra.FILE", songUri );
		broadcastManager.sendBroadcast( reply );
	}

	final void broadcastDeleted( final String songUri, final String filePath )
	{
		Intent reply = new Intent();
		reply.setAction( "com.example.Songs.AudioCache.broadcast.DELETED" );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "com.example.Songs.extra.FROM_URI", songUri );
		reply.putExtra( "com.example.Songs.extra.TO_PATH", filePath );
		broadcastManager.sendBroadcast( reply );
	}
}
