/*
 * Gives TrackInfoTask a lookUp for assets: the retriever reads the tags from the asset's
 * descriptor and fromTags turns them into a SearchResult.
 */
package com.ObroVex.Songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its file descriptor, which it closes when done.
 */
public class LocalFileInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public LocalFileInfoTask(final Listener listener) {
		super(listener);
	}

	public LocalFileInfoTask(final TrackMetadataListener listener) {
		super(listener);
	}

	@Override
	protected SearchResult lookUp(final AssetFileDescriptor descriptor) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to the asset's own bytes within the file the
			// descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return fromTags(retriever);
		} finally {
			// Both are released even when setDataSource throws.
			retriever.release();
			descriptor.close();
		}
	}
}
