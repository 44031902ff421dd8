package com.lantavel.arianagrande;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be loaded.
 */
final class Audio559024$19 implements Runnable {
  final Audio559024 owner;

  Audio559024$19(Audio559024 this0) {
	owner = this0;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
