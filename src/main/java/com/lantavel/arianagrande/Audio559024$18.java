package com.lantavel.arianagrande;

/**
 * Fallback that shows only the track's title and description. All other info fields are cleared
 * before dialog 2 opens.
 */
final class Audio559024$18 implements Runnable {
  final Audio559024 owner;

  Audio559024$18(Audio559024 this0, AudioItem val$track) {
	owner = this0;
    track = val$track;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.endTrackInfoLoad();

    owner.trackInfoTitle = track.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;

    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
  private final AudioItem track;
}
