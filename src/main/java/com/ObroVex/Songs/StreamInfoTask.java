/*
 * Fetches a stream server's comma-separated status page and turns it into a SearchResult, running
 * as TrackInfoTask's lookUp on its background thread. lookUp derives the page URL from the stream
 * URL, requires HTTP 200 and reads the whole body. parse then takes the text between the body tags
 * and fills the result's counts, status, bitrate and title. Any IOException or runtime error
 * thrown here is caught by TrackInfoTask.doInBackground, which hands on SearchResult.empty()
 * instead.
 */
package com.ObroVex.Songs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host and
 * port, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE (the song title may hold commas). A page that can't be fetched or read gives
 * SearchResult.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	/**
	 * DOTALL lets the body span line breaks and CASE_INSENSITIVE accepts <BODY>; the greedy group
	 * runs to the last closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public StreamInfoTask(final Listener listener) {
		super(listener);
	}

	@Override
	protected SearchResult lookUp(final String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			// The server sends the stream itself to a player, and the page to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any other status becomes an IOException, which doInBackground turns into an empty
			// result.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
			}
			// The \A delimiter makes the whole body a single token; an empty body makes next()
			// throw NoSuchElementException, which doInBackground also catches.
			return parse(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		} finally {
			connection.disconnect();
		}
	}

	private static SearchResult parse(final String page) throws IOException {
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps commas of the title in the last field: "5,1,9,100,7,128,Song, Part
		// 2" gives the title "Song, Part 2" and bitrate 128.
		String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (fields.length < 7) {
			throw new IOException("Not a status page: " + page);
		}
		SearchResult result = new SearchResult(fields[6].trim());
		// A non-numeric field throws NumberFormatException, caught upstream as a RuntimeException.
		result.currentListeners = Integer.parseInt(fields[0].trim());
		result.streamStatus = Integer.parseInt(fields[1].trim());
		result.peakListeners = Integer.parseInt(fields[2].trim());
		result.maxListeners = Integer.parseInt(fields[3].trim());
		result.uniqueListeners = Integer.parseInt(fields[4].trim());
		result.bitrate = Integer.parseInt(fields[5].trim());
		return result;
	}
}
