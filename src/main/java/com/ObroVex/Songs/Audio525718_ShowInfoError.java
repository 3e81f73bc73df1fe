/*
 * When run, this tells the user that track info could not be got: it removes the owner's waiting
 * dialog, then shows a long toast.
 */
package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525718_ShowInfoError implements Runnable {
    final Audio525718 owner;

    Audio525718_ShowInfoError(final Audio525718 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the waiting dialog before showing the long error toast.
        owner.removeDialog(Audio525718.DIALOG_TRACK_INFO_WAITING);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
