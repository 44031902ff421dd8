/*
 * Removes dialog 3 from the outer activity and shows a long toast with the
 * unable-to-get-track-info string, leaving every track info field untouched.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio559045 outer;

	TrackInfoErrorRunnable(Audio559045 outer) {
		this.outer = outer;
	}
	
	public final void run() {
		// The loading dialog could be showing
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
