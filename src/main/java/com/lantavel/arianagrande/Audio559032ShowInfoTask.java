/*
 * Runnable that fills the owner's info fields from the AudioItem alone and then shows dialog 2.
 */
package com.lantavel.arianagrande;

final class Audio559032ShowInfoTask implements Runnable {

    final Audio559032 owner;
    final AudioItem item;

    Audio559032ShowInfoTask(Audio559032 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateImage();
        owner.stopProgressTimer();

        owner.infoTitle = item.title;

        // Artist, album, genre and comment are blanked so they do not keep values from an earlier
        // track.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        // Called only after every info field is set, so the views show this item's values.
        owner.setInfoViews();

        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
