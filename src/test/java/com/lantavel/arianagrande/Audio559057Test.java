/*
 * Runs every shared audio-screen job from AudioScreenTest on the Pings screen, whose expanded
 * playlist holds the three bells. The subclass only supplies how this screen names its track-info
 * fields and what its first asset carries.
 */
package com.lantavel.arianagrande;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

/** The Pings screen: the shared jobs. */
public class Audio559057Test extends AudioScreenTest<Audio559057> {
    public Audio559057Test() {
        super(Audio559057.class, "Pings", "Bell G", "Bell B", "Bell D");
    }

    @Override
    Info info(final Audio559057 s) {
        // Here the pending load is trackInfoTask, its item pendingTrackItem, and the flag for
        // showing dialog 2 after a rotation is showingTrackInfo.
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastBadHtml, s.trackInfoTask, s.pendingTrackItem, s.showingTrackInfo);
    }

    @Override
    String assetDescription() {
        return "A 392 Hz tone";
    }

    @Override
    int[] assetTags() {
        // Artist and year without album, so the info dialog hides its album view.
        return new int[] {METADATA_KEY_ARTIST, METADATA_KEY_YEAR};
    }
}
