/*
 * Reads the settings from the default shared preferences.
 */
package com.ObroVex.Songs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlaybackType getPlaybackType(final Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("playback_type", PlaybackType.STREAM.name());
		// A stored name that is not a PlaybackType constant makes valueOf throw
		// IllegalArgumentException.
		return PlaybackType.valueOf(name);
	}
}
