package com.lantavel.arianagrande;

/**
 * What keeps the download cache records. Its listener hears of every change of an item's state.
 */
public interface CacheLoader {
    interface Listener {
        void onStateChanged(String fromUri, CacheItem.State state);
    }
}
