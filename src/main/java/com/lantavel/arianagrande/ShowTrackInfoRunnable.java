/*
 * Fills the outer activity's track info fields from the item alone, clearing artist, album, year
 * and shoutcast text, then ends the pending load, resets the scroll, sets the showing flag and
 * shows dialog 2.
 */
package com.lantavel.arianagrande;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio559045 outer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio559045 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// The loading dialog could be showing
		outer.removeDialog(3);
		outer.endTrackInfoLoad();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.resetTrackInfoScroll();
		
		// Set flag to show dialog
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
