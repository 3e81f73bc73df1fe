/*
 * Gives TrackInfoTask a lookUp for remote URLs: MediaMetadataRetriever reads the tags over the
 * network and fromTags builds the result.
 */
package com.ObroVex.Songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags through its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	public RemoteInfoTask(final Listener listener) {
		super(listener);
	}

	public RemoteInfoTask(final TrackMetadataListener listener) {
		super(listener);
	}

	@Override
	protected SearchResult lookUp(final String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// With request headers, the retriever takes the source as a URL rather than a file path.
			retriever.setDataSource(url, new HashMap<String, String>());
			return fromTags(retriever);
		} finally {
			// Released even when setDataSource or fromTags throws.
			retriever.release();
		}
	}
}
