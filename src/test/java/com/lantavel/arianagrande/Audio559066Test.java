/*
 * Runs every shared audio-screen job from AudioScreenTest on the Whistles screen and adds one case
 * only this screen has. There, the player already holds a different screen's playlist when
 * download-and-play is picked, and the test checks that this screen's own playlist is loaded and
 * its song played from the cache.
 */
package com.lantavel.arianagrande;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The Whistles screen: the shared jobs, and the fault mended on it alone. */
public class Audio559066Test extends AudioScreenTest<Audio559066> {
    public Audio559066Test() {
        super(Audio559066.class, "Whistles", "Chime G", "Chime B", "Chime D");
    }

    @Override
    Info info(final Audio559066 s) {
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastBadHtml, s.trackInfoTask, s.trackInfoItem, s.showingTrackInfo);
    }

    @Override
    String assetDescription() {
        return "A 392 Hz chime";
    }

    @Override
    int[] assetTags() {
        return new int[] {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
    }

    /** The PLAY intent names the playlist by its id: a player holding another one loads it first. */
    @Test
    public void downloadAndPlayLoadsThisPlaylistIntoAPlayerHoldingAnother() throws Exception {
        remoteSong();
        final Audio559066 screen = driver.open();
        // A one-track asset playlist tagged with another screen's id, so the player holds a list
        // that is not this screen's.
        final Playlist other = new Playlist(new ArrayList<>(Collections.singletonList(new AudioItem("Audio559020/tone_a.ogg", "Tone A", "", AudioItem.Type.ASSET))));
        other.id = Audio559020.class.getName();
        audioService.setPlaylist(other);
        // Row 0, menu group 11: download and play the remote song saved by remoteSong.
        menu(screen, 0, 11);
        host.await(audioService::isPlaying);
        assertEquals("Song", audioService.getCurrentItem().title);
        // The player's playlist id is now this screen's class name, so the other list was replaced
        // before playing.
        assertEquals(Audio559066.class.getName(), audioService.getPlaylist().id);
        // Not streaming: the song plays from the downloaded copy, not from the server.
        assertFalse(audioService.isStreaming());
    }
}
