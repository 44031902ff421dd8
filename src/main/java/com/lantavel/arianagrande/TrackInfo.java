package com.lantavel.arianagrande;

/** A file's tags, as a tags listener gets them: each is "" when the file does not name it. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
