/*
 * Runs every shared audio-screen job from AudioScreenTest on the Beeps screen, whose expanded
 * playlist holds the three chimes. The subclass only supplies how this screen names its track-info
 * fields and what its first asset carries.
 */
package com.lantavel.arianagrande;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;

/** The Beeps screen: the shared jobs. */
public class Audio559045Test extends AudioScreenTest<Audio559045> {
    public Audio559045Test() {
        super(Audio559045.class, "Beeps", "Chime G", "Chime B", "Chime D");
    }

    /**
     * Hands Info the screen's fields in Info's order; on this screen the pending load is infoTask,
     * its item infoItem, and the rotation flag trackInfoShowing.
     */
    @Override
    Info info(final Audio559045 s) {
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastBadHtml, s.infoTask, s.infoItem, s.trackInfoShowing);
    }

    @Override
    String assetDescription() {
        return "A 392 Hz chime";
    }

    @Override
    int[] assetTags() {
        // Artist and album but no year, so the info dialog hides its year view.
        return new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM};
    }
}
