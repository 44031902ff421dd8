/*
 * Keeps one in-memory audio cache map for the current cache file name and works with separate
 * loader, saver, updater and downloader services that report back through local broadcasts. Bound
 * clients call the public methods, and start commands run the same work: they change items, start
 * or cancel downloads, and switch, save, load or merge cache files. The downloader's broadcasts
 * reach FileDownloaderReceiver, which updates item states and the pendingDownloads set and then
 * sends this service's own AudioCache broadcasts. A counter of active downloads keeps the service
 * in the foreground; when it falls to zero the map is saved if changed and the notification is
 * removed. Maps are kept in a static registry keyed by file name, and savingFile and loadingFile
 * each hold the name of the one save or load in flight.
 */
package com.lantavel.arianagrande;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * The four receivers are created and registered in onCreate only while null, and are
     * unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when there is none. saveCache refuses
     * to save the same name again while it is set. The saver receiver clears it only when a result
     * carries this same name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, or "" when there is none. loadFile skips a
     * name that is already loading. The loader receiver clears it on the matching result.
     */
    private String loadingFile;
    /**
     * Name under which currentMap is kept. It stays "" until setCurrentFile or a load switches
     * files. Every downloader intent carries it, so results can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * A file to load once the running save ends. Each path that loads it also clears it.
     */
    private String pendingFile = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Worked example for the save timestamps: a change at 1000, a save requested at 1200, another
     * change at 1300, and the save confirmed at 1500 leave lastSaveTime at 1200. Since 1300 >
     * 1200, hasChangedSinceSave stays true.
     */
    private long saveRequestTime;
    /**
     * Passed as the size argument to every AudioCacheMap this class constructs.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts when a finished download
     * was tagged with a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                // A missing or empty key is ignored, so nothing is relayed or counted for it.
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.lantavel.arianagrande.extra.PATH");
                    // The autoplay intent fires before the downloaded broadcast goes out. If the
                    // sender cancelled the intent, it is skipped without an error. A key the
                    // current map holds had both when its download was reported.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && !currentMap.hasItem(key)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only a download started or seen by this instance counts against
                    // activeDownloads. Any other key is just relayed as downloaded, unless the
                    // current map holds it.
                    if (isPendingDownload(key)) {
                        // The set is dropped to null once empty. isPendingDownload treats null as
                        // empty, and addPendingDownload creates it again when needed.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero so extra results cannot push it negative.
                        // Reaching zero saves any unsaved changes and then removes the foreground
                        // notification, since stopForeground gets true.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else if (!currentMap.hasItem(key)) {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A result touches currentMap when its cache file tag
     * equals currentFile or when the current map already holds the URI, so downloads tagged for an
     * older file still update items the current map knows.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFile = intent.getStringExtra("com.lantavel.arianagrande.extra.AUDIO_CACHE_FILENAME");
            // A download started while currentFile was "" carries "" as its tag and still matches
            // as long as currentFile stays "".
            final boolean isCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));
            if ("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marking the URI pending here also covers downloads this instance did not
                        // start. They are counted here, as their later result decrements
                        // activeDownloads.
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // startDownload already marks its own URIs pending before DOWNLOADING
                        // arrives, so the foreground count rises only once per download. A
                        // download seen here for the first time is counted now.
                        if (!isPendingDownload(fromUri)) {
                            showForeground(getNotificationBuilder().setContentText("").build());
                        }
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Starts the if/else chain for the other actions. DOWNLOADING is handled in the
            // separate if above; each intent has a single action, so at most one branch runs.
            if ("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The finished item is pinned before its state becomes DOWNLOADED.
                        currentMap.setPinned(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        // The autoplay intent is sent before listeners get the downloaded
                        // broadcast. A cancelled PendingIntent is skipped without an error.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // This must be decided before the URI leaves pendingDownloads, because
                        // after the removal isPendingDownload would return false and the download
                        // would never be uncounted.
                        boolean activeDown = isCurrentFile;
                        if (activeDown || isPendingDownload(fromUri)) {
                            activeDown = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners learn of the download before the count drops and a possible
                        // save starts.
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above already updated the current map, as long
                    // as the tag names another file. That way the file the download was started
                    // for also records it.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All of the tag, URI and path must be present, or the updater is not
                        // started.
                        if (cacheFile != null && !cacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.lantavel.arianagrande.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the original extras, including the autoplay flag and
                                // intent, are copied first, so the three explicit puts below
                                // overwrite any same-named values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lantavel.arianagrande.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra("com.lantavel.arianagrande.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // Both byte counts default to 0 when the extra is absent.
                        final long progressBytes = intent.getLongExtra("com.lantavel.arianagrande.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.lantavel.arianagrande.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (toPath != null) {
                            // Only the file name is shown. The last '/' is used first and the last
                            // '\\' only if there is no '/'. For example, "/data/cache/a.mp3"
                            // becomes "a.mp3", and a path with no separator is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                toPath = toPath.substring(i + 1);
                            }
                        }
                        else {
                            toPath = "";
                        }
                        final Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // This uses the same id as startForeground, so it updates the one
                        // foreground notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.lantavel.arianagrande.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        // The item is marked CANCELLED. No cancellation broadcast is relayed to
                        // listeners, and the counting below mirrors the DOWNLOADED branch.
                        currentMap.setState(fromUri, CacheItem.State.CANCELLED);
                        boolean activeDown = isCurrentFile;
                        if (activeDown || isPendingDownload(fromUri)) {
                            activeDown = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.lantavel.arianagrande.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(fromUri)) {
                        currentMap.setState(fromUri, CacheItem.State.ERROR);
                        // A non-empty downloader message is forwarded without a file extra.
                        // Otherwise the generic error broadcast is sent, whose file extra is "".
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Decided before removal from pendingDownloads, for the same reason as in
                        // the DOWNLOADED branch.
                        boolean activeDown = isCurrentFile;
                        if (activeDown || isPendingDownload(fromUri)) {
                            activeDown = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (activeDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. With MERGE_AND_DELETE set, as mergeAndDelete sends it,
     * a loaded older file is folded into the current one. Without it, a load of currentFile is
     * applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.arianagrande.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself is refused.
                        if (filename.length() <= 0 || filename.equals(currentFile)) {
                            return;
                        }
                        // The merge needs a map registered under the loaded file name. If there is
                        // none, nothing changes and nothing is broadcast.
                        AudioCacheMap newMap = getCacheMap(filename);
                        if (newMap == null) {
                            return;
                        }
                        if (newMap != null) {
                            newMap.mapListener = mapListener;
                            newMap.callback = mapCallback;
                            // The loaded map takes in the current entries and then becomes
                            // currentMap, so current items are combined with the old file's items.
                            if (newMap != currentMap && currentMap != null) {
                                newMap.mergeFrom(currentMap);
                            }
                            currentMap = newMap;
                            // The merged map is registered under the current name, and the old
                            // name's entry is dropped a few lines below.
                            registerMap(currentFile, currentMap);
                        }
                        // The old file is deleted in the background from the app's private files
                        // directory, and the outcome is ignored.
                        final File file = getFileStreamPath(filename);
                        final String path = file.getAbsolutePath();
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(boolean deleted) {
                                }
                            }).execute(path);
                        }
                        // Marking the name as not found makes later mergeAndDelete calls for it
                        // return at once.
                        markNotFound(AudioCacheService.this, filename);
                        if (filename.length() > 0 && cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                        // Counting the merge as a change means the next saveIfChanged writes the
                        // merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    else if (filename.equals(currentFile)) {
                        // switchFile takes the map now registered under this name. If that map is
                        // not the one currentMap already holds, the entries gathered meanwhile are
                        // merged into it first.
                        switchFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // The in-flight load marker is cleared only after listeners have been
                        // told.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is recorded, so it is not merged again and no error
                // is reported. In normal mode it is reported as an error for the load in flight.
                if (intent.getBooleanExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors while merging are not reported. Errors on the load in flight are.
                if (!intent.getBooleanExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each result for the save in flight clears savingFile and then runs
     * any load that waited for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lantavel.arianagrande.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is set when the save is confirmed, to the time it was requested,
                    // so a change made while it was in flight still counts as unsaved.
                    lastSaveTime = saveRequestTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A load queued in pendingFile runs only after the save in flight has ended.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // loadFile clears pendingFile only when it starts the load. This line also
                        // clears it when loadFile returned early, for example because the name was
                        // already loading.
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.lantavel.arianagrande.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Start-command actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.lantavel.arianagrande.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.lantavel.arianagrande.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lantavel.arianagrande.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.lantavel.arianagrande.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lantavel.arianagrande.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lantavel.arianagrande.AudioCache.action.DELETE";
    /**
     * Intent extra keys used both in commands to this service and in its outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.lantavel.arianagrande.extra.FILENAME";
    public static final String EXTRA_FILE = "com.lantavel.arianagrande.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lantavel.arianagrande.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.lantavel.arianagrande.extra.KEY";
    public static final String EXTRA_STATUS = "com.lantavel.arianagrande.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.lantavel.arianagrande.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lantavel.arianagrande.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.lantavel.arianagrande.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.lantavel.arianagrande.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.lantavel.arianagrande.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lantavel.arianagrande.extra.AUTOPLAY_INTENT";
    /**
     * Actions of the local broadcasts this service sends, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_SAVED = "com.lantavel.arianagrande.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.lantavel.arianagrande.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.lantavel.arianagrande.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.lantavel.arianagrande.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.lantavel.arianagrande.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.lantavel.arianagrande.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lantavel.arianagrande.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.lantavel.arianagrande.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lantavel.arianagrande.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Filename-to-map registry, created on first registration as a ConcurrentHashMap. Because it
     * is static, it is shared by every instance in the process and keeps maps after a service
     * instance is destroyed.
     */
    private static Map<String/*filename*/,AudioCacheMap> cacheMaps;


    /**
     * A null or empty name is ignored, and a null map removes the name's entry. For example,
     * registerMap("a", null) unregisters "a".
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records the name in the private preferences file "AudioCacheService" under the key
     * "notfound_" plus the name. apply writes it asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes. Names never marked, and null or empty names, give false.
     */
    private static boolean isNotFound(final Context context, final String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }


    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the service in the foreground. showForeground raises it, and
     * each finished, cancelled or failed counted download lowers it, never below zero.
     */
    private int activeDownloads;

    /**
     * URIs whose downloads this instance has started or seen starting. It is null rather than
     * empty when none remain.
     */
    private Set<String> pendingDownloads;

    /**
     * Every call counts one more download. Repeated startForeground calls with the same id replace
     * the one notification, so the count, not the notification, tracks how many downloads remain.
     */
    private void showForeground(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so every later build keeps the title, icon, ongoing flag and the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory("service")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Uses a strict comparison, so a change stamped with the same millisecond as the save request
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the current map before saving it. setCurrentFile calls this before switching away
     * from a file.
     */
    private void saveCurrentCache() {
        AudioCacheService.registerMap(currentFile, currentMap);
        saveFile(currentFile);
    }

    /**
     * Always saves currentMap, even when the given name differs from currentFile, as an
     * ACTION_SAVE_CACHE with an explicit name allows.
     */
    private void saveFile(final String filename) {
        saveCache(filename, currentMap);
    }

    /**
     * Saves the current file only when a change is newer than the last confirmed save request.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long currentTime = System.currentTimeMillis();
            saveCache(currentFile, currentMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts, because the intent carries only the name.
     */
    private void saveCache(final String filename, final AudioCacheMap cacheMap) {
        if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerMap(filename, cacheMap);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        // This request time becomes lastSaveTime once the saver confirms the save.
        saveRequestTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered for the name, a fresh empty map is registered and a load is
     * requested. The result comes back through the loader receiver, which calls this method again.
     * With a registered map, the listeners are reattached and, if saveCurrent is set, the old
     * entries are merged in. currentFile is updated in both cases.
     */
    private void switchFile(final String filename, final boolean saveCurrent) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentMap.callback = mapCallback;
            registerMap(filename, currentMap);
            loadFile(filename);
        }
        else {
            newMap.mapListener = mapListener;
            newMap.callback = mapCallback;
            if (saveCurrent && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Turns the outcome of a map-side delete into a deleted broadcast or an error broadcast that
     * names the path.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {

        @Override
        public final void onDeleteResult(final String fromUri, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built with mapListener when the service is constructed. onCreate attaches mapCallback to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);


    /**
     * Every item state change marks the cache as unsaved, is broadcast, and is forwarded to
     * listener when one is set.
     */
    private CacheLoader.Listener mapCallback = new CacheLoader.Listener() {
        @Override
        public final void onStateChanged(final String fromUri, final CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, state);
            if (listener != null) {
                listener.onStateChanged(fromUri, state);
            }
        }
    };

    /**
     * The state is sent by enum name, and the URI is sent under EXTRA_FILE instead of
     * EXTRA_FROM_URI.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.State state) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty file extra and no message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with a message and the related name under EXTRA_FILE.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a requested URI was already on disk, with its path, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for a null or empty name or the load already in flight. The loader is started
     * with startService, not as a foreground service.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * The set is created again after being dropped to null. A duplicate key is stored once.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this instance for in-process clients.
        return new LocalBinder<>(this);
    }

    /**
     * In-process broadcast manager, used to send this service's broadcasts and to receive the
     * helper services' results.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is low importance and hidden on the lock screen, with no badge, lights
            // or vibration. It must exist before notifications on the "audio_cache" channel can be
            // posted on Android O and later.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The shared EMPTY map is replaced by a fresh map, so mapCallback is never attached to
        // EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }
        currentMap.callback = mapCallback;
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lantavel.arianagrande.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lantavel.arianagrande.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lantavel.arianagrande.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver starts with no save marked in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lantavel.arianagrande.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Registering the loader receiver starts with no load marked in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lantavel.arianagrande.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent previousIntent) {
        super.onTaskRemoved(previousIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result can reach this instance while it
        // tears down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A last save is requested if changes are pending.
        saveIfChanged();
        if (currentMap != null) {
            // Maps in the static registry outlive this instance, so their callbacks to it are
            // removed here.
            currentMap.callback = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Every command returns START_NOT_STICKY, so the system does not restart the service on its
     * own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Just make sure the service is running.
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to currentFile. If both are empty, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when there are unsaved changes.
            // Otherwise it always happens.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // Falls back to currentFile the same way as a save does. If both are empty, loadFile
            // does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, pendingIntent);
            return START_NOT_STICKY;
        }
        else if (action.equals(ACTION_DELETE)) {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCacheItem(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private CacheLoader.Listener listener;

    /**
     * Returning true has the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * The same name changes nothing. The first file set merges any entries gathered so far into
     * it. Any later switch saves the old file first and then switches without merging. For
     * example, with "a" current, setting "b" saves "a" and then switches to "b" with its own
     * entries only.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (currentMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchFile(filename, true);
                return;
            }
            saveCurrentCache();
        }
        switchFile(filename, false);
    }

    public final void updateItem(final String fromUri, final int progress, final CacheItem.State state) {
        if (currentMap != null) {
            currentMap.updateItem(fromUri, progress, state);
        }
    }

    public final void setItemPinned(final String fromUri, final boolean pinned) {
        if (currentMap != null) {
            currentMap.setPinned(fromUri, pinned);
        }
    }

    public final void setItemState(final String fromUri, final CacheItem.State state) {
        if (currentMap != null) {
            currentMap.setState(fromUri, state);
        }
    }

    public final void setItemProgress(final String fromUri, final int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Skips an empty name, a name already known to be missing, and the current file. Otherwise it
     * asks the loader to load the old file in merge mode, and the loader receiver completes the
     * merge and deletion.
     */
    public final void mergeAndDelete(final String prevFilename) {
        if (prevFilename.length() <= 0 || isNotFound(this, prevFilename) || prevFilename.equals(currentFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, prevFilename);
        intent.putExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * The accessors below fall back to a neutral value (false, CacheItem.empty() or "") when there
     * is no current map, as after onDestroy.
     */
    public final boolean hasCacheItem(final String fromUri) {
        if (currentMap != null) {
            return currentMap.hasItem(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(final String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(final String fromUri) {
        if (currentMap != null) {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getFilePath(final String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        }
        return "";
    }

    /** The path of a cached file, from its name in the cache directory. */
    public final String getCachedFilePath(final String fileName) {
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /** The play position, in milliseconds, that the track starts from next time. */
    public final void setPosition(final String fromUri, final int position) {
        if (currentMap != null) {
            currentMap.setPosition(fromUri, position);
        }
    }

    public final String getTempPath(final String fromUri) {
        if (currentMap != null) {
            return currentMap.getTempPath(fromUri);
        }
        return "";
    }

    /**
     * The directory comes from the current map, so it changes when the current file switches.
     */
    public final String getCacheDirectory() {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * An already pending URI returns true without a second foreground start. Otherwise the
     * foreground notification and counter are raised only once the download is started.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // An already pending URI returns true before any other check.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A downloaded item whose file still exists is set READY and reported as already cached.
        // If the file is missing, a new download is started.
        if (!overwrite && currentMap.isDownloaded(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            if (new File(path).exists()) {
                currentMap.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // When offline, it returns false and leaves the item state unchanged.
        if (!NetworkUtils.isOnline()) {
            return false;
        }
        currentMap.setState(fromUri, CacheItem.State.QUEUED);
        final File directory = new File(currentMap.getDirectory());
        // The result of mkdirs is not checked. An existing directory is fine.
        directory.mkdirs();
        // A new path is assigned and stored first, and getFilePath then reads it back into the
        // intent.
        final String newPath = currentMap.getNewPath(fromUri);
        currentMap.setPath(fromUri, newPath);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(fromUri));
        intent.putExtra("com.lantavel.arianagrande.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // Tags the download with the current file, so FileDownloaderReceiver can route its result
        // after a file switch.
        intent.putExtra("com.lantavel.arianagrande.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.lantavel.arianagrande.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader always gets false for overwrite. The overwrite argument only decides
        // whether the already-cached check above is skipped.
        intent.putExtra(EXTRA_OVERWRITE, false);
        final ArrayList<String> unacceptableContentTypes = new ArrayList<>();
        unacceptableContentTypes.add("text/html");
        intent.putStringArrayListExtra("com.lantavel.arianagrande.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
        final Notification notification = getNotificationBuilder().setContentText("").build();
        // The foreground start and count happen before the downloader starts. The URI is marked
        // pending after it, so the DOWNLOADING broadcast does not count the download a second
        // time.
        showForeground(notification);
        startService(intent);
        addPendingDownload(fromUri);
        return true;
    }

    public final void cancelDownload(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.State state = currentMap.getState(fromUri);
            // Only a queued or downloading item gets a cancel request. Any CANCELLED broadcast
            // that follows is handled by FileDownloaderReceiver.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.lantavel.arianagrande.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.lantavel.arianagrande.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lantavel.arianagrande.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    public final boolean deleteCacheItem(final String fromUri) {
        // Works only for a downloaded item while NetworkUtils.isOnline() is true. When these hold
        // it returns true, even when the path is empty or the later delete fails.
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && currentMap.isDownloaded(fromUri)) {
            final String path = currentMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(final boolean deleted) {
                            // Runs when the background delete finishes. On success the item is
                            // unpinned, set READY and reported as deleted. On failure an error
                            // naming the path is sent.
                            if (deleted) {
                                currentMap.setPinned(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so the item is reset at once without a deleted
                    // broadcast.
                    currentMap.setPinned(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }
}
