/*
 * Runnable that closes the track-info progress dialog on owner and shows a long toast saying track
 * info could not be fetched.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

final class Audio559024ErrorToast implements Runnable {
  final Audio559024 owner;

  Audio559024ErrorToast(Audio559024 owner) {
	this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio559024.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
