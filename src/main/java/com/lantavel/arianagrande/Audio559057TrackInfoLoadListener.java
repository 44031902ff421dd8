package com.lantavel.arianagrande;

final class Audio559057TrackInfoLoadListener implements TrackInfoLoader.LoadListener {

    final Audio559057 owner;
    final AudioItem ai;

    Audio559057TrackInfoLoadListener(Audio559057 owner, AudioItem ai)
    {
        this.owner = owner;
        this.ai = ai;
    }

    @Override
    public final void onLoaded(final LoadResult result)
    {
        owner.showTrackInfo(ai, result);
    }

    @Override
    public final void onError(final String url, final int code)
    {
        // Only these two codes record the URL as lastBadHtml; other error codes are ignored.
        if (code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE)
            owner.lastBadHtml = url;
    }
}
