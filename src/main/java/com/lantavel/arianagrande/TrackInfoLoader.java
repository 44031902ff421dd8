package com.lantavel.arianagrande;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches track info off the main thread and hands the result to its listener. A failure is
 * reported to onError with the URL and a code, then as LoadResult.empty().
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, LoadResult> {
    /** The URL could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The server answered with an HTTP error. */
    static final int ERROR_HTTP = -2;
    /** The server answered with a page that is not a stream's status. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    public interface LoadListener {
        void onLoaded(LoadResult result);

        void onError(String url, int code);
    }

    final LoadListener listener;
    /** Set in the second form: it gets the file's tags in place of listener's result. */
    final TrackInfoListener trackInfoListener;
    TrackInfo trackInfo;

    TrackInfoLoader(final LoadListener listener) {
        this.listener = listener;
        this.trackInfoListener = null;
    }

    TrackInfoLoader(final TrackInfoListener trackInfoListener) {
        this.listener = null;
        this.trackInfoListener = trackInfoListener;
    }

    @Override
    protected void onPostExecute(final LoadResult result) {
        if (trackInfoListener != null) {
            trackInfoListener.onTrackInfo(trackInfo);
        } else {
            listener.onLoaded(result);
        }
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Artist, album, year and genre from the tags; null when the file has none of them. */
    static TrackInfo readTags(final MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return (info.artist + info.album + info.year + info.genre).length() == 0 ? null : info;
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        final String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    /** "Artist - Title" from the tags, with the bitrate in kbps; empty() without a title. */
    static LoadResult fromTags(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.length() == 0) {
            return LoadResult.empty();
        }
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final LoadResult result = new LoadResult(artist != null && artist.length() > 0 ? artist + " - " + title : title);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            result.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return result;
    }
}
