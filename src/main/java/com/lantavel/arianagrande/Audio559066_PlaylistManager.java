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

/**
 * IntentService runs one intent at a time on a worker thread and stops when its queue is empty.
 * Cancellation therefore arrives through onStartCommand, and progress is reported by status and
 * local broadcasts.
 */
public class Audio559066_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so the loaded playlist outlives each service instance and is shared
     * with the static accessors. Load and expand broadcasts replace it, and ACTION_EXPAND and
     * ACTION_SAVE read it.
     */
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistFile playlistStorage;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio559066_PlaylistManager() {
        super("Audio559066_PlaylistManager");
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save under way is left to finish; only a storage operation that is running or pending
        // while not saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isReading() || playlistStorage.isWriting())) {
            playlistStorage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If an indication of cancellation is received then cancel all
        // playlist operations
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent may still be busy on the worker
            // thread, so setting these flags here is what lets a running load or expansion see the
            // cancel. A CANCEL handled only in onHandleIntent would wait until the current work
            // finished.
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also drops any intents still queued behind the current one, and
            // onDestroy then cancels the storage and expander once more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // load a playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Maximum age in milliseconds that the stored playlist
                // must not exceed in order for it to be considered usable
                // (by default 1 day)
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 3600 * 24 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A load that completed can still be discarded here. In that case loadPlaylist
                    // has already set FRESH and notified AudioService before CANCELLED_LOADING
                    // replaces the status.
                    if (cancelled || (playlistStorage != null
                            && playlistStorage.isCancelled()) || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // This covers not found, stale and read errors; the EXTRA_STATUS extra
                            // tells the receiver which one.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                // expand a playlist
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once so that the id, metadata and notification below
                // all refer to the same playlist, even if setLoadedPlaylist is called meanwhile.
                Playlist loaded = loadedPlaylist;
            	if (loaded != null) {
            		String playlistId = loaded.id;
	            	// A missing resource-id extra yields 0, for which getStringArray throws
	            	// Resources.NotFoundException.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descrsResId = intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test because "".equals(null) is false.
	            	// savePlaylist then rejects it and broadcasts ERROR_SAVING.
	            	boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
	            	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
	            	} else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it from another thread.
                            expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = loaded.author;
                                expander.description = loaded.description;
                                expander.genre = loaded.genre;
                                expander.imageName = loaded.imageName;
                                playlist = expander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // This also makes the expanded playlist the loaded one, so a later
                        // ACTION_SAVE writes the expanded form.
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
                // Save a playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel operations. This is handled by onStartCommand().
            }
        }
    }

    /**
     * Save a playlist to a file
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        	// The storage is kept in a field so that a cancel can reach it; onDestroy leaves it
        	// alone while the status is SAVING.
        	playlistStorage = new Playlist.PlaylistFile(playlist);
        	if (playlistStorage == null) {
                return;
            }
            try {
            	playlistStorage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the stored playlist only if it loaded and is fresh enough; the status is set to
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING accordingly.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus failStatus = PlaylistStatus.NOT_FOUND;
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load and does not include its duration.
                long currentTime = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (! playlistStorage.isCancelled() && ! playlistStorage.hasFailed()) {
                    long age = currentTime - playlistStorage.timestamp;
                    // A maxAge of 0 or less means any age is accepted. Otherwise the stored
                    // timestamp must be no later than now and no older than maxAge. For example,
                    // with maxAge 86,400,000 (one day), a playlist stored 90,000,000 ms ago is
                    // STALE.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the load was cancelled, null is returned and the status is left unchanged
                // here.
                return playlist;
            } catch (FileNotFoundException e) {
                // The default failStatus will be set at this point
            } catch (IOException e) {
                e.printStackTrace();
                failStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failStatus);
        }
        return playlist;
    }

    /**
     * The status is kept in memory for broadcasts and in shared preferences so that other
     * components can query it through readStatus. commit() writes synchronously, so the stored
     * value is current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Read the playlist status from shared preferences.
     * 
     * @param context
     * @return The stored status, or UNKNOWN if no status is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // The stored string comes from status.name(), so renaming a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException for values stored earlier.
            return PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent along, so callers set the status before broadcasting an
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Create an Intent to be used to start service to load the specified
     * stored playlist.
     * 
     * @param context
     * @param filename The name of the file from which the playlist is to be
     * loaded.
     * @return An Intent suitable for initiating a load operation on the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio559066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the currently loaded playlist
     * 
     * @return The currently loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the currently loaded playlist.
     * 
     * @param playlist The playlist to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Test whether a playlist is currently expanding.
     * 
     * @param context The context in which the test is being performed
     * @return True or false according as a playlist is or is not expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context in which the test is being made
     * @return True or false according as a playlist is or is not loading or
     *         expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        // This matches the prefix of the action strings, for example ACTION_LOAD is getPrefix() +
        // "action.LOAD".
        return PREFIX + "PlaylistManager.";
    }

    /** Prefix of the extra keys */
    private static final String APP_PREFIX = "com.lantavel.arianagrande.";

    /** Prefix of the actions and the shared preferences filename */
    private static final String PREFIX = APP_PREFIX + "Audio559066.";

    /** The shared preferences filename */
    static final String PREFS_FILENAME = PREFIX + "PlaylistManager";

    /** Key used to store the playlist status in shared preferences */
    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Action indicating intent to load a playlist.
     * Input: Filename and maximum age to be accepted.
     */
    public static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";

    /**
     * Action indicating intent to save a playlist.
     * Input: Filename.
     */
    public static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";

    /**
     * Action indicating intent to expand the playlist.
     * Input: Resource identifiers and filename
     */
    public static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";

    /**
     * Action indicating intent to cancel a pending operation.
     * Input: None
     */
    public static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

    /** Action broadcast after playlist has been loaded from its file */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Action broadcast after playlist has been saved to its file */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Action broadcast after playlist has been expanded. */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action used to broadcast an error of some kind.
     */
    public static final String ACTION_BROADCAST_ERROR =
            PREFIX + "PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use APP_PREFIX, while actions and the preferences file use PREFIX.
     */
    public static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";

    /** The id of the playlist concerned */
    public static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name of the file from which a stored playlist is to be
     * loaded or to which one is to be saved.
     */
    public static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";

    /** The resource id of the list of audio files */
    public static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";

    /** The resource id of the playlist track titles */
    public static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";

    /** The resource id of the playlist track descriptions */
    public static final String EXTRA_DESCRS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The resource id of the list of track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The maximum age in milliseconds of a playlist that is to be accepted as usable.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
