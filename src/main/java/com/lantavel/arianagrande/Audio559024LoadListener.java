/*
 * Passes a track-info loader's outcome for one track to its Audio559024: a loaded result is shown
 * with the track given at construction, and two error codes leave the failing URL in the owner's
 * lastHtml.
 */
package com.lantavel.arianagrande;

final class Audio559024LoadListener implements TrackInfoLoader.LoadListener {
  final Audio559024 owner;

  Audio559024LoadListener(Audio559024 owner, AudioItem track) {
	this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onLoaded(LoadResult loadResult) {
    owner.showTrackInfo(track, loadResult);
  }

  @Override
  public final void onError(String url, int code) {
    // Only these two codes keep the URL. All others are ignored.
    if ((code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE)
        || (code == TrackInfoLoader.ERROR_UNREADABLE)) {
      owner.lastHtml = url;
    }
  }
private final AudioItem track;
}
