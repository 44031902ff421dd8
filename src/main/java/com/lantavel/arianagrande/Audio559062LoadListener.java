package com.lantavel.arianagrande;

//
// LoadListener implementation
//
final class Audio559062LoadListener implements TrackInfoLoader.LoadListener {
	final Audio559062 audio;
	final AudioItem item;

	Audio559062LoadListener(final Audio559062 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lantavel.arianagrande.TrackInfoLoader.LoadListener#onLoaded(LoadResult)
	 */
	@Override
	public final void onLoaded(LoadResult result) {
		// Hands the stored item along with the result.
		audio.showTrackInfo(this.item, result);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lantavel.arianagrande.TrackInfoLoader.LoadListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL as lastBadUrl. Any other code leaves it unchanged.
		if (code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE) {
			audio.lastBadUrl = url;
		}
	}
}
