package com.lantavel.arianagrande;

/**
 * The cache record of one track, keyed by its source URI in AudioCacheMap. fileName is the name of
 * the downloaded copy inside the cache directory, and cached tells whether that copy is kept.
 */
public class CacheItem {
    public enum State {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public State state = State.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;
    /** Where playback of the track resumes, in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
