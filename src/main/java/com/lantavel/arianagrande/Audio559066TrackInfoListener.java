/*
 * Receives track info looked up for an AudioItem and shows it in the owner's dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the info, or are blank when it is null. The shoutcast field is always blank, and the pending
 * task and item are both cleared.
 */
package com.lantavel.arianagrande;

final class Audio559066TrackInfoListener implements TrackInfoListener
{

	final Audio559066 owner;
	final AudioItem item;

	Audio559066TrackInfoListener(Audio559066 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
