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
 * An {@link android.app.IntentService} subclass for handling asynchronous restoring of playlists
 */
public class Audio559032_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.lantavel.arianagrande.Audio559032.PlaylistManager.action.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; this fits in an int.
	 */
	static final int ONE_DAY_INTERVAL = 60 * 60 * 24 * 1000;
	/**
	 * Used only when a LOAD intent carries no age extra; createLoadIntent always sends 0, which
	 * turns the check off.
	 */
	static final long DEFAULT_ALLOWED_SAVED_PLAYLIST_AGE = ONE_DAY_INTERVAL;	// Milliseconds
	public static final String BROADCAST_PREFIX = "com.lantavel.arianagrande.Audio559032.PlaylistManager.broadcast.";

	static final String EXTRA_PREFIX = "com.lantavel.arianagrande.PlaylistManager.extra.";
	static final String EXTRA_ALLOWED_SAVED_PLAYLIST_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = 		BROADCAST_PREFIX + "ERROR";

	/**
	 * Also the name of the preferences file, so readStatus and writeStatus must use the same
	 * value.
	 */
	private static final String VAR_PREFIX = "com.lantavel.arianagrande.Audio559032.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel request arrives
	private volatile boolean cancelled;
	
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/** The currently active playlist */
	private static Playlist currentPlaylist;

	public Audio559032_PlaylistManager() {
		super("Audio559032_PlaylistManager");
	}

	public static String getKeyPrefix() {
		return VAR_PREFIX + ".";
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = c.getSharedPreferences(VAR_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences == null || !sharedPreferences.contains(STATUS))
			return status;
		
		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The field is static, so the playlist outlives the service instance that loaded or expanded
	 * it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio559032_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Create an {@link Intent} to load a playlist in the background.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio559032_PlaylistManager.class);
		intent.putExtra(Audio559032_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, which applies a limit only when it is greater
		// than 0.
		intent.putExtra(Audio559032_PlaylistManager.EXTRA_ALLOWED_SAVED_PLAYLIST_AGE, 0L);	// No age limit
		return intent;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if a track list is being loaded from file.
	 * 
	 * @param c
	 * 
	 * @return <code>true</code> if a track list is being loaded from file, otherwise <code>false</code>
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here, so this overlaps with isExpanding and
		// isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Get the instance of the local broadcast manager
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop the loading/saving processing
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// A loader used for saving is left alone here; only a load or expansion is marked
			// cancelled.
			loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		// Kill the expanding processing
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads the playlist saved in the given file.
	 */
	private Playlist loadPlaylist(String filename, long maxAllowedSavedPlaylistAge) {
		Playlist p = null;
		
		this.loader = new Playlist.PlaylistFile();
		if (this.loader == null)
			return p;

		try {
			// Taken before the read, so the time spent reading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			// A cancel or failure shows up as loader state, not as an exception, so it is checked
			// right after.
			this.loader.open(this, filename);
			
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				// Cancelled or failed
				if (this.loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				return p;
			}
			
			// Check the age of the saved playlist
			long saveTime = this.loader.timestamp;
			// For example, with the one-day limit (86,400,000) and a file saved 25 hours ago, dt
			// is 90,000,000 and the playlist is STALE. A negative dt means the saved time is in
			// the future, and that is also treated as stale.
			long dt = now - saveTime;
			if (maxAllowedSavedPlaylistAge > 0 && (dt < 0 || dt > maxAllowedSavedPlaylistAge)) {
				// File is too old
				updateStatus(PlaylistStatus.STALE);
				return p;
			}
			
			p = this.loader.readPlaylist(this);
			// FRESH is recorded before the audio service gets the playlist.
			updateStatus(PlaylistStatus.FRESH);
			
			// Hand the loaded playlist to the audio service
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			// This must stay before the IOException catch, because FileNotFoundException is a
			// subclass of it.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Check cases where the save operation is not executed
		if (p == null || filename == null || "".equals(filename)) {
			// Update the status value and exit
			updateStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast error
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader means a cancel that arrives now marks this writer, not the earlier
		// reader.
		this.loader = new Playlist.PlaylistFile(p);
		if (this.loader == null)
			return;

		try {
			this.loader.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the status of this task
	 * 
	 * @param newStatus
	 *            The new status
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The in-memory status feeds the broadcast extras, and the stored copy feeds the static
		// readers. Call this before broadcasting.
		this.status = newStatus;
		writeStatus(STATUS, newStatus);
	}

	/**
	 * Sends the current status, so updateStatus must run first. Filename and id extras are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(VAR_PREFIX, Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;

		editor.putString(name, status.name());
		// commit writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {  
		// This runs on the main thread before the intent is queued, so a cancel reaches work the
		// worker thread is already doing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set cancelled flag
				this.cancelled = true;
				
				// Kill any loading operations, if necessary
				if (this.loader != null) {
					this.loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				
				// Kill any expanding operations, if necessary
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}

		// CANCEL intents are queued too, but no branch in onHandleIntent matches them.
		return super.onStartCommand(intent, flags, startId); 
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no age extra, a saved playlist older than one day is rejected as STALE.
			long allowedSavedPlaylistAge = intent.getLongExtra(EXTRA_ALLOWED_SAVED_PLAYLIST_AGE, DEFAULT_ALLOWED_SAVED_PLAYLIST_AGE);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);

				// Broadcast error
				broadcastError(filename, null);
				return;
			}

			Playlist p = loadPlaylist(filename, allowedSavedPlaylistAge);

			// Check whether the operation was cancelled
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				// This overrides whatever status loadPlaylist set, so a cancel always reports
				// CANCELLED_LOADING.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);

				// Broadcast error
				broadcastError(filename, null);
				return;
			}
			
			// On success . . .
			if (p != null) {
				// Notify the playlist is loaded
				if (p != null) {
					// currentPlaylist is assigned before the broadcast is sent, so receivers
					// calling getCurrentPlaylist get the new list.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Make this the current playlist
					currentPlaylist = p;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND as set by
				// loadPlaylist.
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist
			Playlist pIn = currentPlaylist, pOut = null;
			String playlistId = null;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (pIn != null) {
				playlistId = pIn.id;
				// All four resource ids must be supplied; 0 is not a valid resource id and
				// getStringArray would throw.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				filename = intent.getStringExtra(Audio559032_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(Audio559032_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that came in before expansion starts skips the resource reads
				// altogether.
				if (this.cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast error
					broadcastError(null, pIn.id);
					pOut = null;
					return;
				} else if (pIn != null) {
					// Get the current app resources
					Resources r = getResources();
					if (r != null) {
						// Initialize the expander
						this.expander = new Playlist.PlaylistExpander(pIn.id, pIn.title);
						if (this.expander != null) {
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							
							this.expander.author = pIn.author;
							this.expander.genre = pIn.genre;
							this.expander.description = pIn.description;
							this.expander.imageName = pIn.imageName;
							pOut = this.expander.addTracks(files, titles, descriptions, trackTypes).build(); 
						} else {
							pOut = null;
						}
					} else {
						pOut = null;
					}
				} else {
					pOut = null;
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast error
				broadcastError(null, null);
				return;
			}

			// Check cases where the playlist isn't complete
			if (this.expander != null && this.expander.isCancelled()) {
				// Cancelled
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

				// Broadcast error
				broadcastError(null, playlistId);
				return;
			}
			
			// On success . . .
			if (pOut != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				
				// Hand the playlist to the audio service
				AudioService.onPlaylistExpanded(pOut);

				// Notify the playlist is expanded
				if (pOut != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Make this the current playlist
					currentPlaylist = pOut;
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pOut.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(pOut, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);

				// Broadcast error
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves the static currentPlaylist, so it writes whatever the last load or
			// expansion left there.
			savePlaylist(currentPlaylist, filename);
		}
	}
}
