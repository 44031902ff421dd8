/*
 * Runs every shared audio-screen job from AudioScreenTest on the Hums screen, whose expanded
 * playlist holds the three bells. The subclass only supplies how this screen names its track-info
 * fields and what its first asset carries.
 */
package com.lantavel.arianagrande;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

/** The Hums screen: the shared jobs. */
public class Audio559062Test extends AudioScreenTest<Audio559062> {
    public Audio559062Test() {
        super(Audio559062.class, "Hums", "Bell G", "Bell B", "Bell D");
    }

    @Override
    Info info(final Audio559062 s) {
        // Unlike its sibling screens, this one keeps the bad status-page stream in lastBadUrl; the
        // pending item is pendingTrackInfoItem.
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastBadUrl, s.trackInfoTask, s.pendingTrackInfoItem, s.showingTrackInfo);
    }

    @Override
    String assetDescription() {
        return "A 392 Hz bell";
    }

    @Override
    int[] assetTags() {
        // All three tags, so no tag view of the info dialog is hidden for this asset.
        return new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
    }
}
