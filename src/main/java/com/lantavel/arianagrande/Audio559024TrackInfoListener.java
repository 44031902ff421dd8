/*
 * Callback that closes owner's progress dialog, ends the load and fills its track-info fields
 * before showing the result dialog. Title and description always come from the stored track.
 * Artist, album and year come from trackInfo, or become empty strings when it is null.
 */
package com.lantavel.arianagrande;

final class Audio559024TrackInfoListener implements TrackInfoListener {
  final Audio559024 owner;
  
  Audio559024TrackInfoListener(Audio559024 owner, AudioItem track) {
	this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    owner.removeDialog(Audio559024.DIALOG_TRACK_INFO_PROGRESS);

    owner.endTrackInfoLoad();

    owner.trackInfoTitle = track.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = track.description;

    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;

    owner.showDialog(Audio559024.DIALOG_TRACK_INFO_RESULT);
  }
  private final AudioItem track;
}
