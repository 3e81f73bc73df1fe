/*
 * Holds one playlist track: its source, type and display text. It can be passed between components
 * as a Parcelable. Tracks are compared by source, title and type only, and empty() hands out one
 * shared placeholder instance.
 */
package com.ObroVex.Songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of track a playlist's track types array names, in lower case. A playlist entry is
	 * a remote playlist file that expanding replaces with its tracks.
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, PLAYLIST;

		/**
		 * The name is trimmed and upper-cased in Locale.US, so " Remote " gives REMOTE. An unknown
		 * name makes valueOf throw IllegalArgumentException, and a null name throws
		 * NullPointerException at trim.
		 */
		public static TrackType fromName(final String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * This single instance is returned by every call to empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/**
	 * The asset path under the playlist folder, or the URL of a remote file or stream.
	 */
	public String source;
	public TrackType trackType;

	public AudioItem(final String source, final String title, final String description, final TrackType trackType) {
		this.source = source;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True for a live stream, whose URL is worth passing on with the track's name.
	 */
	public boolean isUrl() {
		return trackType.isLiveStream();
	}

	/**
	 * True when the source is fetched over the network: a remote file or a live stream.
	 */
	public boolean isRemote() {
		return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * The same track: the same source, title and type.
	 */
	public boolean isSameAs(final AudioItem other) {
		// Description, artist, album and year are not compared, and a null other is never the
		// same.
		return other != null && trackType == other.trackType
				&& equal(source, other.source) && equal(title, other.title);
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same track, while null and non-null do not.
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The write order must match the read order in CREATOR: source, title, description, type
		// name, then artist, album and year.
		out.writeString(source);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls take source,
			// title and description in the order they were written. The type was written with
			// name(), so valueOf needs no trimming here.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
