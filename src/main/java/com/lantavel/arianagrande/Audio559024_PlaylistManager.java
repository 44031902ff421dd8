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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results as local broadcasts. The status is also persisted to shared preferences, so the static
 * is...() queries can read it through any ContextWrapper without a service instance.
 */
public class Audio559024_PlaylistManager extends IntentService {

    /**
     * getPrefix() returns a constant, so calling it here during static initialisation is fine. For
     * example, ACTION_LOAD becomes
     * "com.lantavel.arianagrande.Audio559024.PlaylistManager.action.LOAD". The extras below use a
     * different literal prefix, so senders must use these constants rather than the prefix.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.lantavel.arianagrande.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.lantavel.arianagrande.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of this service and outlives any one of them while
     * the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel action. Nothing here clears it, so every later load or
     * expand handled by this instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Audio559024_PlaylistManager() {
        super("Audio559024_PlaylistManager");
    }


    /**
     * Create Intent to load the playlist from a file, with no age limit.
     *
     * @param context Context to use to create the Intent.
     * @param filename Name of the file from which to load the playlist.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio559024_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // This must be a long literal. getLongExtra returns its default if the extra was stored as
        // an int, which would silently impose the one-day limit (86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    } // eof

    /**
     * Attempt to load the playlist from the specified file.
     *
     * @param filename Name of the file to load.
     * @param maxAgeMS If the playlist is more than maxAgeMS in age it will not be loaded.
     *                        Pass zero for no age limit.
     *
     * @return The playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled load returns null without changing the status, which stays as the
                // caller left it (LOADING from onHandleIntent); a failed one is ERROR_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {

                    long playlistAge = timeNow - loader.timestamp;
                    // With a limit set, a negative age (a timestamp in the future) also counts as
                    // stale. For example, with maxAgeMS = 86,400,000, a playlist saved two days
                    // ago is STALE. With maxAgeMS = 0, any age is accepted.
                    if ((maxAgeMS > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMS))) {

                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh, fully loaded playlist is registered with AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or it would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the status from shared preferences.
     *
     * @param context Context to use to get shared preferences.
     *
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name and the "STATUS" key must match those used in saveStatus.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.lantavel.arianagrande.Audio559024.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            // valueOf throws if the stored name matches no enum constant, so renaming a
            // PlaylistStatus constant breaks reading a value stored under the old name.
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * @return The prefix used for the actions and broadcasts of the PlaylistManager Service.
     */
    public static String getPrefix() {
        return "com.lantavel.arianagrande" + ".Audio559024" + ".PlaylistManager" + ".";
    }

    /**
     * Set the current playlist.
     *
     * @param playlist Playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Attempt to save the specified playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Name of the file in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // check we've got a populated playlist to save
        if ((playlist == null) || (filename == null) || "".equals(filename)) {

            // The status is set before broadcasting because sendErrorBroadcast reports the current
            // status.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

            return;
        }

        // SAVING makes onDestroy leave this loader alone, so destroying the service does not mark
        // a save as cancelled.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Set the playlist status and save it in the shared preferences.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in memory for this instance and persisted for the static readers.
        status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    /**
     * Broadcast to inform receivers that the playlist has been saved.
     *
     * @param filename Name of the file that was saved.
     */
    private void sendSavedBroadcast(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the status in the shared preferences.
     *
     * @param sharedPrefName Key for the shared preference.
     * @param value The value (status) to save.
     */
    private void saveStatus(String sharedPrefName, PlaylistStatus value) {
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.lantavel.arianagrande.Audio559024.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEd = sharedPrefs.edit();
            if (sharedPrefsEd != null) {
                sharedPrefsEd.putString(sharedPrefName, value.name());
                // commit() writes synchronously, so a reader on another thread sees the new status
                // as soon as setStatus returns. Its result is ignored.
                sharedPrefsEd.commit();
            }
        }
    }

    /**
     * Broadcast to inform receivers that an error occurred.
     *
     * @param filename Name of the file that the error occurred with, or null if not known.
     * @param playlistId ID of the playlist the error occurred with, or null if not known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure occurred from this status, so callers must call setStatus
        // before sending.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tell caller whether the current playlist is being expanded.
     *
     * @param context Context - in case SharedPreferences need to be read.
     *
     * @return True if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, not the field, so it reflects the last status written
        // even when no service instance is running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tell caller whether the current playlist is being loaded or expanded.
     *
     * @param context Context - in case SharedPreferences need to be read.
     *
     * @return True if the current playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Tell caller whether the current playlist is being saved or expanded.
     *
     * @param context Context - in case SharedPreferences need to be read.
     *
     * @return True if the current playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lifecycle - Created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    // eof - Created

    /**
     * Lifecycle - Destroyed.
     */
    @Override
    public void onDestroy() {

        // if still loading (but not saving) then cancel the load
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // The loader is cancelled by setting its state directly. The expander below has its
            // own cancel().
            if (loader.isReading() || loader.isWriting()) {
                loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // cancel any playlist expansion
        if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }

        // The cancel flags are set before the superclass shuts down the worker.
        super.onDestroy();
    }
    // eof - Destroyed

