package com.lantavel.arianagrande;

final class TrackInfoDialogCallback implements TrackInfoListener {
	final Audio559045 outer;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio559045 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onTrackInfo(TrackInfo mi) {
		// The loading dialog could be showing
		outer.removeDialog(3);
		outer.removePlayerServiceListener();
		
		outer.trackInfoTitle = item.title;

		// A null mi blanks artist, album and year so values from an earlier track are not shown.
		if (mi != null) {
			outer.trackInfoArtist = mi.artist;
			outer.trackInfoAlbum = mi.album;
			outer.trackInfoYear = mi.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.setTrackInfoElements();

		// Set flag to show dialog
		outer.trackInfoShowing = true;
		// Every field is set before dialog 2 opens, so it shows this item's info.
		outer.showDialog(2);
	}
}
