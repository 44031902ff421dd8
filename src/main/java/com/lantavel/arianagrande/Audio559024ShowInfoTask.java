/*
 * Runnable that ends owner's track-info load and shows the result dialog built from the stored
 * track's title and description only. It clears the artist, album, year and Shoutcast fields and
 * resets the scroll position to the top.
 */
package com.lantavel.arianagrande;

final class Audio559024ShowInfoTask implements Runnable {
  final Audio559024 owner;

  Audio559024ShowInfoTask(Audio559024 owner, AudioItem track) {
	this.owner = owner;
    this.track = track;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio559024.DIALOG_TRACK_INFO_PROGRESS);
    owner.endTrackInfoLoad();

    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;

    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;
    owner.showDialog(Audio559024.DIALOG_TRACK_INFO_RESULT);
  }
  private final AudioItem track;
}
