/*
 * Replaces the progress dialog with the track-info dialog, filling the owner's fields from the
 * item and blanking artist, album, year and shoutcast.
 */
package com.lantavel.arianagrande;

/**
 * Shows the track info dialog with only the title and description of the item.
 */
final class Audio559057ShowTrackInfoRunnable implements Runnable {
    final Audio559057 owner;
    final AudioItem ai;

    Audio559057ShowTrackInfoRunnable(Audio559057 owner, AudioItem ai) {
        this.owner = owner;
        this.ai = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio559057.PROGRESS_DIALOG);
        owner.clearTrackInfoTask();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = ai.title;
        // Cleared so values left from an earlier track do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = ai.description;
        owner.clearTrackInfoItem();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio559057.TRACK_INFO_DIALOG);
    }
}
