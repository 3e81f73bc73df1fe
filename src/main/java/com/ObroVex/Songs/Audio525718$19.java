package com.ObroVex.Songs;

import android.widget.Toast;

final class Audio525718$19 implements Runnable {
    final Audio525718 owner;

    Audio525718$19(final Audio525718 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the long error toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
