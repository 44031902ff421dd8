package com.lantavel.arianagrande;

/**
 * Passes loaded track info for this track back to the owner.
 */
final class Audio559024$16 implements TrackInfoLoader.LoadListener {
  final Audio559024 owner;

  Audio559024$16(Audio559024 this0, AudioItem val$track) {
	owner = this0;
    track = val$track;
  }

  @Override
  public final void onLoaded(LoadResult loadResult) {
    owner.showTrackInfo(track, loadResult);
  }

  @Override
  public final void onError(String response, int responseCode) {
    // Only these two response codes keep the response text. All others are ignored.
    if ((responseCode == -3)
        || (responseCode == -1)) {
      owner.lastHtml = response;
    }
  }
private final AudioItem track;
}
