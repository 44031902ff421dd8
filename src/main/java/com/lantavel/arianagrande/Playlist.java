/*
 * Holds an ordered track list and a current index, reached through synchronized methods, and picks
 * the next or previous track from the repeat and shuffle modes, using a permutation array of
 * indexes when shuffling. PlaylistExpander builds instances from parallel resource arrays, reading
 * M3U entries from assets or over HTTP into single tracks, with volatile flags another thread can
 * poll or use to cancel. PlaylistFile saves a playlist with its current index as JSON in private
 * app storage and restores it. A file must be opened before readPlaylist is called, because
 * readPlaylist parses the JSON that open stored.
 */
package com.lantavel.arianagrande;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks, its current track, and how the player moves on: in list order or in a
 * shuffled order, repeating one track, all of them, or none. The id is the screen's class name.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the user's next; TRACK_COMPLETED the player's, which may repeat or stop. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Shared by all playlists and created lazily by prepare; shuffle calls prepare itself, so
     * callers need not.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String imageName;
    public String author;
    public String genre;
    public String path;
    /** The asset folder that asset locations are relative to; none when null or empty. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpansionMode expansionMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The constructor keeps the list it is given without copying it.
     */
    private final List<AudioItem> items;
    /**
     * In SHUFFLE mode, order[p] is the track index played at position p; it is null until the
     * first shuffle and is rebuilt by position when its length no longer matches the track count.
     */
    private int[] order;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(final List<AudioItem> items) {
        this.items = items;
    }

    /** Makes the shared random source that shuffle uses. */
    public static synchronized void prepare() {
        // Synchronized on the class, so two first callers cannot each make a Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track type array names a playlist file, which the manager has to expand. */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final int files = resources.getStringArray(filesResId).length;
        // Only indexes present in both arrays are checked; with five types and three files, types
        // 3 and 4 are ignored.
        for (int i = 0; i < types.length && i < files; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, including -1 for no current track, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getLocation(final int index) {
        return isValidIndex(index) ? items.get(index).location : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, not by reference, so an equal item from another playlist object
            // is found; when items repeat, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String location) {
        for (int i = 0; i < items.size(); i++) {
            // When locations repeat, the first item with an equal location wins.
            if (items.get(i).location.equals(location)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(final int index) {
        // -1 is excluded, so an unset current index never matches a query for -1.
        return index != -1 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(final Playlist other) {
        // A null id never matches, even when the other playlist's id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasSameTracks(final Playlist other) {
        // Order matters: the same tracks in another order do not count as the same.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with the same tracks. */
    public boolean matches(final Playlist other) {
        return isSamePlaylist(other) && hasSameTracks(other);
    }

    /** A new play order, starting with the current track. */
    public synchronized void shuffle() {
        prepare();
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Example: five tracks with current index 3 might shuffle to [4,3,0,2,1]. Integer.valueOf
        // makes remove work by value rather than by position, and the current track is then put
        // first, giving [3,4,0,2,1].
        Collections.shuffle(indexes, random);
        // With no current track the whole order stays random.
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private int trackAt(final int position) {
        // Maps a play position to a track index; in sequential mode the two are equal.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int position() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Tracks may have changed, or shuffle mode may have been switched on without a
            // shuffle; a missing or stale order is rebuilt here, which also puts the current track
            // first.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    return i;
                }
            }
            // -1 when the current index is not in the order, so next starts at position 0.
            return -1;
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Moves to the next track and tells whether there is one to play. A completed track repeats
     * under ONE_TRACK; past the last track the list starts again under ALL_TRACKS or for a manual
     * next, and otherwise playback ends.
     */
    public synchronized boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track keeps currentIndex and returns true so the player
        // replays it; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track position() is -1, so this is 0 and playback starts at the first
        // position of the order.
        final int position = position() + 1;
        if (position < items.size()) {
            currentIndex = trackAt(position);
            return true;
        }
        // Example: three tracks, sequential, current index 2, repeat OFF: position 3 is past the
        // end, so a completed track returns false with currentIndex still 2, while a manual next
        // wraps to 0.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track, from the first to the last. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int position = position();
        // From position 0, or from no current track (-1), it wraps to the last position; with four
        // tracks that is position 3.
        currentIndex = trackAt(position > 0 ? position - 1 : items.size() - 1);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. A playlist file entry (type PLAYLIST, an M3U list
     * in the assets or on a server) is replaced by its tracks; any other entry is one track.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String imageName;
        public String author;
        public String genre;
        public String path;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects tracks across every addTracks call; build copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so another thread can cancel a running expansion or poll its progress; the
         * loops in addTracks and expand check cancelled between entries and between lines.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile boolean addingTracks;
        private volatile boolean building;

        /** The title is the activity's, when the context is one. */
        public PlaylistExpander(final Context context) {
            // A context that is not an activity gives an empty title; the id stays null until set.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
            final Resources resources = context.getResources();
            // The four arrays are read whole and passed on.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            addingTracks = true;
            // trackTypes is read at each files index with no length check, so it needs at least as
            // many entries as files; shorter titles and descriptions fall back to empty text.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                if (type == AudioItem.Type.PLAYLIST) {
                    // A playlist entry adds its tracks in its place, so list order is kept.
                    expand(files[i]);
                } else {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", type));
                }
            }
            addingTracks = false;
            return this;
        }

        /** Reads an M3U list: "#EXTINF:seconds,title" names the location on the next line. */
        private void expand(final String location) {
            // Only http and https prefixes count as remote; anything else is opened as an asset
            // path.
            final boolean remote = location.startsWith("http://") || location.startsWith("https://");
            try (InputStream in = remote ? new URL(location).openStream() : AudioApplication.getContext().getAssets().open(location);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = "";
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Keeps the text after the first comma; with no comma, indexOf gives -1
                        // and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // In a remote list a relative line is resolved against the list's URL. In
                        // an asset list a line containing :// or a list at the asset root is kept
                        // as it is; otherwise the line gets the list's folder, so b.mp3 in
                        // music/list.m3u becomes music/b.mp3.
                        final String track = remote ? new URL(new URL(location), line).toString()
                                : line.contains("://") || !location.contains("/") ? line : location.substring(0, location.lastIndexOf('/') + 1) + line;
                        final boolean remoteTrack = track.startsWith("http://") || track.startsWith("https://");
                        // The type follows the resolved location, so an asset list can still name
                        // remote tracks.
                        tracks.add(new AudioItem(track, title, "", remoteTrack ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        title = "";
                    }
                }
            } catch (IOException e) {
                // A read failure keeps the tracks read so far but marks the expander failed, so
                // build returns null.
                e.printStackTrace();
                failed = true;
            }
        }

        /** Null when cancelled or when a playlist file could not be read. */
        public Playlist build() {
            building = true;
            // Copied, so later addTracks calls on this expander do not change the built playlist.
            final Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageName = imageName;
            playlist.author = author;
            playlist.genre = genre;
            playlist.path = path;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            building = false;
            // The playlist is built even when cancelled or failed, but it is then discarded.
            return cancelled || failed ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /** A playlist saved as JSON in the app's files directory, with the time it was written. */
    public static class PlaylistFile {
        public enum LoadState { NONE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED to stop open between buffer reads.
         */
        public volatile LoadState loadState = LoadState.NONE;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by a successful open; readPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(final Context context, final String filename) throws IOException {
            loadState = LoadState.READING;
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each 8 KB read; a cancelled read leaves json unset
                // and returns without an error.
                while ((count = in.read(buffer)) != -1 && loadState != LoadState.CANCELLED) {
                    data.write(buffer, 0, count);
                }
            }
            if (loadState == LoadState.CANCELLED) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 before parsing; a missing timestamp also
                // counts as a parse failure.
                json = new JSONObject(data.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                // JSON errors become IOException, so callers handle one exception type.
                throw new IOException(filename + ": " + e.getMessage());
            }
        }

        public Playlist readPlaylist(final Context context) throws IOException {
            try {
                final JSONObject object = json.getJSONObject("playlist");
                final JSONArray array = object.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                final Playlist loaded = new Playlist(items);
                // A null default keeps an absent id, path or folder null; optString with no
                // default gives empty text for the other fields.
                loaded.id = object.optString("id", null);
                loaded.title = object.optString("title");
                loaded.description = object.optString("description");
                loaded.imageName = object.optString("imageName");
                loaded.author = object.optString("author");
                loaded.genre = object.optString("genre");
                loaded.path = object.optString("path", null);
                loaded.folder = object.optString("folder", null);
                // valueOf throws IllegalArgumentException on an unknown mode name, and the catch
                // below treats that as a failure.
                loaded.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                // Set directly on a new local object; the index is not checked against the item
                // count.
                loaded.currentIndex = object.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e.getMessage());
            }
        }

        public void write(final Context context, final String filename) throws IOException {
            loadState = LoadState.WRITING;
            try {
                final JSONArray array = new JSONArray();
                // Needs the playlist given to the constructor; the no-argument constructor leaves
                // it null and is for reading.
                for (final AudioItem item : playlist.items) {
                    array.put(item.toJson());
                }
                // org.json's put with a null value removes the key, so a null id, path or folder
                // is left out and reads back as null.
                final JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("imageName", playlist.imageName)
                        .put("author", playlist.author).put("genre", playlist.genre).put("path", playlist.path)
                        .put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.getCurrentIndex())
                        .put("items", array);
                // The timestamp is taken before writing and stored in the file's top object, where
                // open reads it back.
                timestamp = System.currentTimeMillis();
                // MODE_PRIVATE replaces any earlier file with this name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(new JSONObject().put("timestamp", timestamp).put("playlist", object).toString().getBytes("UTF-8"));
                }
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException(e.getMessage());
            }
        }

        /**
         * These checks let another thread poll progress; open and write set the states, and
         * callers set CANCELLED through the public field.
         */
        public boolean isReading() {
            return loadState == LoadState.READING;
        }

        public boolean isWriting() {
            return loadState == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }
    }
}
