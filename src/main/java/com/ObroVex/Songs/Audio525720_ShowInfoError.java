/*
 * When run, this removes the owner's dialog 3 and shows a long toast saying that track info could
 * not be got.
 */
package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525720_ShowInfoError
implements Runnable {
	final Audio525720 owner;

	Audio525720_ShowInfoError(Audio525720 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed before the toast appears.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
