/*
 * Holds only the ResultListener callback type; the private constructor keeps the class from being
 * instantiated.
 */
package com.ObroVex.Songs;

/**
 * A lookup of a track's info on its server.
 */
public final class TrackSearch {

	private TrackSearch() {
	}

	/**
	 * Receives the result, or the page that could not be read with its error code.
	 */
	public interface ResultListener {
		void onResult(SearchResult result);

		void onError(String page, int code);
	}
}
