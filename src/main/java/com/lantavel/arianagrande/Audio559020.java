/*
 * Lists the tracks of one fixed playlist and controls their playback through a bound AudioService,
 * with download state kept in a bound AudioCacheService. onStart binds both services and registers
 * local broadcast receivers. The service connections, those receivers and CacheSyncTask then write
 * into shared fields such as playlist, audioService, audioCacheService, seekBar and statusText,
 * and refresh the RecyclerView adapter and the player controls. The playlist is built from
 * resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio559020_PlaylistManager and delivered back through PlaylistManagerReceiver. onStop saves the
 * playlist, cancels the sync task, unbinds and unregisters everything, so the next onStart binds
 * and registers again.
 */
package com.lantavel.arianagrande;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so the AudioListAdapter created in
 * refreshPlaylistAdapter can report track clicks and context-menu creation back here. The adapter
 * receives this activity as its first three constructor arguments.
 */
public class Audio559020 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Receiver for broadcasts sent by AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts sent by AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read before the playlist check, but every branch below depends on that
            // check passing.
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // these controls follow the service only for this list. This also returns early while
            // audioService is still null, because isPlayingThisPlaylist needs both the service and
            // the playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lantavel.arianagrande.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that matches no PlayerState constant, and for a
                // missing STATE extra. Every STATE_CHANGED sender must therefore put a PlayerState
                // name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // buffers. The seek bar and time go back to zero because the new track has no
                    // position yet.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            // The title is cleared only when it shows something other than
                            // no_track. A no_track label put there by refreshControls stays
                            // visible after a stop.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Playing:
                        // refreshControls re-reads duration, position and title from the service
                        // and posts progressUpdater, which keeps reposting itself every second
                        // while the service plays.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker toggles the visibility of the current time to flash the
                        // paused position. The other states call stopBlinking, which makes the
                        // time visible again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change rebinds every row, so the rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.arianagrande.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes to the seek bar, whose max refreshControls sets from
                    // getDuration, and TimeFormatter renders it for the label. A missing extra
                    // gives 0.
                    int position = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is blanked while the
                // service is Stopped and the title shows anything but no_track, the same rule as
                // the Stopped branch. For example, with statusText "Listening to X" and the
                // service Stopped, the title becomes empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.lantavel.arianagrande.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title. A missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Off the UI thread, checks the cache entry of each playlist track against the files on
     * storage and against what the player is doing. The connected callback of cacheConnection
     * creates it and sets activity before execute, and onStop cancels it. The Boolean result tells
     * onPostExecute whether any entry changed, so the list is rebound only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute. doInBackground dereferences it without a null check.
         */
        Audio559020 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;

            // Nothing is checked until both the playlist and the cache service exist. Otherwise
            // needUpdate stays false and no rebinding follows.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once before the loop, so every track in one pass sees the
                // same storage and download answers.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With the audio service bound, the pass also aligns the PLAYING, STREAMING and
                // PAUSED states with the live player. Without it, only the pinned and downloaded
                // checks in the else branch run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist is playing, AudioItem.empty() is compared with each
                    // track instead of the service's current item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is tested before each track, so a cancel from onStop ends the
                    // pass between tracks rather than mid-update.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;

                            boolean isCurrentTrack = item.isSameAs(playingItem);

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // A pinned entry is unpinned when storage is unavailable or
                                    // its file is gone.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    needUpdate = true;
                                }

                                // The state comes from the cacheItem fetched at the start of this
                                // track.
                                CacheItem.State cacheState = cacheItem.state;
                                // Queued entries are requested again only when downloads are
                                // allowed, and only for downloadable, non-stream tracks. The
                                // download call itself does not set needUpdate.
                                if (downloadAllowed && cacheState == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.location);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // track now playing in this playlist goes back to STOPPED.
                                    // This happens, for example, after the service has moved on to
                                    // the next track.
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track's entry then takes the live player state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the entry as it is.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run. The continue statements
                    // skip entries that need no change, so needUpdate is set only after a pin or
                    // state update.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here. The adapter is rebound only
            // when something changed and the task was not cancelled.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for broadcasts sent by Audio559020_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each playlist-manager reply is handled here. LOADED and EXPANDED install the
            // manager's current playlist, NOT_LOADED falls back to expanding, and an expansion
            // error stops the refresh spinner.
            Playlist pl;
            String action = intent.getAction();
            if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced. It is true when the
                // service has no playlist or holds this screen's old one, so the newly loaded list
                // can be handed to it below. With no service bound it stays false, which also
                // keeps the setPlaylist call below from running.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                // The modes are read before the swap, from saved preferences first, and copied
                // onto the loaded playlist so loading keeps the current shuffle and repeat choice.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                pl = Audio559020_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // playlist already refers to the loaded list when syncServicePlaylist runs, so
                    // its matches check compares the service's copy against this new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only this branch saves. The expand request built by startPlaylistExpand asks
                    // the manager to save after expanding.
                    savePlaylist();

                    if (samePlaylist) {
                        // startPosition is reset here, as at every other point where a playlist is
                        // handed to the service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // The paused time starts blinking again after the controls have been rebuilt
                    // for the new list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is expanded from the resource arrays
                // instead. startPlaylistExpand also starts the refresh spinner.
                startPlaylistExpand();
            } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as PLAYLIST_LOADED, except that nothing is saved and the
                // control refresh is skipped.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSamePlaylist(playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                pl = Audio559020_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            } else if ("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on: it stops the refresh spinner.
                // PlaylistStatus.valueOf throws when the status string names no constant.
                String status = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts sent by SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.arianagrande.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Metadata loader started by onPrepareDialog for dialog 3. The progress dialog's cancel and
     * onDestroy cancel it, and showTrackInfo clears it.
     */
    TrackInfoLoader pendingTask;
    /**
     * Track whose information was requested. It is saved as GettingTrackInfo and restored in
     * onCreate, where it also marks the track info as showing.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Location recorded by a loader's onError when the page was not a status page or could not be
     * read. isNewHtml compares against it so that location is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, and they are saved and restored with the
     * instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog and onSaveInstanceState
     * reach the dialog's fields through it.
     */
    private View trackInfoView;

    /**
     * Builds the share text: the title, then key, artist and genre in parentheses separated by
     * commas with empty ones skipped, then the location for remote items. Without a title, only
     * the location is used. For example, title "Song", empty key, artist "A" and genre "Pop" give
     * "Song (A, Pop)". The result is always passed through the listening_to format, and callers
     * test its length for the fallback.
     */
    private String formatTrackTitle(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String paren = " (";
                final String comma = ", ";

                String key = item.key;
                boolean hasKey = false;
                if (key != null && key.length() > 0) {
                    hasKey = true;
                }

                String artist = item.artist;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String genre = item.genre;
                boolean hasGenre = false;
                if (genre != null && genre.length() > 0) {
                    hasGenre = true;
                }

                // Parentheses are added only when at least one of the three parts exists. A title
                // with key "K" and genre "Jazz" but no artist becomes "Song (K, Jazz)".
                if (hasKey || hasArtist || hasGenre) {
                    title += paren;
                    if (hasKey) {
                        title += key;

                        if (hasArtist) {
                            title += comma;
                            title += artist;

                            if (hasGenre) {
                                title += comma;
                                title += genre;
                            }
                        } else if (hasGenre) {
                            title += comma;
                            title += genre;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasGenre) {
                            title += comma;
                            title += genre;
                        }
                    } else {
                        title += genre;
                    }
                    title += ")";
                }

                // Remote items get their location appended after a space, for example "Song (A)"
                // followed by a space and the location.
                if (item.isRemote()) {
                    String location = item.location;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += location;
                }

                nowPlaying = title;
            } else {
                // A missing title falls back to the location. With neither, the listening_to
                // format receives an empty string.
                String location = item.location;
                if (location != null && location.length() > 0) {
                    nowPlaying = item.location;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private static boolean sInitial = true;
    private int toolbarColor;

    /**
     * Shared by all instances. isParentReachable asks it whether the material theme is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Mirror of the title text, written only through setTrackTitle. Receivers and refreshControls
     * compare it with the no_track string, and it is saved as StatusText so a recreated activity
     * shows the same title.
     */
    private String statusText;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set from the return value of bindService in onStart and again in the connected callback.
     * onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate, onRestart and onStop load, expand or save through the manager.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView;
    /**
     * Keeps the refresh entry in the options menu. onCreateOptionsMenu removes the entry when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * True when startRefreshAnimation ran before the menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean progressStarted;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * The ringtone request carried across the permission dialog and the write-settings screen:
     * type code 1 to 3 and the track index, both -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView totalTimeView;
    private CacheLoader loadTask;
    /**
     * serviceBound turns true in the connected callback. bindRequested marks a bindService call
     * whose connection has not arrived yet, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound;
    private boolean bindRequested = false;
    private CacheSyncTask infoTask;

    /**
     * On connect, selects audio_cache.dat as the cache file, merges the older
     * Audio559020_cache.dat into it and deletes that file, and only then starts a CacheSyncTask
     * over the current entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's LocalBinder, and its reference yields the service object
            // itself rather than an IPC proxy.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559020_cache.dat");
            infoTask = new CacheSyncTask();
            infoTask.activity = Audio559020.this;
            infoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * On connect, adopts the service's playlist when it is this same playlist, or hands this list
     * to a service that has none. It then runs any auto-play request from the launching intent, or
     * a pendingStart.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).reference.get();
            serviceBound = true;
            refreshControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this playlist, that copy
                // replaces the local one and goes into the adapter, so list and service share one
                // Playlist object. A service busy with a different playlist is left alone.
                if (apl != null && apl.size() != 0) {
                    if (playlist.isSamePlaylist(apl)) {
                        playlist = apl;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(apl);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one gets this list, with position
                    // restoring turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // The AutoPlayTrack index from the launching intent takes priority over
                // pendingStart. Both are consumed here, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingStart = false;
                } else if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }

            // The indicators are redrawn because the mode getters fall back to the service once it
            // is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean pendingStart;
    private boolean retainingInstance;

    /**
     * -1 means not read yet. onCreate fills it from AppInfo, and it is passed to AppInfo.getName
     * for the share fallback text.
     */
    int defaultColor = -1;

    /**
     * Created once by showToast and reused, so quick repeated mode taps update one toast instead
     * of queueing several.
     */
    private Toast toast = null;
    /**
     * Control tints. applyThemeColors replaces both from the swatch text color or the toolbar
     * theme, and the indicators use activeColor when their mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Feature switches, checked both when the context menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies on its next run.
     */
    private boolean blinkVisible = false;

    /**
     * Each run flips the current-time label between visible and invisible and inverts
     * blinkVisible. The Blinker drives this Runnable: it is started when playback pauses and
     * stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other value throws, so
     * setRingtone must only receive TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, as the 1-to-3
     * mappings in the permission paths ensure.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as those in
     * showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
     * the service connects or the adapter is refreshed, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the seek bar and current time from the service once a second. It reposts itself only
     * while the service is playing, so a pause ends the loop and refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to setProgress, which clamps it to the bar's
                    // minimum, while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The group id selects the action and the item id carries the track index;
     * onContextItemSelected reads both back. The groups are 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 14 play, 16 pause, 17 stop, 18 reset position, 11
     * download and play, 12 download, 13 cancel download and 19 delete. Groups 1 to 3 are also the
     * codes used for the permission requests. An invalid index gets no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty. A null item still gets the
        // sound, share and playback entries under a generic header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. hasTelephony counts a missing
            // TelephonyManager as telephony present.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Playback and the download cache, under the guards that onContextItemSelected checks.
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
            }
            // A null item skips the download entries and the delete entry, while play, reset
            // position and cancel download remain.
            if (item != null && item.isDownloadable() && !item.type.isStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (item != null) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so true is
     * returned. From M on, Settings.System.canWrite decides, and false sends the ringtone flow
     * through requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio559020.this);
        }

        return canWrite;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony, and ringtone setting is refused there.
     * A null manager is treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True for a non-null location other than the last one that failed as a status page.
     * onPrepareDialog uses it to skip fetching a stream page already found unusable. Null gives
     * false.
     */
    private boolean isNewHtml(String html) {
        boolean isNewHtml = false;

        if (html != null) {
            isNewHtml = !html.equals(lastBadHtml);
        }

        return isNewHtml;
    }

    /**
     * Requires a bound cache service and a non-empty name, and only then checks that the file at
     * the service's cached path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given age
     * limit. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.LOAD", null, this, Audio559020_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559020_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes, such as -1, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the local playlist, then sends the service's play action with
     * TRACK_INDEX. Nothing is sent when the adapter yields no item or the service is null,
     * although the local current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // titleView is dropped so the next setTrackTitle looks the view up again.
                titleView = null;
                // audioService stays set after onStop unbinds, so this path can bind again using
                // the play intent. The connected callback then refreshes the controls. When
                // already bound, they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);    // starts the service as a side effect
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. When
     * the service copy differs from playlist and is not the same playlist as newPlaylist, nothing
     * changes. Otherwise the service's position is carried into newPlaylist, its player state is
     * copied, and newPlaylist becomes the service's playlist. With no service playlist,
     * newPlaylist is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                Playlist.prepare();
                if (!apl.matches(playlist)) {
                    if (!apl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioServiceIndex = apl.getCurrentIndex();
                    // The service's own index is kept only while its item there still equals the
                    // service's current item. For example, if the index is -1 and the current item
                    // X sits at 2 in newPlaylist, indexOf finds 2. If X is found by neither item
                    // nor location, the index stays -1 and newPlaylist keeps its own current
                    // index.
                    if (audioServiceIndex == -1 || !AudioItem.areSame(apl.getItem(audioServiceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioServiceIndex = newPlaylist.indexOf(currentItem);
                            if (audioServiceIndex == -1) {
                                audioServiceIndex = newPlaylist.indexOf(currentItem.location);
                            }
                        } else {
                            audioServiceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called from the loader callbacks. It clears the pending task at once, then on the UI thread
     * closes progress dialog 3, fills the trackInfo fields and opens dialog 2. A result adds the
     * song title after two line breaks plus a block of status, listener counts and bitrate.
     * Otherwise only the item's title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    if (result != null && result != LoadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        String title = item.title;
                        if (result.getSongTitle().length() > 0) {
                            title += lineSep;
                            title += lineSep;
                            title += result.getSongTitle();
                        }
                        trackInfoTitle = title;

                        String statusString;
                        // A non-zero status is reported as online, zero as offline.
                        if (result.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = statusString
                                + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo lets onPrepareDialog fill dialog 2 and is saved with the
                    // instance state.
                    showingTrackInfo = true;

                    // showDialog builds dialog 2 through onCreateDialog on first use, then calls
                    // onPrepareDialog on every show, which copies the fields into the view.
                    showDialog(2);

                    isNewHtml(item.location);
                }
            });
        }
    }

    /**
     * Both buttons go to the same listener, which tells OK from Cancel by the which argument.
     * Dismissing by back or an outside touch calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Records the request, then acts on storage access. With WRITE_EXTERNAL_STORAGE granted, it
     * maps type 1, 2 or 3 to the RingtoneManager type and calls setRingtone at once. Otherwise it
     * asks for the permission with the type code as request code, after a rationale dialog when
     * Android asks for one. onRequestPermissionsResult completes the request.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio559020.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio559020.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // A request completed on the spot is cleared right away.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Dispatches the music control buttons by view id.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    // Play starts at the playlist's current index, or 0 when there is no playlist,
                    // with player type 0.
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // move the local current index and rebind the list, or show a toast when there is no
            // playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new mode
            // in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastMsg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
            } else {
                String toastMsg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode loopMode = getRepeatMode();
            switch (loopMode) {
                case OFF: {
                    String toastMsg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
                    break;
                }
                case ONE_TRACK: {
                    String toastMsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
                    break;
                }
                case ALL_TRACKS: {
                    String toastMsg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index. The groups are 6 info, 4
     * share, 1 to 3 sound types, 14 and 15 play, 16 pause, 17 stop, 18 reset position, 12 queue
     * download, 13 cancel the download, 19 delete, and 11 download and then play.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        // An item id of -1 carries no track index, so the item goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog starts the metadata
                        // task for pendingItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackTitle = formatTrackTitle(audioItem);
                            // Empty share text falls back to listening_to with the app name.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 1: {
                if (ringtoneEnabled) {
                    // Each sound type first needs write-settings access, then storage permission.
                    // Both routes keep the type code and track index for the later step.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause, and stop below, act only on the track the service is on in this same
                // playlist, the same condition under which the menu offers them.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    // For the service's current track in this playlist, the track seeks to 0 and
                    // its cached position is zeroed. For any other track only the cached position
                    // is zeroed. The list is rebound when either happened, and nothing is done
                    // without a bound audio service.
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getLocation(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getLocation(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Without a bound cache service, the download is requested by a DOWNLOAD
                        // intent with AUTOPLAY false. With one, download is called directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                            intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.location);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            // Deletion follows the same rule: an intent when the cache service is
                            // unbound, a direct call when it is bound.
                            Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCacheItem(audioItem.location);
                        }
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code. Android matches
                        // PendingIntents by request code and intent while ignoring extras, and the
                        // autoplay intents for different tracks differ only in extras.
                        int requestCode = IdGenerator.next();

                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        // The autoplay intent carries what AudioService needs to play this track
                        // later: track index, player type, playlist id, manager action prefix,
                        // title, and a PendingIntent that loads the saved playlist file.
                        Intent autoplayIntent = new Intent("com.lantavel.arianagrande.audio.action.PLAY", null, this, AudioService.class);

                        autoplayIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            autoplayIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID", localPlaylist.id);
                        }

                        autoplayIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX", Audio559020_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio559020_PlaylistManager.createLoadIntent(this, "Audio559020_playlist.json");

                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // The autoplay intent goes to startDownload directly, or through a
                            // DOWNLOAD intent with AUTOPLAY true when the cache service is not
                            // bound.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.location, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                                intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", true);

                                intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Request code 50 is the write-settings screen opened by
                // requestWriteSettingsPermission. The request moves on to the storage step only
                // when access is now granted and both pending values are still set. A refusal
                // clears them.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1) {
                        if (pendingTrackIndex != -1) {
                            requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Explains why write-settings access is needed, then opens the system write-settings screen
     * for this package with request code 50. Cancel, back or an outside touch clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lantavel.arianagrande"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559020_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, because
        // they live in music_controls. With NO_ID, the inflated view keeps the id from its layout
        // instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }

        ImageButton repeatIndicatorView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main. Later code uses it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        // The local flag also turns true while a track info fetch was pending. In either case the
        // playlist load below uses a maximum age of 0 instead of one day.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = gettingTrackInfo;

            if (gettingTrackInfo != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also caches titleView before the
                // service connects.
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack from the launching intent is played once the service connects or the
            // adapter is filled.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingStart = false;

        // While the manager is already loading or expanding, no new request is made. The result
        // arrives later through PlaylistManagerReceiver, and the spinner is shown when an
        // expansion is under way.
        if (!Audio559020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559020_track_types, R.array.Audio559020_track_files);

            if (!playlistExpandable) {
                // A playlist that needs no expansion is built here from the file, title,
                // description and type arrays, with the saved modes and this class name as its id.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio559020/playlist_0";
                pe = pe.addTracks(this, R.array.Audio559020_track_files, R.array.Audio559020_track_titles, R.array.Audio559020_track_descriptions, R.array.Audio559020_track_types);
                pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.id = Audio559020.this.getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            } else {
                // An expandable playlist keeps the refresh entry and requests a load. 86400000 ms
                // is one day, used when no track info was showing.
                needRefreshAction = true;
                long maxAgeMillis = 0L;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylistIfStale(maxAgeMillis);
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start. After recreation the saved
                // PlaylistIsExpandable and NeedRefreshAction values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559020_track_types, R.array.Audio559020_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559020_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch text color yet, so applyThemeColors takes colors from the toolbar
        // theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        // Id 3 is an indeterminate progress dialog shown while metadata loads. Id 2 is the track
        // info dialog, whose content view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        switch (id) {
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a task is pending cancels it and drops the managed
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by OK or cancel clears showingTrackInfo, so
                        // onSaveInstanceState saves it as closed.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item always shows in the toolbar with its icon.
        // Otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only with needRefreshAction, and a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The pending metadata task is cancelled and the service reference dropped. Unbinding
        // already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it when the new list arrives.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String trackTitle = "";
                // With a prepared track, the share text uses the service's now-playing text,
                // unless it equals no_track, plus the location of a remote item. Otherwise it uses
                // the local current item through formatTrackTitle. An empty result becomes
                // listening_to with the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                trackTitle = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.location;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            trackTitle = formatTrackTitle(playlist.getCurrentItem());
                        }
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle entries leave handled false, so the superclass also receives the
                // item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row and the player state are stored on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, the title is always shown, using track_has_no_title when empty. Each of
        // artist, album, year, status and description shows its heading, divider and text only
        // when its text is non-empty.
        if (id == 2 && showingTrackInfo) {
            if (trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog is laid out. A scrollTo
                    // before layout would have no content to scroll.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses a loader for pendingItem. Streams use PlaylistLoadListener unless their
            // location failed before, in which case the dialog shows at once without a result.
            // Assets use AssetMetadataTask. Anything else uses StreamMetadataTask. With no pending
            // item, the progress dialog is removed on the next pass of the main loop.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    if (isNewHtml(item.location)) {
                        pendingItem = item;

                        PlaylistLoadListener task = new PlaylistLoadListener(new TrackInfoLoader.LoadListener() {
                            @Override
                            public void onLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only not-a-status-page and unreadable errors record the
                                // location. Other error codes leave a later retry possible.
                                if (code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.location});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoLoader.LoadListener listener = new TrackInfoLoader.LoadListener() {
                    @Override
                    public void onLoaded(LoadResult result) {
                        showTrackInfo(item, result);
                    }

                    @Override
                    public void onError(String url, int code) {
                        if (code == TrackInfoLoader.ERROR_NOT_A_STATUS_PAGE || code == TrackInfoLoader.ERROR_UNREADABLE) {
                            lastBadHtml = url;
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    pendingTask = task;

                    try {
                        String path = item.location;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "music" with location "a.mp3" opens the asset "music/a.mp3". An
                        // empty or null folder leaves the location as it is.
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and the info dialog
                        // still opens with only the item's own title and description.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamMetadataTask task = new StreamMetadataTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.location});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. Repeat OFF and any unknown mode
        // check repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                MenuItem checkedItem = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound-type codes sent by requestStoragePermissionAndSet, and a
     * grant uses the stored pendingTrackIndex. An empty result array, from a cancelled request,
     * counts as refused. The pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, an EXPANDED status runs the expansion again and SAVED asks
        // for a load at most one day old. Other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio559020_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate. The scroll offset is stored only while the info
        // dialog shows and its view exists, so onCreate otherwise reads the default 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    int scrollY = view.getScrollY();
                    trackInfoScrollY = scrollY;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start. bindRequested covers a bind whose connection has not
        // arrived yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lantavel.arianagrande.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);    // starts the service as a side effect
        }
        if (!cacheBound) {
            // The cache bind result is stored at once, so a failed bind leaves cacheBound false
            // and onStop skips unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process reach them. Each is registered once and set back to null
            // in onStop.
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.arianagrande.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.arianagrande.Audio559020.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null, refreshControls shows the idle state: no_track and
        // 0:00.
        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            if (!Audio559020_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbinding, also while a bind is still pending, clears bindRequested so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            // unbindService is called also when only a bind request is pending, since bindService
            // registered the connection either way.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped so they are looked up again after the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color. Otherwise the controls bar takes the swatch color, and the
        // tints are recomputed from textColor.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // With textColor -1, the active color comes from the text color of the toolbar theme and
        // stays unchanged when no toolbar_theme attribute resolves. The inactive color starts
        // equal to the active one and is derived from the theme when possible.
        if (textColor == -1) {
            // check toolbar_theme for swatch colors
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        // check toolbar_theme for swatch colors for inactive tint color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // Play, pause, prev, next, the title and both times use activeColor. Shuffle and repeat
        // start with inactiveColor until the indicator updates set them by mode.
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // inactive tint color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid index, and that the item is not a
     * live stream. The ringtone type also needs telephony. SetRingtoneService then receives the
     * item, its folder and the type. Each failed check shows a toast, several of them naming the
     * sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = Audio559020.isExternalStorageMounted();

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isValidType = true;

                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                isValidType = false;
                            }
                        }

                        if (isValidType) {
                            Intent intent = new Intent(Audio559020.this, SetRingtoneService.class);
                            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Cached title view, set back to null in playTrack and onStop. refreshControls treats null as
     * a title that has not been set yet.
     */
    private TextView titleView;

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the saved title and the no_track
        // comparisons stay current.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount reports a different state and is treated as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False whenever the service or the playlist is null. Otherwise Playlist.isSamePlaylist
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return playingThisPlaylist;
    }

    /**
     * Gives the manager a playlist built from an expander with the same path, modes and id, then
     * starts EXPAND with the resource array ids and the JSON file name, asking the manager to save
     * afterwards. The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop
     * the spinner started here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559020_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio559020.this);
        playlistExpander.path = "Audio559020/playlist_0";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = Audio559020.this.getClass().getName();
        Audio559020_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559020_track_files);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559020_track_titles);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559020_track_descriptions);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559020_track_types);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559020_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the menu exists, progressStarted stays true so onCreateOptionsMenu starts the
        // spinner later. Once the item exists, it shows the progress layout and the flag goes back
        // to false.
        boolean needStart = true;

        if (refreshMenuItem != null) {
            needStart = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        progressStarted = needStart;
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the new playlist, then scrolls
     * to the saved row. With the service bound, a pending auto-play track or pendingStart plays
     * only when the service is stopped, or paused on another playlist, since && binds tighter than
     * ||. autoPlayTrack is cleared even when nothing plays.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    Audio559020.this,
                    Audio559020.this,
                    Audio559020.this,
                    playlist,
                    R.layout.audio_list_row_audio559020));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingStart) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                pendingStart = false;
            }
        }
    }

    /**
     * The manager saves the playlist set as its current one, so setCurrentPlaylist must run before
     * the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559020.PlaylistManager.action.SAVE", null, this, Audio559020_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559020_playlist.json");
        Audio559020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The requested state counts only while the service plays this playlist. Play and pause
        // are shown one at a time.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns null only when no preferences object
     * comes back, and then the mode falls back to the playlist, the service, then OFF. A stored
     * name that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and commits
     * the preference synchronously, so getRepeatMode returns it at once. The toast shows only for
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in activeColor. ALL_TRACKS and OFF both show the repeat
     * icon, in activeColor and inactiveColor respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;

            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the local playlist. The service's playlist is reshuffled only when there
     * is no local playlist or it holds different tracks, so a service holding this screen's tracks
     * is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist apl = null;
        if (audioService != null) {
            apl = audioService.getPlaylist();
        }
        if (apl != null) {
            boolean reshuffle = false;
            apl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    reshuffle = true;
                } else if (!apl.hasSameTracks(playlist)) {
                    reshuffle = true;
                }
            }
            if (reshuffle) {
                apl.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it activeColor. SEQUENTIAL restores the shuffle
     * icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;

            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode preferences live in a named file, apart from getPreferences, which holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
    }

    private void refreshControls() {
        // seekBar is looked up on every call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // While the service plays this playlist, the bar is enabled and, once prepared, gets
            // the duration as max, the position and total time labels, and a progressUpdater post
            // while playing. The title is replaced only when none is set or it shows no_track.
            // Otherwise the controls fall back to the idle state below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (titleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String string;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        string = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        string = "0:00";
                    }
                    setCurrentTime(string);
                    duration = audioService.getDuration();
                    string = "0:00";
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        string = TimeFormatter.format(duration);
                    }
                    setTotalTime(string);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Only user drags seek. Progress set by code arrives with fromUser false,
                        // so receiver and progressUpdater updates do not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(i);
                                }
                                setCurrentTime(TimeFormatter.format(i));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Idle state: bar disabled at zero, play button shown, both times 0:00, no_track
                // title, blinking stopped, and rows rebound without a current track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // stop highlighting selected entry
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are skipped. The single Toast is created once and its text
        // replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void stopBlinking() {
        // Acts only once currentTimeView has been looked up, and makes it visible so the time does
        // not stay hidden after a blink.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopRefreshAnimation() {
        // Clears the spinner action view if the item exists, and always clears progressStarted so
        // a later menu creation does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressStarted = false;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences. With nothing saved, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first completely visible row, or 0 when no row is fully visible, together
            // with the playlist's player state name and current index, committed synchronously.
            int firstItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPos == RecyclerView.NO_POSITION) {
                firstItemPos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
}
