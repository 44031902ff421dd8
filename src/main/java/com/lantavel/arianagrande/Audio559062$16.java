package com.lantavel.arianagrande;

//
// LoadListener implementation
//
final class Audio559062$16 implements TrackInfoLoader.LoadListener {
	final Audio559062 audio;
	final AudioItem item;

	Audio559062$16(final Audio559062 audio, final AudioItem item) {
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
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL as lastBadUrl. Any other status leaves it
		// unchanged.
		if (status == -3 || status == -1) {
			audio.lastBadUrl = url;
		}
	}
}
