/*
 * Receives looked-up track info for an item, closes the progress dialog, clears the pending task,
 * copies the info into the owner's fields and opens the track-info dialog.
 */
package com.lantavel.arianagrande;

final class TrackInfoReadyListener implements TrackInfoListener{

    final Audio559057 owner;
    final AudioItem ai;

    TrackInfoReadyListener(final Audio559057 owner, final AudioItem ai) {
        this.owner = owner;
        this.ai = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(Audio559057.PROGRESS_DIALOG);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = ai.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = ai.description;
        owner.clearTrackInfoItem();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(Audio559057.TRACK_INFO_DIALOG);
    }
}
