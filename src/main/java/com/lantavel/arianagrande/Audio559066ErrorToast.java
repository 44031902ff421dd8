/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

final class Audio559066ErrorToast implements Runnable {
    final Audio559066 owner;

    Audio559066ErrorToast(Audio559066 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
