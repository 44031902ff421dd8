package com.lantavel.arianagrande;

/**
 * Passes playlist load results for one item back to the owning activity.
 */
final class Audio559032LoadListener implements TrackInfoLoader.LoadListener {

    final Audio559032 owner;
    final AudioItem item;

    Audio559032LoadListener(Audio559032 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        owner.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String message, int status) {
        // Only these two status codes record the message. Any other failure leaves errorMessage
        // unchanged.
        if ((status == -3)
                || (status == -1)) {
            owner.errorMessage = message;
        }
    }
}
