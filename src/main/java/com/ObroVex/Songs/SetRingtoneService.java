/*
 * Handles each request on the IntentService worker thread. open gives a stream for the track, copy
 * writes it into the folder chosen by getDirectory, addToMediaStore registers the copy with the
 * flags of its type, and RingtoneManager then points the default for that type at the new entry. A
 * failure at any step ends in a single ERROR broadcast.
 */
package com.ObroVex.Songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound, one request at a time: copies the
 * asset or remote file into the public folder of that kind of sound, adds the copy to the media
 * store as that kind, makes it the default for the type and broadcasts RINGTONE_SET, or ERROR
 * when the track cannot be read or written.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.example.Songs.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM: 1, 2 or 4.
	 */
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
	private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			// Opened before anything is deleted, so a track that cannot be read leaves the earlier
			// copy and default in place.
			InputStream in = open(item, folder);
			// Named after the last segment of the source's path: a source "tones/bell.mp3" becomes
			// bell.mp3 in the type's folder, so tracks with the same file name share one copy.
			File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)),
					new File(Uri.parse(item.source).getPath()).getName());
			// A copy set before is replaced, together with its media store entry.
			getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
			copy(in, file);
			Uri uri = addToMediaStore(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent setIntent = new Intent(PREFIX + "RINGTONE_SET");
			setIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
			setIntent.putExtra(EXTRA_RINGTONE_URI, uri);
			broadcast(setIntent);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			Intent errorIntent = new Intent(PREFIX + "ERROR");
			errorIntent.putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_not_set, item.title));
			broadcast(errorIntent);
		}
	}

	private static String getDirectory(final int type) {
		// Any type other than notification or alarm, including combined flags, falls back to the
		// ringtones folder.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * An asset under the playlist folder (or at the top when the folder is empty), or a remote
	 * file fetched over HTTP. A live stream has no end to copy.
	 */
	private InputStream open(final AudioItem item, final String folder) throws IOException {
		if (item.isAsset()) {
			// A null folder is treated the same as an empty one.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.source : item.source);
		}
		if (item.trackType != AudioItem.TrackType.REMOTE) {
			throw new IOException("Not a file: " + item.source);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.source).openConnection();
		// getResponseCode sends the request; on success the connection is left open for copy to
		// read, and copy closes the stream.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.source);
		}
		return connection.getInputStream();
	}

	/**
	 * Writes the whole stream to the file and closes both; a failed copy leaves no file.
	 */
	private static void copy(final InputStream in, final File file) throws IOException {
		try {
			// mkdirs is not checked: a missing folder surfaces as the FileOutputStream's
			// IOException, which is rethrown.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			// in is closed on every path, including a failed open of the output file.
			in.close();
		}
	}

	private Uri addToMediaStore(final File file, final String title, final int type) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		// Guessed from the file's extension; null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// Exactly one of the three flags is true for types 1, 2 and 4; any other type sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// A failed insert reaches the ERROR broadcast like any other IOException.
		if (uri == null) {
			throw new IOException("Not added to the media store: " + file);
		}
		return uri;
	}

	private void broadcast(final Intent intent) {
		// Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only filters
		// that hold every one of its categories.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
