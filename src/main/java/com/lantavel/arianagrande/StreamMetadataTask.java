/*
 * Reads a remote track's tags on the background thread, keeping artist, album, year and genre in
 * trackInfo for a TrackInfoListener and returning the "Artist - Title" result for a LoadListener.
 * Any RuntimeException, a bitrate that is not a number included, reports ERROR_UNREADABLE to a
 * LoadListener and returns empty; the retriever is released either way.
 */
package com.lantavel.arianagrande;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track. */
public class StreamMetadataTask extends TrackInfoLoader<String> {
    public StreamMetadataTask(final LoadListener listener) {
        super(listener);
    }

    public StreamMetadataTask(final TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected LoadResult doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            trackInfo = readTags(retriever);
            return fromTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(urls[0], ERROR_UNREADABLE);
            }
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
