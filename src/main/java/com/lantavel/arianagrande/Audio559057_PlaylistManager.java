/*
 * Loads a playlist file, builds an expanded playlist from the current one plus string-array
 * resources, and saves a playlist. The IntentService worker thread handles these requests one at a
 * time. Each request sets a status that is kept both in a volatile field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isBusy helpers can read
 * it from other components. Results go out as local broadcasts carrying the filename, playlist id
 * or status name. Loaded or expanded playlists become the static currentPlaylist that later SAVE
 * and EXPAND requests work on. A CANCEL request is caught in onStartCommand on the main thread,
 * where it marks the running file or expander as cancelled.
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

public class Audio559057_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances; set by broadcastLoaded, broadcastExpanded and setCurrentPlaylist,
	 * and read as the source for EXPAND and the playlist for SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static finals initialise in text order, so this must stay above the action constants built
	 * from it; extras use their own separate prefix.
	 */
	static final private String INTENT_ACTION_PREFIX = getActionPrefix();
	static final private String INTENT_EXTRA_PREFIX = "com.lantavel.arianagrande.PlaylistManager.extra.";
	static final private String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	static final private String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	static final private String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	static final private String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	static final private String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	static final private String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final private String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	static final private String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	static final private String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final private String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final private String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final private String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	static final private String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	static final private String INTENT_ACTION_PREFIX_BROADCAST = INTENT_ACTION_PREFIX + "broadcast.";
	static final private String ACTION_PLAYLIST_LOADED = INTENT_ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
	static final private String ACTION_PLAYLIST_SAVED = INTENT_ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
	static final private String ACTION_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	static final private String ACTION_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	static final private String ACTION_ERROR = INTENT_ACTION_PREFIX_BROADCAST + "ERROR";
	static final private String PREF_FILE_NAME = "com.lantavel.arianagrande.Audio559057.PlaylistManager";
	static final private String PREF_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it fits in an int and is the max age used when
	 * a LOAD intent has no max-age extra.
	 */
	static final private long MAX_FILE_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
	/**
	 * Mirrored to SharedPreferences by setStatus; the broadcast helpers copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a CANCEL arrives; onHandleIntent checks it to report a load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	public Audio559057_PlaylistManager() {
		super("Audio559057_PlaylistManager");
	}
	
	/** Create an intent to load and parse a playlist. */
	static Intent createLoadIntent(final Context context,
		final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio559057_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file and compares its timestamp with now, returning the parsed playlist only when
	 * the age check passes, otherwise null with the status giving the reason. Example: with a max
	 * age of 86,400,000 and a file written 25 hours ago, age is 90,000,000, so the status becomes
	 * STALE and nothing is read. A cancelled open that has not failed returns null without
	 * changing the status, which leaves onHandleIntent to report it.
	 */
	private Playlist loadPlaylist(final String filename,
		final long maxAgeMilliseconds) {
		Playlist playlist = null;
		try {
			playlistFile = new Playlist.PlaylistFile();
			if (playlistFile != null) {
				// Taken before open, so time spent opening does not count toward the file's age.
				final long currentTimestamp = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					final long age = currentTimestamp - playlistFile.timestamp;
					// A negative age means the stored timestamp lies in the future; it is treated
					// as stale, like an over-age file.
					if (maxAgeMilliseconds > 0 &&
						(age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none is stored; the stored
	 * string is an enum name, so valueOf maps it back.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			final String statusString = settings.getString(PREF_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.lantavel.arianagrande.Audio559057.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the file is left alone so an in-progress write is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
				(playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Requests reach this method one at a time on the worker thread, in the order they were
		// started.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies.
				long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, MAX_FILE_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
						maxAgeMilliseconds);
					// Cancellation is checked after loading and takes precedence, so even a
					// playlist read before the cancel is reported as an error with
					// CANCELLED_LOADING.
					if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status set in loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						broadcastNotLoaded(filename);
					} else {
						broadcastLoaded(playlist, filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist, so a change to currentPlaylist during
				// expansion does not affect this run.
				final Playlist source = currentPlaylist;
				String sourceId = null;
				boolean save = false;
				Playlist expanded = null;
				if (source != null) {
					sourceId = source.id;
					// Each array id defaults to 0 when its extra is missing.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int labelResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename still turns saving on;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id,
								source.title);
							if (expander != null) {
								String[] files =
									resources.getStringArray(fileResId);
								String[] labels =
									resources.getStringArray(labelResId);
								String[] descriptions =
									resources.getStringArray(descResId);
								String[] trackTypeNames =
									resources.getStringArray(trackTypesResId);
								// The expander takes the source's author, description, genre and
								// image name before the tracks are added.
								expander.author = source.author;
								expander.description = source.description;
								expander.genre = source.genre;
								expander.imageName = source.imageName;
								expanded = expander.addTracks(files, labels,
									descriptions, trackTypeNames).build();
							}
						}
					}
					// A cancelled expander takes precedence over any result; after that, a null
					// result counts as a failure.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The service receives the expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastExpanded(expanded);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or a save error.
						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				}
				// Reached after the source block too; only a missing source reports
				// ERROR_EXPANDING here, with neither filename nor id.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now: the last loaded or expanded playlist,
				// unless setCurrentPlaylist has replaced it.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	private void broadcastLoaded(final Playlist playlist, final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Storing the playlist here makes it the source for later EXPAND and SAVE requests.
		currentPlaylist = playlist;
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(final String filename,
		final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when given, so receivers must allow either to be
		// absent.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it writes
	 * through a new PlaylistFile, kept in playlistFile so a cancel can reach it.
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again because the expand path arrives here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier request is still running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every status change goes through here, so the field and the stored copy hold the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the static status helpers see the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well as busy, while LOADING alone does not make isBusy
		// true.
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
}
