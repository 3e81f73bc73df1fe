/*
 * Holds a fixed list of AudioItems with a current index and a playing order, and moves through it
 * with next and previous according to the shuffle and repeat modes. PlaylistExpander builds the
 * list, either straight from a screen's resource arrays or by fetching M3U files for playlist
 * entries, and PlaylistLoader writes it to a JSON file and reads it back. In SHUFFLE mode next and
 * previous walk the order array, in SEQUENTIAL mode the list itself; currentIndex is a list index
 * either way.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with its current index, shuffle order and repeat mode. Indexes are
 * positions in the list as built; the shuffle order only decides which index next and previous
 * move to.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionMode { AUTOMATIC }

	/**
	 * MANUAL is a user's next; AUTOMATIC is the advance at the end of a track, which repeats the
	 * track in ONE_TRACK mode.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

	/**
	 * Compared by isSamePlaylist and matches; a null id never equals another.
	 */
	public String id;
	public String name;
	public String author;
	public String genre;
	public String description;
	public String coverArt;
	/**
	 * Asset folder of the playlist's asset tracks: the part of the id before its last '/'.
	 */
	public String folder = "";
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Taken as passed to the constructor; nothing in this class adds or removes tracks, so order
	 * keeps one entry per track.
	 */
	private final List<AudioItem> items;
	/**
	 * A permutation of 0 to size-1: the identity until shuffle() rearranges it.
	 */
	private int[] order;
	/**
	 * -1 when no track is current, which is also where a new playlist starts.
	 */
	private int currentIndex = -1;

	Playlist(final String id, final List<AudioItem> items) {
		this.id = id;
		this.items = items;
		// Only a '/' after the first character sets the folder: an id "rock/list" gives "rock",
		// while "list" or "/list" keeps "".
		if (id != null && id.lastIndexOf('/') > 0) {
			folder = id.substring(0, id.lastIndexOf('/'));
		}
		// Starting from the identity keeps SHUFFLE mode playing in list order until shuffle() is
		// called.
		order = new int[items.size()];
		for (int i = 0; i < order.length; ++i) {
			order[i] = i;
		}
	}

	/**
	 * True when the track types name a playlist entry, which only the playlist manager can expand.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Only positions present in both arrays are checked: with three types and two files, the
		// third type is ignored.
		for (int i = 0; i < types.length && i < files.length; ++i) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the playlists that the playlist managers handed to AudioService on their worker threads
	 * through the running service now, so that what follows sees the service's current playlist.
	 */
	public static void syncState() {
		AudioService.applyHandedOverPlaylist();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getSource(final int index) {
		AudioItem item = getItem(index);
		return item != null ? item.source : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		// An index outside the list, such as 5 with three tracks, sets the current index to -1
		// instead of keeping the old one.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(final int index) {
		// The -1 check keeps isCurrentIndex(-1) false when nothing is current.
		return currentIndex != -1 && currentIndex == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Returns the first track that isSameAs the given one, or -1.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfSource(final String source) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).source.equals(source)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same playlist: the same id, whatever its tracks.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same playlist with the same tracks, in the same order, on the same current index.
	 */
	public boolean matches(final Playlist other) {
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); ++i) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(final Playlist other) {
		// Compares the arrays even in SEQUENTIAL mode, where order plays no part in navigation.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * A new random playing order. The current track comes first, so that every other track plays
	 * once before the order ends.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); ++i) {
			// The current track is left out of the shuffle and put back at the front: with five
			// tracks and current 2, [0,1,3,4] may shuffle to [3,0,4,1], giving [2,3,0,4,1]. With
			// no current track every index is shuffled.
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes, random);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; ++i) {
			order[i] = indexes.get(i);
		}
	}

	/**
	 * Moves to the next track of the playing order and returns its index. At the end of the order
	 * it starts again only in ALL_TRACKS mode; otherwise it returns -1 and keeps the index.
	 */
	public int next(final AdvanceType type) {
		if (items.isEmpty()) {
			return -1;
		}
		// Only an AUTOMATIC advance repeats; a MANUAL next in ONE_TRACK mode still moves on.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return currentIndex;
		}
		// With nothing current, the walk starts at the first position of the order. In SEQUENTIAL
		// mode with three tracks and current 2, position 3 is past the end, so OFF and ONE_TRACK
		// return -1 and ALL_TRACKS wraps to 0.
		int position = currentIndex == -1 ? 0 : playingPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playingIndex(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track of the playing order and returns its index. Before the first
	 * track it goes to the last one in ALL_TRACKS mode, and otherwise stays on the first.
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		// Stepping back from the first position gives -1: ALL_TRACKS wraps to the last position,
		// and other modes stay on position 0 and return its track again. ONE_TRACK makes no
		// difference here.
		int position = currentIndex == -1 ? 0 : playingPosition() - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = playingIndex(position);
		return currentIndex;
	}

	private int playingIndex(final int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * The inverse of playingIndex, found by a linear search of order; 0 if the current index is
	 * not in it.
	 */
	private int playingPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return currentIndex;
		}
		for (int i = 0; i < order.length; ++i) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds playlists: a screen's from its four parallel resource arrays, and the playlist
	 * manager's by expanding the playlist entries of those arrays into the tracks they list.
	 * cancel may be called from another thread while expand runs.
	 */
	public static class PlaylistExpander {

		/**
		 * PENDING, then RUNNING during expand, then FINISHED; cancel can turn any state except
		 * FINISHED into CANCELLED.
		 */
		private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public String playlistId;
		public String name;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String author;
		public String genre;
		public String description;
		public String coverArt;

		/**
		 * Collects tracks across fromResources and expand calls; build copies it, so each Playlist
		 * gets its own list.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile so that a cancel from another thread is seen by the loops in expand and
		 * readM3u.
		 */
		private volatile State state = State.PENDING;
		private boolean failed;

		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String name) {
			this.playlistId = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the resource arrays as they are, without expanding any.
		 */
		public PlaylistExpander fromResources(final Context context, final int files, final int titles, final int descriptions, final int types) {
			Resources resources = context.getResources();
			String[] fileNames = resources.getStringArray(files);
			String[] titleNames = resources.getStringArray(titles);
			String[] descriptionTexts = resources.getStringArray(descriptions);
			String[] typeNames = resources.getStringArray(types);
			// Runs over files, so titles, descriptions and types must each be at least as long.
			// The state is left unchanged, so getResult stays null unless expand also runs.
			for (int i = 0; i < fileNames.length; ++i) {
				items.add(new AudioItem(fileNames[i], titleNames[i], descriptionTexts[i], AudioItem.TrackType.fromName(typeNames[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the arrays; each playlist entry is fetched as an M3U file and replaced
		 * by the tracks it lists. A track whose #EXTINF length is negative is a live stream. A
		 * playlist that cannot be fetched fails the whole expansion: getResult then gives null.
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// A cancel before the call adds nothing and leaves the state CANCELLED.
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state != State.CANCELLED; ++i) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						// The playlist entry's description goes to every track read from it; its
						// title is not used.
						readM3u(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			// Together with the synchronized cancel, this decides whether FINISHED or CANCELLED
			// wins; whichever is set first is never overwritten.
			synchronized (this) {
				if (state != State.CANCELLED) {
					state = State.FINISHED;
				}
			}
			return this;
		}

		private void readM3u(final String address, final String description) throws IOException {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Only 200 is accepted; any other code fails the whole expansion through the
				// IOException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				String title = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && state != State.CANCELLED) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// For "#EXTINF:-1,Radio One" the length is "-1", so the next entry is live
						// and titled "Radio One"; for "#EXTINF:120" with no comma the title stays
						// null and the entry's own line becomes its title. The 8 skips the
						// "#EXTINF:" prefix.
						int comma = line.indexOf(',');
						String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
						live = length.startsWith("-");
						title = comma > 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Relative lines are resolved against the M3U file's URL, so a bare file
						// name points into the same folder.
						String source = new URL(url, line).toString();
						items.add(new AudioItem(source, title != null ? title : line, description,
								live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
						// Reset so that an #EXTINF applies only to the first entry after it.
						title = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		public Playlist build() {
			// A new Playlist has no current track, so the shuffle below shuffles every index.
			Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
			playlist.name = name;
			playlist.author = author;
			playlist.genre = genre;
			playlist.description = description;
			playlist.coverArt = coverArt;
			playlist.ownerClassName = ownerClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/**
		 * The expanded playlist, or null when expanding failed or was cancelled.
		 */
		public Playlist getResult() {
			// Each call builds a new Playlist, with a new shuffle in SHUFFLE mode.
			return state == State.FINISHED && !failed ? build() : null;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public synchronized void cancel() {
			if (state != State.FINISHED) {
				state = State.CANCELLED;
			}
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's private files, with the time it was saved, and
	 * reads it back. state may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set from another thread stops the read loop in open.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/**
		 * When the opened file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * Null with the no-argument constructor; write needs a playlist, while open and
		 * readPlaylist do not.
		 */
		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its saved time. A missing file throws FileNotFoundException; a file
		 * that is not a saved playlist leaves the loader failed.
		 */
		public void open(final Context context, final String fileName) throws IOException {
			state = LoadState.LOADING;
			StringBuilder text = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
			try {
				String line;
				// A cancel stops reading; finish then leaves the state CANCELLED, whatever the
				// parse gives.
				while ((line = reader.readLine()) != null && state != LoadState.CANCELLED) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			try {
				json = new JSONObject(text.toString());
				// A file without a timestamp that reads as a number fails as not a saved playlist.
				timestamp = json.getLong("timestamp");
				finish(LoadState.LOADED);
			} catch (JSONException e) {
				e.printStackTrace();
				finish(LoadState.FAILED);
			}
		}

		/**
		 * Keeps CANCELLED once it is set, so a finishing load or save never hides a cancel.
		 */
		private synchronized void finish(final LoadState newState) {
			if (state != LoadState.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * The playlist of the opened file, or null when none was opened.
		 */
		public Playlist readPlaylist(final Context context) throws IOException {
			if (json == null) {
				return null;
			}
			try {
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); ++i) {
					JSONObject track = tracks.getJSONObject(i);
					// A missing title or description comes back null; an unknown trackType name
					// throws IllegalArgumentException, which becomes the IOException below.
					AudioItem item = new AudioItem(track.getString("source"), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist result = new Playlist(json.optString("id", null), items);
				result.name = json.optString("name", null);
				result.author = json.optString("author", null);
				result.genre = json.optString("genre", null);
				result.description = json.optString("description", null);
				result.coverArt = json.optString("coverArt", null);
				result.ownerClassName = json.optString("ownerClassName", null);
				// The shuffle order is not saved, so a SHUFFLE playlist comes back in list order
				// until shuffle() is called.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A saved index outside the tracks read back becomes -1.
				result.setCurrentIndex(json.getInt("currentIndex"));
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a saved playlist", e);
			}
		}

		public void write(final Context context, final String fileName) throws IOException {
			state = LoadState.SAVING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// org.json drops a key whose value is null, so null fields are left out of the
					// file and read back as null by optString.
					tracks.put(new JSONObject().put("source", item.source).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// This save time is what open later reads into timestamp.
				JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("name", playlist.name).put("author", playlist.author)
						.put("genre", playlist.genre).put("description", playlist.description)
						.put("coverArt", playlist.coverArt).put("ownerClassName", playlist.ownerClassName)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", tracks);
				Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(saved.toString());
				} finally {
					writer.close();
				}
				finish(LoadState.SAVED);
			} catch (JSONException e) {
				finish(LoadState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(LoadState.FAILED);
				throw e;
			}
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoadState.FAILED;
		}
	}
}
