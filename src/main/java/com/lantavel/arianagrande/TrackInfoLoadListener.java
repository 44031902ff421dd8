/*
 * Passes track info loader outcomes to the outer activity: a loaded result goes to showTrackInfo
 * with the stored item, while an error only records its URL in lastBadHtml and shows nothing.
 */
package com.lantavel.arianagrande;

final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {
	final Audio559045 outer;
	final AudioItem item;

	TrackInfoLoadListener(Audio559045 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		outer.showTrackInfo(item, loadResult);
	}

	@Override
	public void onError(String url, int code) {
		// Only these two codes keep their URL
		if (code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE) {
			// Save for future reference
			outer.lastBadHtml = url;
		}
	}
}
