package com.lantavel.arianagrande;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio559057ShowTrackInfoRunnable implements Runnable {
    final Audio559057 audio_559045;
    final AudioItem ai;

    Audio559057ShowTrackInfoRunnable(Audio559057 audio, AudioItem ai) {
        audio_559045 = audio;
        this.ai = ai;
    }

    @Override
    public final void run() {
        audio_559045.removeDialog(3);
        audio_559045.dismissTrackInfoProgress();
        audio_559045.prepareTrackInfoView();
        // Every field is overwritten, so nothing from a previously shown track reaches the dialog.
        // Artist, album and year stay empty.
        audio_559045.trackInfoTitle = ai.title;
        audio_559045.trackInfoArtist = "";
        audio_559045.trackInfoAlbum = "";
        audio_559045.trackInfoYear = "";
        audio_559045.trackInfoShoutcast = "";
        audio_559045.trackInfoDescription = ai.description;
        audio_559045.clearTrackInfo();
        audio_559045.showingTrackInfo = true;
        audio_559045.showDialog(2);
    }
}
