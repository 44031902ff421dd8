/*
 * Runs the shared AudioScreenTest jobs on the Chimes screen. It maps the screen's lastHtml and
 * trackInfoTask fields into Info and names the description and tag keys its asset carries. It
 * keeps the base class's tagsInTitle and toastsUnreadableAsset.
 */
package com.lantavel.arianagrande;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;

/** The Chimes screen: the shared jobs. */
public class Audio559024Test extends AudioScreenTest<Audio559024> {
    public Audio559024Test() {
        super(Audio559024.class, "Chimes", "Low chime", "High chime", "Middle chime");
    }

    @Override
    Info info(final Audio559024 s) {
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastHtml, s.trackInfoTask, s.pendingItem, s.showingTrackInfo);
    }

    @Override
    String assetDescription() {
        return "A 262 Hz chime";
    }

    @Override
    int[] assetTags() {
        // Three keys, against the single artist key on the Tones screen.
        return new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
    }
}
