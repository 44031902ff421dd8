/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

final class Audio559032ErrorToast implements Runnable {

    final Audio559032 owner;

    Audio559032ErrorToast(Audio559032 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
