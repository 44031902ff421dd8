/*
 * Fills the owner's info fields for one AudioItem and then shows dialog 2. Artist, album and genre
 * come from the TrackInfo; title and description come from the item.
 */
package com.lantavel.arianagrande;

final class Audio559032TrackInfoListener implements TrackInfoListener {

    final Audio559032 owner;
    final AudioItem item;

    Audio559032TrackInfoListener(Audio559032 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.updateImage();

        owner.infoTitle = item.title;
        // A null trackInfo blanks artist, album and genre, so the dialog still opens with title
        // and description.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment field is always blank on this path.
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.setInfoViews();

        owner.infoLoaded = true;
        owner.stopProgressTimer();

        owner.showDialog(2);
    }
}
