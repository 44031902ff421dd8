package com.lantavel.arianagrande;

/**
 * Fills the track-info fields from the lookup result once it arrives, then shows dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener{

    final Audio559057 audio_559045;
    final AudioItem ai;

    TrackInfoReadyListener(final Audio559057 audio, final AudioItem ai) {
        audio_559045 = audio;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio_559045.removeDialog(3);
        audio_559045.dismissTrackInfoProgress();
        audio_559045.trackInfoTitle = ai.title;
        if (trackInfo != null) {
            audio_559045.trackInfoArtist = trackInfo.artist;
            audio_559045.trackInfoAlbum = trackInfo.album;
            audio_559045.trackInfoYear = trackInfo.year;
        }
        else {
            // With no result, artist, album and year are cleared so values from a previous track
            // do not show.
            audio_559045.trackInfoArtist = "";
            audio_559045.trackInfoAlbum = "";
            audio_559045.trackInfoYear = "";
        }
        audio_559045.trackInfoShoutcast = "";
        audio_559045.trackInfoDescription = ai.description;
        audio_559045.clearTrackInfo();
        audio_559045.showingTrackInfo = true;
        audio_559045.prepareTrackInfoView();
        audio_559045.showDialog(2);
    }
}
