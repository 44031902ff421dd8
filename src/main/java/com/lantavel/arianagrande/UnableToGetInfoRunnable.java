/*
 * Closes the owner's progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio559057 owner;

    UnableToGetInfoRunnable(Audio559057 owner) { this.owner = owner; }

    @Override
    public final void run() {
        owner.removeDialog(Audio559057.PROGRESS_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
