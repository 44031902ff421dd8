/*
 * Holds per-URI download records (state, progress, pinned flag, file name, playback position) in
 * insertion order, guarded by the instance lock, and stores them as a JSON array. Every setter
 * creates a missing record through obtain, which may trim the oldest unpinned records and hand
 * their files to a FileDeleteTask, whose result goes to mapListener. State changes go to callback
 * outside the lock. Reads for an unknown URI get CacheItem.empty(), not null.
 */
package com.lantavel.arianagrande;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by source URI, oldest first. Past maxSize records the
 * oldest one that is not cached is dropped, and its file, if any, deleted. Records are written to
 * and read from the cache file as JSON.
 */
public class AudioCacheMap {
    /**
     * Called once a trimmed record's file delete is done, with the URI, the absolute path and
     * whether the delete succeeded.
     */
    public interface Listener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    Listener mapListener;
    /**
     * Set from outside this class; while it is null, updateItem sends no state report.
     */
    CacheLoader.Listener callback;
    private final int maxSize;
    /**
     * Insertion order is what trim uses to drop the oldest records first; a put on an existing key
     * keeps that key's place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int maxSize, final Listener listener) {
        this.maxSize = maxSize;
        this.mapListener = listener;
    }

    public synchronized boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // The empty record lets callers read fields without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(final String fromUri) {
        return getItem(fromUri).state;
    }

    public synchronized boolean isDownloaded(final String fromUri) {
        final CacheItem item = getItem(fromUri);
        // Both the pinned flag and a file name are needed; a record with a name but not pinned
        // counts as not downloaded.
        return item.cached && item.fileName.length() > 0;
    }

    public void setState(final String fromUri, final CacheItem.State state) {
        updateItem(fromUri, -1, state);
    }

    /** A negative progress leaves the progress as it is. */
    public void updateItem(final String fromUri, final int progress, final CacheItem.State state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = obtain(fromUri);
            // setState passes -1, so only the state changes.
            if (progress >= 0) {
                item.progress = progress;
            }
            changed = item.state != state;
            item.state = state;
        }
        // The callback runs after the lock is released, so a listener calling back into this map
        // does not run under it; setting the same state again sends no report.
        if (changed && callback != null) {
            callback.onStateChanged(fromUri, state);
        }
    }

    public synchronized void setProgress(final String fromUri, final int progress) {
        obtain(fromUri).progress = progress;
    }

    public synchronized void setPosition(final String fromUri, final int position) {
        obtain(fromUri).position = position;
    }

    public synchronized void setPinned(final String fromUri, final boolean pinned) {
        obtain(fromUri).cached = pinned;
    }

    /** Takes a file name or a path in the cache directory; the record keeps the name. */
    public synchronized void setPath(final String fromUri, final String path) {
        // Only the last segment is kept, e.g. "/x/audio_cache/a.mp3" stores "a.mp3"; pathOf
        // rebuilds the full path under getDirectory().
        obtain(fromUri).fileName = new File(path).getName();
    }

    public synchronized String getFilePath(final String fromUri) {
        return pathOf(getItem(fromUri));
    }

    private String pathOf(final CacheItem item) {
        // An empty file name gives "" rather than the bare directory path.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    public String getTempPath(final String fromUri) {
        final String path = getFilePath(fromUri);
        // For example ".../a.mp3" gives ".../a.mp3.part"; a record without a file gives "", not
        // ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** A name not used before, so a new download never writes over a copy in use. */
    public String getNewPath(final String fromUri) {
        // The prefix is the current time in hex milliseconds, e.g. 255 ms gives "ff_", followed by
        // the name URLUtil guesses from the URI.
        return Long.toHexString(System.currentTimeMillis()) + "_" + URLUtil.guessFileName(fromUri, null, null);
    }

    public String getDirectory() {
        final Context context = AudioApplication.getContext();
        final File external = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // Uses the external music files directory, or the internal files directory when
        // getExternalFilesDir returns null. The context comes from AudioApplication, set in its
        // onCreate.
        return new File(external != null ? external : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** Records of other replace these, except that a cached record is kept over one that is not. */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // The other map's records are copied under its lock and merged under this one, so the two
        // locks are never held together.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // For example, if mine is pinned and the other's is not, mine stays; in every
                // other case the other's record object replaces mine.
                if (mine == null || !mine.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Merging can push the count past maxSize, so the map is trimmed afterwards.
        trim();
    }

    private CacheItem obtain(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            // The new record sits last, so trim looks at older records first.
            trim();
        }
        return item;
    }

    private synchronized void trim() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Pinned records are skipped, so the map can stay above maxSize. With maxSize 2 and
        // records A (pinned), B and C, only B is removed, and the loop stops at size 2.
        while (items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().cached) {
                iterator.remove();
                final String fromUri = entry.getKey();
                final String path = pathOf(entry.getValue());
                if (path.length() > 0 && new File(path).exists()) {
                    // The record is already gone by now; fromUri and path are final locals so the
                    // callback can report them.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(final boolean deleted) {
                            if (mapListener != null) {
                                mapListener.onDeleteResult(fromUri, path, deleted);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /** Writes a temporary file first, so a failed save leaves the old file as it was. */
    public void save(final File file) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // One object per record, in map order, so load rebuilds the same order.
                array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                        .put("cached", item.cached).put("file", item.fileName).put("progress", item.progress).put("position", item.position));
            }
        }
        // The temporary file sits next to the target, e.g. "cache.json.tmp", so the rename stays
        // within one directory.
        final File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
            writer.write(array.toString());
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap load(final File file, final int maxSize) throws IOException, JSONException {
        // The whole file is read into one buffer; readFully throws EOFException if fewer bytes
        // arrive than the length promised.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        final JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = new CacheItem();
            // A state name that is not in the enum throws IllegalArgumentException from valueOf.
            item.state = CacheItem.State.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("file");
            item.progress = object.getInt("progress");
            // Only position is optional and defaults to 0; each other key is required, and a
            // missing one throws JSONException.
            item.position = object.optInt("position");
            // A repeated uri keeps the later record in the earlier record's place.
            map.items.put(object.getString("uri"), item);
        }
        // Trimmed once the records are whole, so that none is judged before its cached flag is read.
        map.trim();
        return map;
    }
}
