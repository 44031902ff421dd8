/*
 * Reads the player type from the app's private preferences, with STREAM when none is stored;
 * Enum.valueOf throws IllegalArgumentException for a stored name that is no PlayerType.
 */
package com.lantavel.arianagrande;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("com.lantavel.arianagrande.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
