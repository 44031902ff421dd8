package com.lantavel.arianagrande;

/**
 * Forwards load results to the owner and keeps an error message only for particular codes.
 */
final class Audio559066$16 implements TrackInfoLoader.LoadListener
{
    final Audio559066 owner;
    final AudioItem item;

    Audio559066$16(Audio559066 audio559066, AudioItem audioitem)
    {
        owner = audio559066;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        owner.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message; all other errors are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
