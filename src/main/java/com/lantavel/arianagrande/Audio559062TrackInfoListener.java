/*
 * When track info arrives, replaces dialog 3 with dialog 2, showing the item's title and
 * description with the received artist, album and year. The steps match Audio559062ShowInfoTask
 * except where trackInfo supplies details.
 */
package com.lantavel.arianagrande;

/**
 * TrackInfoListener that shows track info when it's received.
 */
final class Audio559062TrackInfoListener implements TrackInfoListener {
	final Audio559062 audio;
	final AudioItem item;

	Audio559062TrackInfoListener(final Audio559062 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lantavel.arianagrande.TrackInfoListener#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.endTrackInfoLoad();
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty artist, album and year instead of failing.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist =
				audio.trackInfoAlbum =
				audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
