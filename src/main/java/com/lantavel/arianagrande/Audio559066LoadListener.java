/*
 * Relays a track-info loader's outcome to its Audio559066 for the one item it was built with: a
 * loaded result goes to showTrackInfo with that item, and two error codes record the failing URL
 * in the owner's lastBadHtml.
 */
package com.lantavel.arianagrande;

final class Audio559066LoadListener implements TrackInfoLoader.LoadListener
{
    final Audio559066 owner;
    final AudioItem item;

    Audio559066LoadListener(Audio559066 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes store the URL; all other errors are ignored.
        if(code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE)
            owner.lastBadHtml = url;
    }
}
