/*
 * Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.lantavel.arianagrande;

import android.widget.Toast;

/**
 * Runnable that shows toast.
 */
final class Audio559062ErrorToast implements Runnable {
	final Audio559062 audio;

	Audio559062ErrorToast(final Audio559062 audio) {
		this.audio = audio;
	}

	/*
	 * (non-Javadoc)
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
