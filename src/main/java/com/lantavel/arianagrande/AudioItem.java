package com.lantavel.arianagrande;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One entry of a playlist. Its type, named in the screens' track type arrays, tells where the
 * location points: an asset, a remote file, a live stream, or a playlist file that expands into
 * tracks.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        static Type parse(final String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String location;
    public String title;
    public String description;
    public Type type;
    public String key = "";
    public String artist = "";
    public String genre = "";
    public String album = "";
    public String year = "";

    public AudioItem(final String location, final String title, final String description, final Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    public boolean isSameAs(final AudioItem other) {
        return other != null && type == other.type && location.equals(other.location);
    }

    public static boolean areSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("location", location).put("title", title).put("description", description)
                .put("type", type.name()).put("key", key).put("artist", artist).put("genre", genre);
    }

    static AudioItem fromJson(final JSONObject json) throws JSONException {
        final AudioItem item = new AudioItem(json.getString("location"), json.optString("title"),
                json.optString("description"), Type.parse(json.getString("type")));
        item.key = json.optString("key");
        item.artist = json.optString("artist");
        item.genre = json.optString("genre");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(location);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(key);
        dest.writeString(artist);
        dest.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.key = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
