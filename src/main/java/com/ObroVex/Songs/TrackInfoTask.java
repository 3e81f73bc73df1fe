/*
 * Base for track info lookups run as an AsyncTask. A subclass supplies lookUp; doInBackground runs
 * it on the first execute argument and maps any failure to an empty result, and onPostExecute
 * delivers on the main thread. Each task serves one of two listener kinds, fixed by its
 * constructor. A TrackMetadataListener gets the AudioItem that fromTags stored rather than the
 * SearchResult.
 */
package com.ObroVex.Songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Looks a track's info up off the main thread and hands the result to its listener on the main
 * thread. A lookup that fails gives SearchResult.empty(), or null metadata to a
 * TrackMetadataListener; a cancelled task hands on nothing, as
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, SearchResult> {

	public interface Listener {
		void onResult(SearchResult result);
	}

	/**
	 * Exactly one of listener and metadataListener is non-null; onPostExecute branches on
	 * metadataListener.
	 */
	private final Listener listener;
	private final TrackMetadataListener metadataListener;
	/**
	 * Written by fromTags on the background thread and read in onPostExecute; stays null when
	 * fromTags finds no title, artist, album or year, or is never called.
	 */
	private AudioItem metadata;

	protected TrackInfoTask(final Listener listener) {
		this.listener = listener;
		this.metadataListener = null;
	}

	protected TrackInfoTask(final TrackMetadataListener metadataListener) {
		this.listener = null;
		this.metadataListener = metadataListener;
	}

	/**
	 * Looks up the one parameter that execute was given.
	 */
	protected abstract SearchResult lookUp(P param) throws IOException;

	@Override
	protected SearchResult doInBackground(final P... params) {
		try {
			// Only the first parameter is looked up; any further ones are ignored.
			return lookUp(params[0]);
		} catch (IOException | RuntimeException e) {
			Log.w("TrackInfoTask", "No track info for " + params[0], e);
			return SearchResult.empty();
		}
	}

	@Override
	protected void onPostExecute(final SearchResult result) {
		if (metadataListener != null) {
			metadataListener.onTrackMetadata(metadata);
		} else {
			listener.onResult(result);
		}
	}

	/**
	 * A file's tags as the dialog shows a stream's song, "artist - title", with the bitrate in
	 * kbit/s; empty() when the file has none of them. The title, artist, album and year are kept
	 * for a TrackMetadataListener.
	 */
	SearchResult fromTags(final MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// The AudioItem is built when any of the four tags is present, even one the SearchResult
		// text below ignores, such as only an album.
		if (title != null || artist != null || album != null || year != null) {
			metadata = new AudioItem(null, title, null, null);
			metadata.artist = artist;
			metadata.album = album;
			metadata.year = year;
		}
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && artist == null && bitrate == null) {
			return SearchResult.empty();
		}
		// Artist "A" and title "T" give "A - T"; with only one of them, that one alone; a file
		// with only a bitrate gets a null text.
		SearchResult result = new SearchResult(artist == null ? title : title == null ? artist : artist + " - " + title);
		if (bitrate != null) {
			// The tag is in bit/s and integer division truncates: "128000" gives 128, "127999"
			// gives 127.
			result.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return result;
	}
}