    /**
     * Handle an intent to perform playlist service actions.
     *
     * @param intent Intent specifying the action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the age limit defaults to one day: 60 * 60 * 24 * 1000 =
                // 86,400,000 ms. createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);

                } else {
                    // attempt to load the existing playlist
                    Playlist playlistJustLoaded = loadPlaylist(filename, maxAgeMillisecs);

                    // if the loading is not now cancelled and the playlist
                    // was loaded successfully, broadcast that it is ready to use
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlistJustLoaded != null) {
                            // The playlist becomes current only when it loaded and nothing was
                            // cancelled.
                            setCurrentPlaylist(playlistJustLoaded);
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistJustLoaded.id);
                            broadcastManager.sendBroadcast(intentPlaylistLoaded);
                        } else {
                            Intent intentPlaylistNotLoaded = new Intent();
                            intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                        }
                    } else {
                        // if we were loading but now we've cancelled loading set the cancelled status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist to expand must be the current one
                Playlist playlistToExpand = getCurrentPlaylist();
                // Expansion works only on the current playlist. Without one, there is nothing to
                // expand.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = playlistToExpand.id;

                Intent thisIntent = intent;
                int filesResId = (thisIntent != null) ?
                        thisIntent.getIntExtra(EXTRA_FILES_RES_ID, 0) : 0;
                int titlesResId = (thisIntent != null) ?
                        thisIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0) : 0;
                int descriptionsResId = (thisIntent != null) ?
                        thisIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) : 0;
                int trackTypesResId = (thisIntent != null) ?
                        thisIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) : 0;
                String filename = (intent != null) ?
                        thisIntent.getStringExtra(EXTRA_FILENAME) : null;
                boolean doSave = !"".equals(filename) &&
                        (thisIntent != null) ?
                        thisIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // expand the existing playlist (or ignore the request if
                // the expansion is now cancelled)
                Playlist playlistJustExpanded = null;
                // This checks the cancel flag before doing any work, because a cancel may have
                // arrived while this intent waited in the queue.
                if (cancelled) {
                    // if we were expanding the playlist but have now cancelled expansion
                    // set the cancelled status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it from the main thread while expand() runs here.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] fileTitles = resources.getStringArray(titlesResId);
                            String[] fileDescriptions = resources.getStringArray(descriptionsResId);
                            String[] fileTrackTypes = resources.getStringArray(trackTypesResId);
                            // The playlist's own details are copied over to the expanded one.
                            expander.description = playlistToExpand.description;
                            expander.imageName = playlistToExpand.imageName;
                            expander.author = playlistToExpand.author;
                            expander.genre = playlistToExpand.genre;
                            playlistJustExpanded = expander.addTracks(fileNames, fileTitles,
                                    fileDescriptions, fileTrackTypes).build();
                        }
                    }
                }

                // A cancellation takes precedence even if the expander produced a result.
                if ((expander != null) && expander.isCancelled()) {
                    // if we were expanding the playlist but have now cancelled expansion
                    // set the cancelled status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);

                } else if (playlistJustExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the expanded playlist, and only then does it become
                    // current.
                    AudioService.onPlaylistExpanded(playlistJustExpanded);

                    setCurrentPlaylist(playlistJustExpanded);
                    Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistJustExpanded.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    if (doSave) {
                        // Saving runs after the expanded broadcast and moves the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlistJustExpanded, filename);
                    }
                    return;

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // the playlist to save must be the current one
                Playlist playlistToSave = getCurrentPlaylist();
                // A null or empty filename, or no current playlist, is reported as ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    // eof - Handle intent

    /**
     * Cancel any load or expansion in progress as soon as a cancel action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued. That is the
        // only way a cancel can reach a job running in onHandleIntent, since intents are handled
        // one at a time.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() stops the service regardless of queued work, so intents not yet
                // handled are discarded once onDestroy runs. The current job returns when it next
                // checks a cancel flag.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    // eof - Start

} // eof class
