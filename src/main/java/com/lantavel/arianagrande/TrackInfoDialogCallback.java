package com.lantavel.arianagrande;

final class TrackInfoDialogCallback implements TrackInfoListener {
	final Audio559045 outer;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio559045 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog could be showing
		outer.removeDialog(3);
		outer.endTrackInfoLoad();
		
		outer.trackInfoTitle = item.title;

		// A null trackInfo blanks artist, album and year so values from an earlier track are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.resetTrackInfoScroll();

		// Set flag to show dialog
		outer.trackInfoShowing = true;
		// Every field is set before dialog 2 opens, so it shows this item's info.
		outer.showDialog(2);
	}
}
