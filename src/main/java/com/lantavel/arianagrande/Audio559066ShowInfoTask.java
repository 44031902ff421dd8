/*
 * When run, swaps the owner's dialog 3 for dialog 2, filled only from the AudioItem: title and
 * description come from the item and the artist, album, year and shoutcast fields are blanked. The
 * pending task and item are cleared and the scroll is reset before showingTrackInfo is set.
 */
package com.lantavel.arianagrande;

final class Audio559066ShowInfoTask implements Runnable {
    final Audio559066 owner;
    final AudioItem item;

    Audio559066ShowInfoTask(Audio559066 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
