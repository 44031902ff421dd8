/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a playlist file, with an optional age limit. EXPAND rebuilds the current
 * static playlist with tracks taken from four string-array resources, and can then save it. SAVE
 * writes the current playlist to a file. Every state change goes through setStatus, which keeps
 * the status field and a SharedPreferences copy in step, so static helpers such as
 * isLoadingOrExpanding can read it from other components. CANCEL is acted on in onStartCommand on
 * the main thread, by marking the volatile cancelled, loader and expander state that the worker
 * checks.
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

public class Audio559020_PlaylistManager extends IntentService {

  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
   * it, so the status has to be set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * The file operation in progress, replaced by each load or save; onStartCommand and onDestroy
   * mark it cancelled from the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistFile loader;
  /**
   * Set only by EXPAND; checked after building to tell a cancelled expansion from a finished one.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  /**
   * Static, so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE
   * both start from it.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned in onCreate, before any intent is handled; every result broadcast goes through it.
   */
  private LocalBroadcastManager broadcastManager;

  public Audio559020_PlaylistManager() {
    super("Audio559020_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so an old file
   * still loads.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(
    		"com.lantavel.arianagrande.Audio559020.PlaylistManager.action.LOAD",
        null, context, Audio559020_PlaylistManager.class);
    intent.putExtra(
    		"com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra(
    		"com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS",
    		0L);
    return intent;
  }

  /**
   * Returns null unless the file opened, was neither cancelled nor failed, and passed the age
   * check. When the file reports cancelled, no status is set here; when it reports failed, the
   * status is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The clock is read before open, so the time spent opening does not count toward the age.
        final long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && (!loader.hasFailed())) {
          final long age = now - loader.timestamp;
          // A zero or negative limit skips the check; otherwise a timestamp in the future
          // (negative age) is also stale. Example: a limit of 86400000 and a file written 90000000
          // ms ago give age 90000000 > limit, so STALE and null.
          if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent sends the result
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any ContextWrapper without a running
   * service; UNKNOWN when no status was ever saved.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences(
        		"com.lantavel.arianagrande.Audio559020.PlaylistManager",
            Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains("STATUS")) {
      // Enum.valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
      // constant.
      status =
          PlaylistStatus.valueOf(prefs.getString(
              "STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Prefix shared by the action and broadcast strings here; the extra keys use a different prefix
   * without the Audio559020 part.
   */
  public static String getActionPrefix() {
    return "com.lantavel.arianagrande.Audio559020.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio559020_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Reports failure by broadcast rather than by exception; a null playlist or a null or empty
   * filename ends in ERROR_SAVING without touching any file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null)
        || (filename.equals(""))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set before writing so that onDestroy leaves this writer running instead of marking
    // it cancelled.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    if (loader != null) {
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Every status change goes through here, so the field and the stored copy are updated together.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
    		"com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
    		"com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final SharedPreferences prefs =
        getSharedPreferences(
        		"com.lantavel.arianagrande.Audio559020.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status field as the reason, so callers call setStatus first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(
    		"com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        "com.lantavel.arianagrande.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra(
      		"com.lantavel.arianagrande.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(
      		"com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper activity) {
    return (readStatus(activity) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper activity) {
    final PlaylistStatus status = readStatus(activity);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper activity) {
    final PlaylistStatus status = readStatus(activity);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Skipped while status is SAVING, so a save already under way is allowed to finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isReading() || loader.isWriting())) {
      loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
    }

    if ((expander != null) && (expander.isAddingTracks() || expander.isBuilding())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent
            .getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day limit of 86400000 ms.
        final long maxAgeMillisecs = intent
            .getLongExtra(
            "com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS",
        86400000L);

        if ((filename == null) || filename.equals("")) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // Any of the three cancel signals wins over the result. A cancelled loader leaves the
        // status at LOADING inside loadPlaylist, so CANCELLED_LOADING is set here.
        if (!cancelled && ((loader == null) || !loader.isCancelled())
            && ((expander == null) || !expander.isCancelled())) {
          // The broadcast carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell why.
          if (playlist == null) {
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(
            		"com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent
                .putExtra(
                    "com.lantavel.arianagrande.PlaylistManager.extra.STATUS",
                    status.name());
            notLoadedIntent
                .putExtra(
                    "com.lantavel.arianagrande.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(notLoadedIntent);

          } else if (playlist != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent
                .setAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before the broadcast so receivers calling
            // getCurrentPlaylist see the new one.
            currentPlaylist = playlist;
            loadedIntent
                .putExtra(
                    "com.lantavel.arianagrande.PlaylistManager.extra.FILENAME",
                    filename);
            loadedIntent
                .putExtra(
                    "com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          // Playlist is already loaded, so expand it
          String playlistId = playlist.id;
          // Absent resource ids arrive as 0, and getStringArray then throws
          // Resources.NotFoundException.
          final int filesResId =
              intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId =
              intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId =
              intent
                  .getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test: "".equals(null) is false, so with the
          // flag set, savePlaylist gets null and reports ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(filename)
                  && intent
                      .getBooleanExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Checked before any resource is read, so a cancel that arrived while earlier intents
          // ran skips this work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.imageName = playlist.imageName;
                expander.author = playlist.author;
                expander.genre = playlist.genre;
                // addTracks and build run on this thread and can be cancelled part-way through by
                // expander.cancel from onStartCommand or onDestroy.
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked before the null test, so a cancelled build reports
          // CANCELLED_EXPANDING even if it returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist first, then the static playlist is replaced
            // and PLAYLIST_EXPANDED is sent; the save, if asked for, runs last.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              final Intent loadedIntent = new Intent();
              loadedIntent
                  .setAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              loadedIntent
                  .putExtra(
                      "com.lantavel.arianagrande.PlaylistManager.extra.PLAYLIST_ID",
                      expandedPlaylist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist has been loaded or set, so there is nothing to expand and no id to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING; with no current playlist it
        // ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent
            .getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches a job the worker is
   * still running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which repeats the cancel for a loader or expander that is
        // still reading, writing or building.
        stopSelf();
      }

    }

    // The CANCEL intent is still queued here, and onHandleIntent later does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
