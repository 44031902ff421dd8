package com.lantavel.arianagrande;

/**
 * What a track-info loader found: a live stream's status page (status, listeners, bitrate, song
 * title) or a file's tags (song title, bitrate). empty() is the one result with nothing in it.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    LoadResult(final String songTitle) {
        this.songTitle = songTitle;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
