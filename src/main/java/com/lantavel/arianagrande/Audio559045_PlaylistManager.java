/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a saved playlist file and rejects
 * it as stale when a positive age limit is exceeded. EXPAND builds a new playlist from the held
 * one plus tracks taken from four string-array resources, and can save it. SAVE writes the held
 * playlist. The held playlist is a static field replaced by each successful load or expand
 * broadcast or by setLoadedPlaylist, so EXPAND and SAVE depend on one of those running first.
 * Every status change is kept in a volatile field and written to shared preferences, where the
 * static status checks read it, while a CANCEL intent is caught in onStartCommand on the main
 * thread.
 */
package com.lantavel.arianagrande;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio559045_PlaylistManager extends IntentService
{
    /**
     * Preferences key under which setStatus stores the status name; getStoredStatus reads the same
     * key.
     */
    private static final String BUNDLE_KEY_STATUS = "STATUS";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them; each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Request actions handled in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_EXTRA = "com.lantavel.arianagrande.PlaylistManager.extra";
    private static final String EXTRA_FILENAME =
            PLAYLIST_MANAGER_EXTRA + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLIST_MANAGER_EXTRA + ".MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays read by the EXPAND branch; a missing extra reads as 0.
     */
    static final String EXTRA_FILES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLIST_MANAGER_EXTRA + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLIST_MANAGER_EXTRA + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            PLAYLIST_MANAGER_EXTRA + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            PLAYLIST_MANAGER_EXTRA + ".PLAYLIST_ID";

    /**
     * Age limit for LOAD when the intent has no max-age extra: 1440 min × 60 s × 1000 ms =
     * 86,400,000 ms, one day.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1440*60*1000;

    /**
     * Playlist held between requests and shared with static callers; EXPAND and SAVE work on it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent runs on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static helper method to get the action string prefix for all actions in this class.
     */
    public static String getActionPrefix()
    {
        return "com.lantavel.arianagrande.Audio559045.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so a file is read whatever its
     * timestamp.
     */
    static Intent buildLoadIntent(final Context context, final String filename)
    {
        final Intent load = new Intent(ACTION_LOAD, null, context,
                Audio559045_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Read the playlist from a file.
     *
     * @param filename  The filename to read from.
     * @param maxAgeMillisecs If the saved file is older than this then it is treated
     *                        as stale and no playlist is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        // Stays null unless the file is read; the status set below tells the caller why.
        Playlist pl = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Age is measured from this moment, taken before opening, against the timestamp
                // stored in the file.
                final long now = System.currentTimeMillis();
                fileLoader.open(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long ageMilliseconds = now - fileLoader.timestamp;
                    // A limit of 0 or less disables the check. A future timestamp gives a negative
                    // age and also counts as stale; with the one-day default, a file saved
                    // 90,000,000 ms ago is STALE.
                    if (maxAgeMillisecs > 0 &&
                            (ageMilliseconds < 0 || ageMilliseconds > maxAgeMillisecs)) {
                        // The file is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        pl = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
                else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Returns the last status setStatus wrote, so state can be checked from any context without a
     * service instance; UNKNOWN if none is stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper listener)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = listener.
                getSharedPreferences("com.lantavel.arianagrande.Audio559045.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(BUNDLE_KEY_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(BUNDLE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING, as
     * does an IOException; on success the early return skips the error status and broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status goes both to the field, read by onDestroy and the broadcasts, and to shared
     * preferences, read by the static checks.
     */
    private void setStatus(final PlaylistStatus stat)
    {
        status = stat;
        storeStatus(BUNDLE_KEY_STATUS, stat);
    }

    /**
     * Stores the playlist as the held one before sending, so getLoadedPlaylist returns it; only
     * the id travels in the intent. A null playlist sends nothing.
     */
    private void broadcastLoaded(final String path, final Playlist playlist)
    {
        if (playlist != null) {
            final Intent loaded = new Intent();
            loaded.setAction(BROADCAST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            loaded.putExtra(EXTRA_FILENAME, path);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    private void broadcastNotLoaded(final String path, final Playlist playlist)
    {
        final Intent loaded = new Intent();
        loaded.setAction(BROADCAST_NOT_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the reason here. It is whatever loadPlaylist last set, such as STALE,
        // NOT_FOUND or ERROR_LOADING.
        loaded.putExtra(EXTRA_STATUS, status.name());
        loaded.putExtra(EXTRA_FILENAME, path);
        broadcastManager.sendBroadcast(loaded);
    }

    /**
     * Makes the combined playlist the held one, so a later SAVE or EXPAND works on it.
     */
    private void broadcastExpanded(final Playlist playlist)
    {
        if (playlist != null) {
            final Intent expanded = new Intent();
            expanded.setAction(BROADCAST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expanded);
        }
    }

    private void broadcastSaved(final String filename)
    {
        final Intent saved = new Intent();
        saved.setAction(BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * The status extra tells the kind of failure; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent saved = new Intent();
        saved.setAction(BROADCAST_ERROR);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            saved.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            saved.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * commit writes synchronously, so the stored status is current before the request goes on.
     */
    private void storeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
                "com.lantavel.arianagrande.Audio559045.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Preferences outlive the service, so these report the last state written even after it stops.
     */
    static boolean isExpanding(final ContextWrapper listener)
    {
        return getStoredStatus(listener) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper listener)
    {
        PlaylistStatus status = getStoredStatus(listener);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper listener)
    {
        PlaylistStatus status = getStoredStatus(listener);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A read or write in progress is marked cancelled unless status is SAVING, so a save is
        // not cancelled; a running expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null &&
                (fileLoader.isReading() || fileLoader.isWriting())) {
            fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
            expander.cancel();
        super.onDestroy();
    }

    public Audio559045_PlaylistManager()
    {
        super("Audio559045_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // Without a max-age extra the one-day default applies.
            if (ACTION_LOAD.equals(action)) {
                PlaylistStatus newStatus = PlaylistStatus.LOADING;
                setStatus(newStatus);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // If any cancel signal was set during the read, the result is dropped and
                    // CANCELLED_LOADING is reported even when a playlist was read.
                    if (!cancelled &&
                            (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        }
                        else {
                            broadcastNotLoaded(filename, playlist);
                        }
                    }
                    else {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    }
                }
                else {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Without a held playlist this fails at once with ERROR_EXPANDING and no ids.
                PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
                setStatus(newStatus);
                final Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    // Kept so error broadcasts name the base playlist.
                    final String originalBaseId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist combined = null;
                    if (!cancelled) {
                        if (basePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander takes the base id, title and metadata, appends
                                // tracks from four parallel string arrays, and build yields the
                                // combined playlist.
                                expander = new Playlist.PlaylistExpander(
                                        basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    final String files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    expander.description = basePlaylist.description;
                                    expander.imageName = basePlaylist.imageName;
                                    expander.author = basePlaylist.author;
                                    expander.genre = basePlaylist.genre;
                                    combined = expander.addTracks(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    // A cancel during addTracks or build is caught here, so a cancelled expansion
                    // is never broadcast as expanded.
                    if (expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError(null, originalBaseId);
                    }
                    else {
                        if (combined != null) {
                            // Status EXPANDED, then AudioService, then the broadcast that makes
                            // combined the held playlist; saving comes last, moving status to
                            // SAVING and then SAVED or ERROR_SAVING.
                            newStatus = PlaylistStatus.EXPANDED;
                            setStatus(newStatus);
                            AudioService.onPlaylistExpanded(combined);
                            broadcastExpanded(combined);
                            if (save) {
                                savePlaylist(combined, filename);
                            }
                        } else {
                            newStatus = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(newStatus);
                            broadcastError(null, originalBaseId);
                        }
                    }
                }
                else {
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With no playlist held, savePlaylist reports ERROR_SAVING.
                PlaylistStatus newStatus = PlaylistStatus.SAVING;
                setStatus(newStatus);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread before the intent is queued, so CANCEL reaches running
        // work: it sets the flag, cancels loader and expander, and asks the service to stop. The
        // intent is still passed on and ignored in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null)
                fileLoader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
