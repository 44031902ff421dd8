/*
 * Forwards TrackInfoLoader callbacks for one AudioItem to its owner: a loaded result goes to
 * handleLoadResult, and some errors record the failing URL.
 */
package com.lantavel.arianagrande;

final class Audio559032LoadListener implements TrackInfoLoader.LoadListener {

    final Audio559032 owner;
    final AudioItem item;

    Audio559032LoadListener(Audio559032 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // The item bound at construction tells the owner which track this result belongs to.
        owner.handleLoadResult(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL. Any other failure leaves errorMessage unchanged.
        if ((code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE)
                || (code == TrackInfoLoader.ERROR_UNREADABLE)) {
            owner.errorMessage = url;
        }
    }
}
