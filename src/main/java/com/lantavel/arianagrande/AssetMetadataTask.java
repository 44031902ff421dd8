/*
 * Reads the tags of one asset track in the background: the descriptor's byte range goes to a
 * MediaMetadataRetriever, whose tags fill trackInfo and the returned result.
 */
package com.lantavel.arianagrande;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {
    public AssetMetadataTask(final LoadListener listener) {
        super(listener);
    }

    public AssetMetadataTask(final TrackInfoListener trackInfoListener) {
        super(trackInfoListener);
    }

    @Override
    protected LoadResult doInBackground(final AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it whether reading
        // succeeds or fails.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            trackInfo = readTags(retriever);
            return fromTags(retriever);
        } catch (IOException | RuntimeException e) {
            // A failed read returns the empty result instead of throwing.
            e.printStackTrace();
            return LoadResult.empty();
        } finally {
            release(retriever);
        }
    }
}
