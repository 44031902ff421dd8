package com.lantavel.arianagrande;

/** Gets the tags that AssetMetadataTask or StreamMetadataTask read: null when there are none. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
