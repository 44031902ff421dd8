/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * chosen by intent action in onHandleIntent. Each step records its progress through setStatus,
 * which keeps the volatile field and a shared-preferences entry in step, so the static getStatus
 * and is... helpers can read the state from any context. Results go out as local broadcasts
 * carrying filename, playlist id or status extras. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which a later EXPAND or SAVE reads. A CANCEL intent is acted on in
 * onStartCommand, where it marks the active loader and expander cancelled.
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

public class Audio559062_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The reader/writer and expander of the request in progress; volatile so that onStartCommand
	 * and onDestroy see the object the worker thread just created.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set, to true, by a CANCEL intent; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty; EXPAND
	 * uses it as its source and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay within this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio559062_PlaylistManager()
	{
		super("Audio559062_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a file
	 * of any age; without this extra, onHandleIntent would default to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.LOAD", null, context,
				Audio559062_PlaylistManager.class);

		intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens without cancel or failure and passes the age
	 * check; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus errNewStatus = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long currTime = loader.timestamp;
					// Age of the file in ms: e.g. now 90000000 minus timestamp 1000000 gives
					// 89000000, which is over a max age of 86400000, so the file is STALE; a
					// negative diff, meaning a timestamp in the future, is rejected too.
					final long diff = now - currTime;

					// a non-positive maximum age accepts any file
					if (maxAgeMillisecs > 0L)
					{
						if (diff < 0L || diff > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							// Returns before readPlaylist, so a stale file is never parsed; the
							// null result makes onHandleIntent broadcast PLAYLIST_NOT_LOADED with
							// status STALE.
							return null;
						}
					}
					playlist = loader.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					errNewStatus = PlaylistStatus.ERROR_LOADING;
				}

			}
			catch (FileNotFoundException fnfe)
			{
				errNewStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errNewStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		// Setting the error status after the try means each failure path writes exactly one
		// status.
		if (errNewStatus != null)
		{
			setStatus(errNewStatus);
		}

		return playlist;
	}

	/**
	 * Reads the stored preference rather than the field, so it works from any context, even once
	 * the service is gone; a missing key gives UNKNOWN, and valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.lantavel.arianagrande.Audio559062.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Prefix shared by this service's action and broadcast strings, but not by its extra keys.
	 */
	static
	public String getActionPrefix()
	{
		return "com.lantavel.arianagrande.Audio559062.PlaylistManager.";
	}

	/**
	 * Replaces the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write leaves err true and
	 * ends in ERROR_SAVING plus an ERROR broadcast with the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean err = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
			// the loader while SAVING, leaves this write running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					err = false;

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (err)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference always agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences("com.lantavel.arianagrande.Audio559062.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set their error status before calling
	 * this; originalPlaylistID tells receivers which playlist an expansion started from.
	 */
	private void broadcastError(String filename, String originalPlaylistID)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
		}
		if (originalPlaylistID != null)
		{
			broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID", originalPlaylistID);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must exist before any intent is handled, since every broadcast uses it; IntentService
		// calls onCreate before delivering intents.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A read in progress is marked cancelled unless the status is SAVING; an expander still adding
	 * tracks or building is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		// do not destroy save operation
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isReading() || loader.isWriting()))
			{
				loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isAddingTracks() || expander.isBuilding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored before the filename is checked, so isLoadingOrExpanding is true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs 
						= intent.getLongExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrived during the load wins over any loaded playlist, which
					// is dropped, and ERROR is sent with status CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Assigned before broadcaster.sendBroadcast is called, so code reached from it
								// that reads getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// The status extra carries what loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.EXPAND".equals(action))
			{
				// Builds a new playlist from the current one plus tracks from four string-array
				// resources whose ids come from extras; each id defaults to 0, which
				// getStringArray cannot resolve, so every one must be supplied.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local, so a setCurrentPlaylist call during the expansion does
				// not change the source.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String originalPlaylistID = originalPlaylist.id;

				int filesResID =
						intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID =
						intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID =
						intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID =
						intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
				boolean saveFileWhenFinished = false;
				// Saving afterwards needs the flag and a filename that is not empty; a missing
				// filename still passes here, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) &&
						intent.getBooleanExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					saveFileWhenFinished = true;
				}

				if (cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, originalPlaylist.id);
					return;
				}
				else
				{
					if (originalPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);

								// carry the original playlist's properties over to the expanded one
								expander.description = originalPlaylist.description;
								expander.genre = originalPlaylist.genre;
								expander.author = originalPlaylist.author;
								expander.imageName = originalPlaylist.imageName;
								
								// addTracks returns an expander that build turns into the new
								// playlist; the field keeps the first expander, which is the one
								// onStartCommand and onDestroy can cancel.
								Playlist.PlaylistExpander newExpander = expander
										.addTracks(files, titles, descriptions, trackTypes);
								playlist = newExpander.build();
							}
						}
					}
				}

				// A cancel during addTracks or build discards the result and reports
				// CANCELLED_EXPANDING with the original id.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
				else
				{
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, as for LOAD, so receivers calling
							// getCurrentPlaylist get the expanded playlist and a later SAVE writes
							// it.
							currentPlaylist = playlist;

							broadcastIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// The save runs only after the broadcast, so listeners hear of the
						// expansion before the status moves to SAVING.
						if (saveFileWhenFinished)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				}
			}
			else if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.SAVE".equals(action))
			{
				// Writes whatever currentPlaylist holds when the intent is handled; a null one
				// gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
	 * can reach work already running on the worker thread; super still queues the intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
