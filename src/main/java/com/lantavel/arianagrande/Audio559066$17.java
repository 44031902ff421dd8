package com.lantavel.arianagrande;

/**
 * Fills the owner's track-info fields, then swaps dialog 3 for dialog 2.
 */
final class Audio559066$17 implements TrackInfoListener
{

	final Audio559066 owner;
	final AudioItem item;

	Audio559066$17(Audio559066 audio559066_1, AudioItem audioitem)
	{
		owner = audio559066_1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, never null. Title and
		// description always come from the item.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
