package com.ObroVex.Songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Looks a track's info up off the main thread and hands the result to its listener on the main
 * thread. A lookup that fails gives SearchResult.empty(); a cancelled task hands on nothing, as
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, SearchResult> {

	public interface Listener {
		void onResult(SearchResult result);
	}

	private final Listener listener;

	protected TrackInfoTask(final Listener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the one parameter that execute was given.
	 */
	protected abstract SearchResult lookUp(P param) throws IOException;

	@Override
	protected SearchResult doInBackground(final P... params) {
		try {
			return lookUp(params[0]);
		} catch (IOException | RuntimeException e) {
			Log.w("TrackInfoTask", "No track info for " + params[0], e);
			return SearchResult.empty();
		}
	}

	@Override
	protected void onPostExecute(final SearchResult result) {
		listener.onResult(result);
	}

	/**
	 * A file's tags as the dialog shows a stream's song, "artist - title", with the bitrate in
	 * kbit/s; empty() when the file has none of them.
	 */
	static SearchResult fromTags(final MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && artist == null && bitrate == null) {
			return SearchResult.empty();
		}
		SearchResult result = new SearchResult(artist == null ? title : title == null ? artist : artist + " - " + title);
		if (bitrate != null) {
			result.bitrate = Integer.parseInt(bitrate) / 1000;
		}
		return result;
	}
}
