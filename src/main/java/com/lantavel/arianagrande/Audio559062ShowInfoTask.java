/*
 * Runnable that fills audio's track info fields from the item alone, blanking artist, album, year
 * and Shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.lantavel.arianagrande;

/**
 * Runnable that shows the track info dialog without looked-up details.
 */
final class Audio559062ShowInfoTask implements Runnable {
	final Audio559062 audio;
	final AudioItem item;

	Audio559062ShowInfoTask(final Audio559062 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.endTrackInfoLoad();
		audio.trackInfoTitle = item.title;
		// The chained assignment gives all three fields the same empty string.
		audio.trackInfoArtist =
			audio.trackInfoAlbum =
			audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
