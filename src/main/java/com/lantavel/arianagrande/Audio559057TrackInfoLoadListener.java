package com.lantavel.arianagrande;

final class Audio559057TrackInfoLoadListener implements TrackInfoLoader.LoadListener {

    final Audio559057 audio_559045;
    final AudioItem ai;

    Audio559057TrackInfoLoadListener(Audio559057 audio, AudioItem ai)
    {
        audio_559045 = audio;
        this.ai = ai;
    }

    @Override
    public final void onLoaded(final LoadResult result)
    {
        audio_559045.showTrackInfo(ai, result);
    }

    @Override
    public final void onError(final String url, final int error)
    {
        // Only codes -3 and -1 record the URL as lastBadHtml; other error codes are ignored.
        if (error == -3 || error == -1)
            audio_559045.lastBadHtml = url;
    }
}
