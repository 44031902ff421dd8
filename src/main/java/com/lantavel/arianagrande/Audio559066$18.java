package com.lantavel.arianagrande;

/**
 * Shows track info built from the item alone, with every lookup-derived field blank.
 */
final class Audio559066$18 implements Runnable {
    final Audio559066 owner;
    final AudioItem item;

    Audio559066$18(Audio559066 audio559066, AudioItem audioitem) {
        owner = audio559066;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio559066.access$5300(owner);
        // Runs before the fields are filled, unlike the listener version, which calls it after.
        Audio559066.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio559066.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
