package com.lantavel.arianagrande;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio559057 audio_559045;

    UnableToGetInfoRunnable(Audio559057 audio) { audio_559045 = audio; }

    @Override
    public final void run() {
        // Dialog 3 is removed here too, matching both paths that show track info.
        audio_559045.removeDialog(3);
        Toast.makeText(audio_559045, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
