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

	/**
	 * Any other code is dropped, and lastBadHtml keeps its earlier value.
	 */
	@Override
	public void onError(String message, int code) {
		// Only the codes -3 and -1 keep their message
		if (code == -3 || code == -1) {
			// Save for future reference
			outer.lastBadHtml = message;
		}
	}
}
