package com.lantavel.arianagrande;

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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control-bar buttons and its own row-tap and
 * row-context-menu listener for the AudioListAdapter that refreshList creates, so clicks from the
 * list and from the controls meet in the same playTrackAt and service-intent paths.
 */
public class Audio559045 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Read only by isParentReachable, which asks it whether the current theme is the named
     * material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean initialized = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the toolbar swatch background once one arrives, and is also painted onto the music
     * controls bar so both share a color.
     */
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu checks it and starts the spinner then. It is saved in the instance state
     * so a rotation during an expand keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action at all; it is set only when the
     * default tracks can be expanded, and it is carried across recreation in the saved state.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; onPrepareDialog fills the
     * dialog only when it is set, and both of the dialog's exits clear it.
     */
    boolean trackInfoShowing;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a service-supplied title may replace it or a stop should blank it, and it is
     * restored from the saved state in onCreate.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource tracks can be expanded; it gates
     * the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both a playlist and the bound service exist; whichever
     * of onServiceConnected and refreshList sees both first consumes and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Color for active controls (play, pause, prev, next, title and times, and shuffle or repeat
     * when switched on). applyThemeColors recomputes it from the swatch or the toolbar theme, and
     * the icon methods read it later, so it must be set before they run.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Dimmer color for shuffle and repeat while they are off; applyThemeColors derives it from the
     * toolbar theme and accentColor, falling back to accentColor itself.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Local broadcast manager used to register and unregister the three receivers; it is fetched
     * in onCreate, so onStart and onStop can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    int defaultThemeColor = -1; // dummy value until we set the real one
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * permission dialog, or -1 when nothing is waiting. It is also passed as the permission
     * request code, and every exit from the flow resets it together with pendingRingtoneType.
     */
    private int pendingPermissionCode = -1; // dummy
    /**
     * Despite its name this holds the list position of the track waiting to be set, not a
     * RingtoneManager type; the type is recovered from pendingPermissionCode or the permission
     * request code.
     */
    private int pendingRingtoneType = -1; // dummy
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the
     * previous message instead of queuing one toast per tap.
     */
    private Toast toast = null;
    // These objects are not initialized until their service is bound
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Code that finds it null falls back to starting
     * AudioCacheService with an intent carrying the same request.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound is true after onServiceConnected; serviceBinding is true from the bindService
     * call on. onStart binds only when both are false, which stops a second bind while the first
     * is still pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean that bindService returned in onStart and is set again on connect, so a
     * failed bind is retried at the next onStart.
     */
    private boolean cacheBound = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and nulls it, so a start without
     * a stop does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info dialog
    private View trackInfoView; // needed for delayed updates to running dialog
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState samples it from
     * the live view, and onPrepareDialog scrolls back to it after the layout pass; new info resets
     * it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so onCreate can see an
     * unfinished load after recreation, and onPrepareDialog for the progress dialog reads it to
     * start the right loader.
     */
    AudioItem infoItem;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it and clears it; showTrackInfo and endTrackInfoLoad clear it once the load is over.
     */
    TrackInfoLoader infoTask;
    /**
     * Stream location that isNewLastBadHtml compares against; when a stream's location equals it,
     * onPrepareDialog skips the playlist loader and shows the info at once. It is volatile because
     * it is read and written across the loader's thread and the main thread, and it survives
     * recreation in the saved state.
     */
    volatile String lastBadHtml;
    // Playlist is created empty, then loaded asynchronously. Populate UI after the load finishes.
    private Playlist playlist;
    private CacheLoader cacheTracker;
    /**
     * Started afresh each time the cache service connects and cancelled in onStop, so at most one
     * sync run is tracked per start.
     */
    private CacheSyncTask cacheSyncTask;
    // UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * These flags gate both the row context menu entries and their handlers in
     * onContextItemSelected, so a disabled entry cannot be reached through either side; no code in
     * this class assigns them after their initial values.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls only the toolbar share action in onCreateOptionsMenu; the row share entry is gated
     * by shareMenuEnabled instead.
     */
    private boolean shareActionEnabled = true;
    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track shows
     * a blinking time. It is started on a Paused state and stopped through stopTitleBlink, which
     * forces the view back to visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so background loader callbacks post their
     * dialog work through it to run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current-time label once a second while the service plays. It
     * reschedules itself only while isPlaying is true, so it stops on pause or stop and
     * updateControls must post it again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted negative time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar itself, so the loop runs on the UI
                    // thread and lasts only as long as playback does.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none was given. It
     * takes priority over autoPlayPending, and the first path that has both a playlist and a bound
     * service plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback connection. On connect it stores the service, shows its state, reconciles the two
     * playlists, performs any pending auto-play and sets the shuffle and repeat icons. On
     * disconnect it only clears serviceBound and leaves the audioService field as it was.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance.
            LocalBinder binder = (LocalBinder) service;
            // The service instance comes from the binder's reference field, and later code checks
            // audioService for null before using it.
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // Populate controls now that service is bound.
            updateControls();

            // Refresh playback controls.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Reattaching to a paused track of this same playlist resumes the blinking time,
                // just as a Paused broadcast would have.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            // Compare loaded playlist the one service has playing.
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty list that matches this one wins, and
                // the activity adopts the service's object so both work on a single instance. A
                // service with no list, or an empty one, receives the activity's. A service
                // playing some other list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Audio service has a playlist. Check if activity's playlist matches the one in audio service.
                    if (playlist.matches(servicePlaylist)) {
                        // The adapter is pointed at the adopted object as well; otherwise rows
                        // would show the old instance's current index and state.
                        playlist = servicePlaylist;
                        // As in playTrackAt, each handover to the service zeroes startPosition and
                        // clears the restore flag.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // Play the requested track, if any.
                if (autoPlayTrack >= 0) {
                    // A specific track wins over the plain pending request, and both flags are
                    // cleared, so the request plays once even if refreshList runs later.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the stored preferences, so the icons show
            // the saved modes even when the service's playlist was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioService is not cleared here, so code elsewhere can still hold a reference to a
            // disconnected service; onDestroy is what drops it.
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it points the service at the shared cache file, merges in this
     * activity's older file, and starts a sync pass between cache entries and the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to cache service, cast the IBinder and get service instance.
            LocalBinder binder = (LocalBinder) service;
            // The AudioCacheService instance is read from the binder's reference field, in the
            // same way as for the audio service.
            cacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            // The current file is set before the merge, so mergeAndDelete is called with the
            // shared file already selected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559045_cache.dat");
            // An AsyncTask can run only once, so each connection creates a new task; the task
            // reads playlist and services through its activity field, which must be set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio559045.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheTracker is cleared here because the cache service it belongs to has gone away.
            cacheTracker = null; // invalidate tracker
        }
    };

    /**
     * Builds the share text for a track. Album is read from item.key and year from item.genre, and
     * the non-empty ones are bracketed after the title. Example: title "Song", key "Live", artist
     * "Band", genre "" gives "Song (Live, Band)"; a remote item then gains " " and its location.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.key;
                String artist = item.artist;
                String year = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket opens only when at least one of album, artist or year has text, and
                // each later part is preceded by ", " only when something came before it.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items always carry their location, so the shared text points at the
                // stream even when the title says little.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.location;
                }
                nowPlaying = title;
            } else {
                String uri = item.location;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.location;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when nowPlaying stayed
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Called with the toolbar swatch colors; -1 for the background means no swatch, in which case
     * the controls bar keeps its layout background.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
        if (bkgndColor != -1) {
            toolbarColor = bkgndColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        // The text color may also be -1; applyThemeColors then derives the accent from the toolbar
        // theme.
        applyThemeColors(textColor);
    }

    /**
     * Derives accentColor and tintColor, then paints every control in the inflated controls bar.
     * onCreate calls it with -1 for the theme defaults, and onToolbarSwatchReady calls it again
     * with the swatch text color. When the text color is -1 and no toolbar theme resolves,
     * accentColor keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        // Calculate accent color.
        if (textColor == -1) {
            // No swatch text color, take it from the toolbar theme if there is one.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        // Calculate tint color.
        tintColor = accentColor;
        // The tint is the theme's inactive color computed against the accent, so off-state shuffle
        // and repeat icons sit visibly dimmer than active controls.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // We have a theme style id, get the colors.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme), accentColor);
        }

        // Apply accent colors.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Play and pause get the accent; only one of them is visible at a time, and
        // updatePlayPauseButtons decides which.
        if (playButton != null) playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(accentColor);

        TextView playTimeView = (TextView) findViewById(R.id.time_current);
        if (playTimeView != null) playTimeView.setTextColor(accentColor);

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon switch them to the accent when their mode is on.
        if (shuffleImage != null) shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(accentColor);
    }

    /**
     * Shows shuffle state by color. SEQUENTIAL gets the shuffle drawable in tintColor, SHUFFLE
     * keeps the current drawable but uses accentColor, and any other value falls back to the
     * tinted drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                // No drawable is set for SHUFFLE; the button keeps whichever image it already
                // shows and only its color changes.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, then updates the
     * icon, stores the mode and optionally toasts. With SHUFFLE, each list is reshuffled when the
     * mode is set.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is only reachable once the service has connected; before that, only
        // the activity's playlist and the stored preference change.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is not reshuffled when there is an activity playlist and
            // hasSameTracks reports the same tracks, which covers the case where both fields hold
            // the one adopted object that was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is written under PLAYLIST_MODE with commit, which writes synchronously, so a
        // later getStoredShuffleMode reads the new value.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The menu paths pass null, so only the toolbar button toggles produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows repeat state: OFF uses the plain repeat drawable in tintColor, ONE_TRACK uses the
     * repeat-one drawable in accentColor, and ALL_TRACKS uses the plain drawable in accentColor.
     * Other values fall back to the tinted plain drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                // ALL_TRACKS and OFF share a drawable and are told apart only by color, which is
                // why the two colors must differ.
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service (when bound) and on the activity's playlist, updates the
     * icon and stores the mode under REPEAT_MODE with commit. The message toast appears only for
     * non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a stream, and
     * telephony for the ringtone type only. A track that passes them is sent to SetRingtoneService
     * with the item, the playlist's folder and the RingtoneManager type. kind must be one of the
     * three types getTypeLabel accepts, because the stream and storage messages call it.
     */
    private void setAsRingtone(int index, int kind) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams have no file to use as a sound, so they are refused with a
                    // message naming the sound type.
                    if (item.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(kind));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (kind == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Setting the sound happens in SetRingtoneService; its outcome comes back
                        // as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", kind);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(kind));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and kept, so callers may run before the controls bar is
     * inflated without a null dereference.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(s);
    }

    /**
     * Plays a track of the activity's playlist. The current index is set first so the list
     * highlights it even when nothing plays. The item is looked up through the adapter, so
     * recyclerView must exist and an adapter must be attached; with no item or no service the call
     * ends there.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        // recyclerView is assigned in onCreate, before any row tap, menu or connection callback
        // can reach this.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        // Play needs both the item and a connected service; before the service connects, only the
        // index change sticks.
        if (item != null) {
            // Start service and play file.
            if (audioService != null) {
                // The service is given this playlist and a zero start position before the play
                // intent, so TRACK_INDEX is read against this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setRestorePosition(false);
                // The action comes from the service and the class from its runtime type, and
                // startService is used so the service keeps running when the activity unbinds in
                // onStop.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service has dropped its connection, the same intent is used to bind
                // again; otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Lazily finds and keeps the current-time view; progressUpdater calls this once a second.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * Both analytics overrides return fixed values: the activity's title string and the type
     * "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Return string label for media type.
    private String getTypeLabel(int type) {
        // Only these three are labelled; any other kind throws IllegalArgumentException, so callers
        // must pass one of those.
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    // Update text in track title bar.
    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the text is still saved in
        // onSaveInstanceState and restored in onCreate.
        statusText = s;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(s);
    }

    /**
     * From API 23 on, changing the system ringtone needs the user to grant write-settings through
     * Settings.System.canWrite; below that there is no runtime check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // True unless the device reports no phone radio.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony, so only an explicit
        // PHONE_TYPE_NONE hides the ringtone entry and blocks ringtone setting.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only a read-write mount passes; a read-only or removed card makes setAsRingtone refuse with
     * the storage message.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Context menu groups are read back in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, 14 play, 16 pause, 17 stop, 18 reset position, 11 download
     * and play, 12 download, 13 cancel download, 19 delete. The item id is the list position, so both sides must keep
     * these numbers in step.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so no handler is reached with a bad index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item could be fetched; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which matches the refusal in
            // setAsRingtone.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

            // Playback and the download cache, under the guards that onContextItemSelected checks.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and Stop appear only for the row that is the current track of a playlist
            // matching the service's; the handlers for groups 16 and 17 check the same thing again
            // before acting.
            if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null)
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            // Downloads are offered only for downloadable non-stream items, the same test the
            // group 11 and 12 handlers repeat.
            if (item != null && item.isDownloadable() && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel works only through a bound cache service, so without one the entry is hidden.
            if (cacheService != null && item != null)
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            // Delete is offered for any item; its handler falls back to an intent when the cache
            // service is not bound.
            if (item != null)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Second step of the ringtone flow. It records the group and position and then takes one of
     * three paths: with storage already granted it sets the sound at once and clears the pending
     * state; with a rationale needed it shows a confirm dialog first; otherwise it requests the
     * permission directly. The request code is the menu group, which is how
     * onRequestPermissionsResult recovers the sound type.
     */
    private void requestStorageThenSet(final int menuGroup, final int position) {
        pendingPermissionCode = menuGroup;
        pendingRingtoneType = position;
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings permission was already
        // checked by the caller or by onActivityResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using the code stored above; Cancel and any other
                // button clear the pending state, so a later unrelated result cannot reuse it.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode is read at click time, not captured, so it
                                // still equals the menuGroup stored when the dialog opened unless
                                // another request replaced it in between.
                                ActivityCompat.requestPermissions(Audio559045.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                // Show an explanation to the user first.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm; any other group does
            // nothing but still clears the pending state below.
            switch (menuGroup) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE extra. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadInt = new Intent("com.lantavel.arianagrande.Audio559045.PlaylistManager.action.LOAD", null, this,
                Audio559045_PlaylistManager.class);
        // The file name must match the one used by savePlaylist, expandPlaylist and
        // startTrackDownload, or loads would miss what the other paths save.
        loadInt.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559045_playlist.json");
        loadInt.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadInt);
    }

    /**
     * The visibility is forced back to VISIBLE because the blinker may stop during a hidden phase.
     * Without a current-time view nothing is stopped, because there is nothing to restore.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the refresh action with the progress layout. When the menu item does not exist yet,
     * progressPending is set so onCreateOptionsMenu starts the spinner as soon as the menu is
     * built.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // No menu item yet, start once the menu is created.
            pending = true;
        }
        // A started spinner clears the pending flag, so onCreateOptionsMenu does not start it a
        // second time.
        progressPending = pending;
    }

    /**
     * Restores the plain refresh action and clears any deferred start, so a spinner requested
     * before the menu existed does not appear afterwards.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Syncs the controls bar with the service. The seek bar is looked up on every call because
     * onStop drops it. When this playlist matches the service's, the bar is enabled, sized and
     * positioned and the updater is started; otherwise everything resets to an idle, no-track
     * state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isCurrentPlaylistPlaying only says the two playlists match; a paused or stopped
            // service also passes, and isPrepared and isPlaying refine that.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the bar text only when nothing has been shown
                    // yet or the bar says no_track, so an error message or other status is not
                    // overwritten here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position, so the bar goes to 0 and the label to
                    // 0:00; the same rule applies to the duration just below.
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The one-second updater is posted only while audio plays; a prepared but
                        // paused track shows a still position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only while
                // this playlist is the service's, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The early return keeps the idle reset below from running when the service is on
                // this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: disabled bar, zero times, no_track title, no blinking, and a row refresh
            // so no row still shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through a static slot before SAVE is sent, so the manager
     * service reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lantavel.arianagrande.Audio559045.PlaylistManager.action.SAVE", null, this,
                Audio559045_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559045_playlist.json");
        // This must run before startService; if the order were reversed, the service could pick up
        // an older playlist from the slot.
        Audio559045_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An expander without tracks,
     * carrying the path, modes and id, is placed in the manager's static slot, and the EXPAND
     * intent carries the resource array ids plus a request to save after expanding.
     * PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lantavel.arianagrande.Audio559045.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559045_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio559045/playlist_3";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        // The class name is the id, the same as the non-expandable path in onCreate, so a playlist
        // built either way has the same id for the service to compare.
        pe.id = getClass().getName();
        Audio559045_PlaylistManager.setLoadedPlaylist(pe.build());
        // The four resource arrays are passed by id rather than content; the manager reads tracks,
        // titles, descriptions and types itself.
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559045_track_files);
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559045_track_titles);
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559045_track_descriptions);
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559045_track_types);
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559045_playlist.json");
        expandIntent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is started after the request, and startRefreshSpinner defers it when the
        // menu does not exist yet.
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list and runs any pending auto-play. The adapter is
     * created once with this row layout; later calls only swap its playlist. The scroll position
     * saved in preferences is restored each time.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times to the adapter constructor, and the playlist may
            // still be null at this point.
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio559045));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Scrolling happens after the adapter change, so the saved row index is applied to the new
        // data.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Auto-play here waits for both a playlist and a service; without the service,
            // onServiceConnected handles the request later.
            if (autoPlayTrack >= 0) {
                // Play the requested track with the new playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean soundingSame = playlist.matches(servicePlaylist);
                // Playback never interrupts what the service is doing: it starts only when the
                // service is stopped, or paused on a different list. Example: service paused on
                // this same list gives no auto-play. The flags are cleared either way, so the
                // request is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !soundingSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Play the first track in the new playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean soundingSame = playlist.matches(servicePlaylist);
                // The same stop-or-paused-elsewhere rule applies to a plain request to play the
                // first track.
                if (audioService.isStopped() || (audioService.isPaused() && !soundingSame)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives the service the loaded playlist and moves the service's current track into it where
     * both are the same playlist (same id). A service on an unrelated list keeps its own.
     */
    private void attachPlaylistToService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the playlists are compared.
                Playlist.prepare();
                // Callers assign playlist before calling this, so this compares the service's list
                // with the newly loaded one. When they already match, only the player state is
                // copied before the handover.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist with another id than the loaded one is left alone. The
                    // return also skips setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the loaded list is searched for that item, then for its location,
                    // and -1 is the result when there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The location search covers a loaded item that is a new object for
                            // the same track.
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the loaded list's current index as it
                    // was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's player state, so rows show playing or paused
                // correctly right after a reload.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached unless the early return above ran; a service that had no playlist at all
            // always gets the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /** The load is over: nothing is left pending for a rotation or the progress dialog's cancel. */
    void endTrackInfoLoad() {
        infoTask = null;
        infoItem = null;
    }

    /** Dialog 2 opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Turns loaded metadata into the track info dialog. The pending-task state is cleared at once,
     * while all UI work is posted to the handler so it runs on the main thread even when this is
     * called from a loader. The progress dialog is removed and the info dialog shown with fresh
     * fields.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        // Clearing these before the post means a rotation in between will not start the load again
        // from onCreate.
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss drops the managed progress dialog, so the
                    // next showDialog(3) builds it again.
                    removeDialog(3);
                    String infoText;
                    // null or the empty result means no stream metadata: only the item's title is
                    // shown, and the stream-status section hides because its text is empty.
                    if (result == null || result == LoadResult.empty()) {

                        trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        // Example: item title "Radio", song title "Hit" gives "Radio", two
                        // blank-line separators, then "Hit"; an empty song title leaves just
                        // "Radio".
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status shows as online and zero as offline; the listener
                        // counts and bitrate follow on separate lines.
                        String status = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        infoText = status + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitRate;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the stream status and the description can appear from this
                    // path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = infoText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned first.
                    showDialog(2);
                    isNewLastBadHtml(item.location);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, told apart by the which argument; back or touching outside
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the link is non-null and differs from lastBadHtml. Example: lastBadHtml null and
     * link "a" gives true; a null link always gives false.
     */
    private boolean isNewLastBadHtml(String link) {
        if (link != null) {
            return !link.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and this playlist matches the service's, so a service playing another list leaves play
     * showing here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The views are looked up lazily and kept; onCreate already fills them when the controls
        // bar inflated.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of the ringtone flow on API 23 and up. It stores the group and position, then
     * asks the user to open the system write-settings screen for this package. Request code 50
     * links that screen's return to onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettings(final int menuGroup, final int position) {
        pendingPermissionCode = menuGroup;
        pendingRingtoneType = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI names this app's package so the system screen opens on this
                        // app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.arianagrande"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * A null or empty message shows nothing. The Toast is created once with empty text and reused,
     * so each call replaces the text of the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative positions are dropped before reaching playTrackAt, whose adapter lookup expects a
     * real row.
     */
    @Override
    public void onTrackClicked(final int position) {
        if (position < 0) return;
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches context menu choices by group, using the item id as the list position. The
     * numbering must match onCreateTrackContextMenu. Handled groups return true, and unknown
     * groups or an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // for that dialog starts the loader that reads infoItem.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm share a path: when write-settings is granted,
                // go straight to the storage step; otherwise ask for write-settings first, and
                // onActivityResult resumes the storage step.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }
                // Sharing builds the text with formatNowPlaying; with no playlist or no item, an
                // error toast is shown instead of a share sheet.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String errorMessage = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = formatNowPlaying(audioItem);
                                // formatNowPlaying wraps its result in listening_to, so the
                                // fallback to the app name applies only if that string comes back
                                // empty.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppInfo.getName(this, defaultThemeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                errorMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMessage = getString(R.string.error_no_playlist);
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                        else if (errorMessage != null)
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Download and play hands the work to startTrackDownload, whose pending play
                // intent starts this track once the file is cached.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (startTrackDownload(index, audioItem)) {
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Plain download goes straight to a bound cache service, or otherwise starts
                // AudioCacheService with a DOWNLOAD intent and AUTOPLAY set to false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                                intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.location);
                            }
                        }
                    }
                    break;
                }
                // Cancel needs a bound cache service; without one the choice does nothing.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.location);
                            }
                        }
                    }
                    break;
                }
                // Delete goes to a bound cache service, or otherwise to a DELETE intent, so it
                // works before the cache service connects.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheItem(audioItem.location);
                            } else {
                                Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Play from the menu takes the same path as tapping the row.
                case 14:
                case 15:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of a playlist
                // matching the service's; for any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        boolean itemPlaying = playlistPlaying && playlist.isCurrentIndex(index);
                        if (itemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        boolean itemPlaying = playlistPlaying && playlist.isCurrentIndex(index);
                        if (itemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset position seeks the service back to 0 when the row is the current track and
                // also zeroes the cache's stored position for that row's location. The rows are
                // refreshed only when something changed; with the track not current and no cache
                // service, nothing happens.
                case 18: {
                    boolean refreshTheList = false;
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
                        boolean itemPlaying = playlistPlaying && playlist.isCurrentIndex(index);
                        if (itemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false); // may be paused state
                            audioService.seekTo(0);
                            // The cache keeps a position per location, so it is cleared here as
                            // well as in the service.
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getLocation(index), 0);
                            refreshTheList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getLocation(index), 0);
                                refreshTheList = true;
                            }
                        }
                        // The refresh lets the rows show the reset position.
                        if (refreshTheList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Groups this class does not know are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Download the track and play it once downloaded. Returns false if the play intent could not be created.
    private boolean startTrackDownload(int trackIndex, AudioItem item) {
        // A fresh request code keeps this PendingIntent from being merged with an earlier one,
        // since PendingIntent matching ignores extras and would otherwise reuse the older intent
        // with its old track index.
        int requestCode = IdGenerator.next();
        Playlist plist = playlist;
        String title = item.title;
        // The play intent targets AudioService directly with the PLAY action, because the service
        // may not be bound when the download finishes.
        Intent playIntent = new Intent(
                "com.lantavel.arianagrande.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
        // The playlist id and the manager's action prefix travel with the intent, so the service
        // can check or reload the right playlist when it fires.
        if (plist != null)
            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID", plist.id);
        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX", Audio559045_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", title);
        // A second pending intent, with its own request code, lets the service ask the manager to
        // load the saved playlist file if it needs the list.
        Intent playlistIntent = Audio559045_PlaylistManager.buildLoadIntent(this, "Audio559045_playlist.json");
        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
        // Flags of 0 create a new pending intent or return the existing one for this request code.
        PendingIntent autoPlayIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
        // A null pending intent ends in the error toast and false, and the caller then skips its
        // analytics calls.
        if (autoPlayIntent != null) {
            if (cacheService != null) {
                cacheService.startDownload(item.location, false, true, autoPlayIntent);
                return true;
            }
            // Without a bound cache service, the download is requested by intent with AUTOPLAY set
            // to true and the pending play intent attached.
            Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", item.location);
            intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", true);
            intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY_INTENT", autoPlayIntent);
            startService(intent);
            return true;
        }
        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Shuffle and repeat are stored in this named private preferences file, while the scroll
     * position uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. getStoredShuffleMode returns SEQUENTIAL when nothing is stored,
     * so the playlist, the service and the SEQUENTIAL default are consulted only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getStoredShuffleMode();
        // When a playlist exists it is preferred over the service, because the activity's list is
        // the one the controls act on.
        if (shuffle == null) {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getStoredRepeatMode();
        if (repeat == null) {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Enum valueOf throws IllegalArgumentException for a
     * name that is not a constant, so only names written by setRepeatMode should be stored under
     * this key.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The default means the result is non-null whenever the preferences object exists.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }

    /**
     * Same pattern under PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Scrolls to the row index saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        // Init listview from saved position.
        SharedPreferences scrollPrefs = getPreferences(Context.MODE_PRIVATE);
        if (scrollPrefs != null) {
            // 0 as the default puts a first visit at the top of the list.
            int listIndex = scrollPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, plus the playlist's player state and current index, in
     * this activity's preferences with commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Save scroll position in preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0 so the restore scrolls to the top.
            if (listIndex == -1) listIndex = 0;
            SharedPreferences scrollPrefs = getPreferences(Context.MODE_PRIVATE);
            if (scrollPrefs != null) {
                SharedPreferences.Editor editor = scrollPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this is true whenever the activity's playlist matches the service's,
     * whether the service is playing, paused or stopped; callers check isPlaying or the player
     * state themselves.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // themeHelper is static, so every instance shares it.
        return themeHelper.isTheme(this, "material");
    }

    /**
     * Reads the parent activity class names from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally left blank.
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the user
     * granted it, the ringtone flow continues to the storage step; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancel that reset them means there is nothing
                // to resume.
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
                    requestStorageThenSet(pendingPermissionCode, pendingRingtoneType);
            } else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the controls bar. Play, pause and stop send service actions; prev and next go to the
     * service only when this playlist matches the service's, and otherwise just move the
     * highlighted row locally. Shuffle toggles between two modes and repeat cycles through three.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            // Play does nothing until the service has connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Unlike playTrackAt, this play path leaves the restore flag as it is and only
                    // zeroes startPosition.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 with no playlist.
                    // Example: after prev/next moved the highlight to row 3 locally, play starts
                    // row 3.
                    playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays another list, prev only moves this list's selection, so
                // nothing starts playing from here.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the advance, not the end
                    // of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
                if (id == R.id.indicator_shuffle) {
                    // Shuffle is a two-way toggle: SEQUENTIAL goes to SHUFFLE and anything else
                    // goes to SEQUENTIAL, each with a toast.
                    Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
                // each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen in this order: title, controls bar, button listeners, list, saved dialog
     * and status state, auto-play request, then the playlist source, and finally volume stream,
     * ad, rotation and theme colors. The playlist is either built synchronously or requested from
     * the manager service, whose broadcast arrives after onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The content view is set by the superclass through the setContentView override, so views
        // can be looked up from here on.
        setToolbarTitle(R.string.Audio559045_activity_title);

        // Populate content view with list and audio controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place; if inflation yields nothing, the
        // stub is hidden so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls without an id of their own.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Every control button routes to onClick, and a button missing from the layout is simply
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; unlike the buttons it is used without a null
        // check. Fixed size is set because rows changing does not resize the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultThemeColor starts at -1 and is resolved once here. It is later passed to
        // AppInfo.getName for share text.
        if (defaultThemeColor == -1) {
            defaultThemeColor = AppInfo.getDefaultColor(this);
        }

        // Set when a track info load was interrupted by recreation, so the playlist load below
        // asks for no cache age and the load restarts.
        boolean reloadMetadata = false;
        // Restores dialog, status and menu state saved by onSaveInstanceState, using the same
        // keys.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved infoItem means the info load was unfinished; onPrepareDialog for the
            // progress dialog restarts it when the dialog is shown again.
            if (infoItem != null) reloadMetadata = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status is shown again at once, so the title bar does not flash no_track
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get settings in case this start was triggered by a notification.
        Intent intent = getIntent();
        // An AutoPlayTrack extra of -1 or an absent extra means no specific track was asked for.
        if (intent != null) {
            // Determine if we need to start auto-play after we have a playlist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No autoPlaying unless user chooses a specific track.
        autoPlayPending = false;

        // When the manager is already busy with this playlist, a second load is not started; the
        // running one will broadcast its result.
        if (!Audio559045_PlaylistManager.isLoadingOrExpanding(this)) {

            // No saved playlist yet: determine if the default tracks can be expanded.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio559045_track_types, R.array.Audio559045_track_files);
            // Expandable playlists come from the saved file. refreshPending keeps the refresh
            // action in the menu.
            if (playlistExpandable) {
                refreshPending = true;
                boolean isRefreshing = trackInfoShowing || reloadMetadata;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; a showing or reloading info
                // dialog passes 0 instead.
                long cacheTime = isRefreshing ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylistFile(cacheTime);
            } else {
                // A playlist that cannot be expanded is built here from the four resource arrays,
                // and the list is filled at once without any broadcast.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio559045/playlist_3";
                pe = pe.addTracks(this,
                        R.array.Audio559045_track_files,
                        R.array.Audio559045_track_titles,
                        R.array.Audio559045_track_descriptions,
                        R.array.Audio559045_track_types);
                pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                // The class name is the id, matching expandPlaylist, so the service sees both
                // kinds of list under one id.
                pe.id = this.getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // A fresh start while the manager is busy still works out expandability; after
            // recreation the saved value is kept instead.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio559045_track_types, R.array.Audio559045_track_files);
                refreshPending = playlistExpandable;
            }
            // While an expand is running, the spinner is shown, deferred until the menu exists.
            boolean isRefreshing = Audio559045_PlaylistManager.isExpanding(this);
            if (isRefreshing) startRefreshSpinner();
        }

        // Set the volume buttons to control the music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember current rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // Initial colors come from the toolbar theme; the swatch callback may repaint them later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops
     * the running loader. Id 2 is the track info dialog, built around an inflated view kept in
     * trackInfoView. Each is created once and reused until removeDialog, so per-show content goes
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel stops the task and removes the dialog only when a task exists; removing
                // it forces a fresh dialog on the next showDialog(3).
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
                // The inflated view is kept because onPrepareDialog and onSaveInstanceState reach
                // into it to fill fields and read the scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(trackInfoView);
                // Both ways of closing clear trackInfoShowing, so a later save does not bring the
                // dialog back after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;
            // Unknown ids are left to the superclass.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share action is shown in the toolbar or removed, and the
     * refresh action is kept only when refreshPending is set, in which case a deferred spinner
     * start is honored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as an action with its own icon.
        if (shareActionEnabled) {
            // Set the share action to show as an action, if it's in the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide share action.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the spinner only while refreshPending is set; otherwise
        // refreshMenuItem is nulled, so spinner calls fall back to deferring.
        if (refreshPending) {
            // Get the refresh action item for spinning while page loads.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested before the menu existed.
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            // Remove refresh action.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass is called with the inflater and menu after this class has changed the
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Content ads are loaded again into the same layout when a delayed ad load arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info loader and drops the service reference. Unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and re-expands. Share uses the
     * service's now-playing text or the playlist's current item. Shuffle and repeat choices set
     * modes without a toast, and stop sends the service's stop action. Items left unhandled go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved first, so refreshList can restore it after the expanded
            // list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text prefers the live service. Example: service prepared with now-playing
            // "Song" on a remote item gives the listening_to text for "Song" followed by a space
            // and the item's location.
            case R.id.share:
                String message = "";
                String nowPlayingText;
                // A prepared service wins even if it plays another list; otherwise the playlist's
                // current item is used when there is one.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.location;
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only reached when the service is missing or unprepared and the playlist has
                    // a current index.
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = formatNowPlaying(audioItem);
                }
                // When neither source gave text, the app's name fills listening_to, so the share
                // sheet never gets empty text.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppInfo.getName(this, defaultThemeColor));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            // Shuffle choices set handled to false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        // Handled items return true without the superclass; everything else gets the superclass's
        // answer.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so a return to the screen can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Id 2 copies the saved fields into the info
     * view, hiding every empty section. Id 3 starts the metadata load for infoItem, picking a
     * loader by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog); // required
        switch (id) {
            case 2: {
                // The view exists only after onCreateDialog ran for id 2, and it is filled only
                // while the dialog is meant to be showing.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title string instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    // Each section (artist, album, year, stream status, description) follows the
                    // same rule: non-empty text shows the heading, divider and text, and empty
                    // text hides all three.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View releaseHeading = trackInfoView.findViewById(R.id.year_heading);
                    View releaseLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (releaseHeading != null)
                            releaseHeading.setVisibility(View.VISIBLE);
                        if (releaseLine != null)
                            releaseLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (releaseHeading != null)
                            releaseHeading.setVisibility(View.GONE);
                        if (releaseLine != null)
                            releaseLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The stream-status text comes from showTrackInfo and holds the online state,
                    // listener counts and bitrate on separate lines.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll back to where it was before.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll runs after layout through post; scrolling right away
                            // would act on a view that has no height yet.
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the post runs, so it uses the
                                // value restored in onCreate or reset by showTrackInfo.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the info load for infoItem. Streams go through a playlist loader first unless
            // their location equals lastBadHtml, in which case the info shows at once. Assets are
            // read through a file descriptor, and other files through StreamMetadataTask. Each
            // running task is stored in infoTask, so a cancel can stop it.
            case 3: {
                // Copied to a final local because the posted runnables and listeners need a fixed
                // item.
                final AudioItem item = infoItem;
                if (item != null) {
                    // Streams use lastBadHtml to decide between loading and showing the info
                    // directly.
                    if (item.type.isStream()) {
                        if (isNewLastBadHtml(item.location)) {
                            infoItem = item;
                            PlaylistLoadListener playlistListener =
                                    new PlaylistLoadListener(new TrackInfoLoadListener(this, item));
                            infoTask = playlistListener;
                            playlistListener.execute(new String[]{item.location});
                        } else {
                            // The info is shown through the handler, so the progress dialog is
                            // replaced after this method has returned.
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        infoItem = item;
                        // Get audio file information.
                        final TrackInfoDialogCallback listener = new TrackInfoDialogCallback(this, item);
                        // Assets use AssetMetadataTask and other file tracks use
                        // StreamMetadataTask; both report to the same callback.
                        if (item.isAsset()) {
                            // Asset file.
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                // The playlist folder, when set and non-empty, prefixes the asset
                                // path. Example: folder "music" and location "a.mp3" open
                                // "music/a.mp3".
                                String assetPath = item.location;
                                String folderLabel = playlist != null ? playlist.folder : null;
                                // Without a folder, the location itself is the asset path.
                                if (folderLabel != null && !"".equals(folderLabel))
                                    assetPath = folderLabel + "/" + assetPath;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the progress dialog closes and a
                                // toast tells so.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Non-asset files are read by location in a StreamMetadataTask, which
                            // reports through the same callback as the asset path.
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.location});
                        }
                    }
                } else {
                    // With no item pending, the progress dialog is removed on a later message-loop
                    // turn instead of being left spinning with nothing loading.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Ticks the submenu entry that matches the current shuffle mode and the one that matches the
     * current repeat mode, read through the preference-first getters.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL ticks "off" and any other mode ticks "on".
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // repeat_mode_off is preset, so a value outside the three cases still ticks off.
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone menu group from requestStorageThenSet, so 1, 2 and 3 pick
     * ringtone, notification and alarm. Only the first result is checked, since a single
     * permission was requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the track's list position here, as
                    // requestStorageThenSet stored it.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass, so a stale position cannot be reused.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * After the activity returns from being stopped, an expandable playlist is refreshed according
     * to the manager's stored status: an expanded list is rebuilt, and a saved list is reloaded
     * through loadPlaylistFile with a one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built from resources in onCreate and need nothing here.
        if (playlistExpandable) {
            AdManager.reset();

            // Other statuses leave the playlist as it is.
            PlaylistStatus status = Audio559045_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist file if it's older than a day.
                long cacheTime = 24 * 60 * 60 * 1000L;
                loadPlaylistFile(cacheTime);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // All work happens in onCreate.
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, title and menu state under the keys onCreate reads. The info scroll offset is
     * read from the live view only while the dialog is showing; otherwise the last known value is
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState); // required
        // infoItem is present only while a load is unfinished, and onCreate treats its presence as
        // the signal to reload.
        if (infoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The offset is sampled from the live dialog view, so the restored dialog opens where the
        // user left it.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service (unless bound or binding) and the cache
     * service, registers the three receivers, and then shows the idle or current state. The
     * service connects later and calls updateControls again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get player type from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service if not already bound.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before the call, so a second onStart before the connection
            // arrives does not bind twice.
            serviceBinding = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
            // Its connection calls updateControls once the service is available.
            Intent playIntent = new Intent("com.lantavel.arianagrande.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE); // calls updateControls();
        }
        if (!cacheBound) {
            // cacheBound holds what bindService returned, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Action prefixes used by the receivers below.
        String broadcastClass = "com.lantavel.arianagrande.broadcast";
        String ringtoneClass = "com.lantavel.arianagrande.SetRingtoneService";
        String playlistClass = "com.lantavel.arianagrande.Audio559045.PlaylistManager";

        // Register message receiver for music commands.
        if (audioServiceReceiver == null) {
            // The filter lists the five broadcasts AudioServiceReceiver compares against, so the
            // action names must match its checks.
            IntentFilter broadcastIntentFilter = new IntentFilter(broadcastClass + ".STATE_CHANGED");
            broadcastIntentFilter.addAction(broadcastClass + ".NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction(broadcastClass + ".POSITION_CHANGED");
            broadcastIntentFilter.addAction(broadcastClass + ".TRACK_CHANGED");
            broadcastIntentFilter.addAction(broadcastClass + ".ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
        }

        // Register message receiver for set ringtone.
        if (ringtoneReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter(ringtoneClass + ".RINGTONE_SET");
            broadcastIntentFilter.addAction(ringtoneClass + ".ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastIntentFilter);
        }

        // Register message receiver for playlist loads and saves.
        if (playlistReceiver == null) {
            // The playlist manager's load, not-loaded, saved, expanded and error broadcasts all
            // reach PlaylistManagerReceiver.
            IntentFilter broadcastIntentFilter = new IntentFilter(playlistClass + ".broadcast.PLAYLIST_LOADED");
            broadcastIntentFilter.addAction(playlistClass + ".broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntentFilter.addAction(playlistClass + ".broadcast.PLAYLIST_SAVED");
            broadcastIntentFilter.addAction(playlistClass + ".broadcast.PLAYLIST_EXPANDED");
            broadcastIntentFilter.addAction(playlistClass + ".broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, broadcastIntentFilter);
        }

        // Runs before the service connects, so the bar first shows the idle state unless an
        // earlier connection left audioService set.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views. onStart
     * redoes each step in the same order of concern.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes of the same file from
        // overlapping.
        if (playlistExpandable && !Audio559045_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync is cancelled before the cache service is unbound; its loop checks isCancelled
        // between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the service if bound or binding.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, and both flags are reset, so onStart
            // binds afresh.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect message receiver for music commands.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect message receiver for ringtone set.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect message receiver for playlist loads and saves.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are dropped so later lookups find fresh views;
        // updateControls and setTrackTitle find them again.
        trackTitleView = null;
        seekBar = null;
        // Stopping the spinner also clears progressPending, so a restarted activity does not show
        // a leftover spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to audio service broadcasts only while this playlist matches the service's, so the
     * bar never reflects a different list. STATE_CHANGED updates buttons, blinking, bar and title;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message in the title bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This check comes before any action test, so broadcasts for another playlist are
            // ignored completely.
            if (!isCurrentPlaylistPlaying()) return;

            String broadcastClass = "com.lantavel.arianagrande.broadcast";
            if ((broadcastClass + ".STATE_CHANGED").equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);

                // The state extra holds an AudioService.PlayerState constant name and is turned
                // back into the enum here.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is shown ahead of playback and the bar and
                    // time are reset to the start.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing runs a full updateControls, which sizes the bar and starts the
                    // one-second updater.
                    case Playing:
                        updateControls();
                        // Update pause button visibility.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused swaps to the play button and starts the blinking time.
                    case Paused:
                        // Update pause button visibility.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked only when it shows something other than no_track,
                        // so an idle no_track label stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Update control buttons on recycler row item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after any state change, so the row for the current track shows
                // its new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ((broadcastClass + ".POSITION_CHANGED").equals(action)) {
                // The seek position extra defaults to 0, and the label is formatted from the same
                // value.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ((broadcastClass + ".NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // An empty or missing text becomes no_track. When the service is stopped and a
                // real title is shown, the title is blanked instead of replaced.
                String nowPlaying = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ((broadcastClass + ".TRACK_CHANGED").equals(action)) {
            } else if ((broadcastClass + ".ERROR").equals(action)) {
                // An error message takes the title bar's place; updateControls will not overwrite
                // it, because it is neither empty nor no_track.
                String errorMessage = intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String ringtoneClass = "com.lantavel.arianagrande.SetRingtoneService";
            if ((ringtoneClass + ".RINGTONE_SET").equals(action)) {

            } else if ((ringtoneClass + ".ERROR").equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the
     * activity's, keep the current shuffle and repeat modes, are attached to the service, fill the
     * list and update the icons. A missing saved file triggers an expand, and an expanding error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String playlistClass = "com.lantavel.arianagrande.Audio559045.PlaylistManager";
            // playerAttached is computed before playlist is replaced, so it tells whether the
            // service held no list or a list matching the previous one.
            boolean playerAttached = false;
            if ((playlistClass + ".broadcast.PLAYLIST_LOADED").equals(action)) {
                // Refresh the display.
                playerAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap, so the stored preferences, or the previous
                // list's values, override whatever the loaded file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The loaded list is taken from the manager's static slot, the counterpart of
                // setLoadedPlaylist.
                Playlist loadedPlaylist = Audio559045_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // A null slot changes nothing, so a broadcast with no playlist ready leaves
                    // the current list in place.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // attachPlaylistToService runs before refreshList, so pending auto-play sees
                    // the service already holding the new list.
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    // A service that was on the old list, or on none, is given the new list, even
                    // where attachPlaylistToService returned early.
                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // updateControls then shows the service's state against the new list, and a
                    // paused track starts blinking below.
                    updateControls();

                    // Refresh playback controls.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            } else if ((playlistClass + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ((playlistClass + ".broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((playlistClass + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same steps as the load case, without the save, since the expand request asked
                // the manager to save afterwards.
                playerAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio559045_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The service is moved to the expanded list only when it was on the previous
                    // one or on none.
                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops once the expand result arrives, even when the slot was empty.
                stopRefreshSpinner();
            } else if ((playlistClass + ".broadcast.ERROR").equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; other statuses are
                // ignored.
                String statusName = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expand error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * player. For each track in the playlist it keeps, sets or clears the pinned flag, restarts
     * queued downloads, and sets or clears playing states. It returns whether anything changed,
     * and onPostExecute redraws the rows only then. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        // Activity whose playlist is synced with the cache.
        Audio559045 activity;

        /**
         * The loops run on a worker thread and stop early when the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service there is nothing to compare, so false is
            // returned and no rows are redrawn.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheMan = activity.cacheService;
                }
                return changed;
            }
            // wifiOK actually holds the storage-availability check and networkOK whether downloads
            // are allowed; the pin rules use the first and download restarts use the second.
            boolean wifiOK = CacheSettings.isStorageAvailable();
            boolean networkOK = CacheSettings.isDownloadAllowed();
            if (activity.audioService != null) {
                // Compare loaded playlist the one service has playing.
                boolean playerAttached = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is on another list, the comparison item is AudioItem.empty(),
                // and the playing-state checks below use that item.
                AudioItem serviceItem = playerAttached ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // Indexes run from 0 to size − 1, and a cancelled task stops between tracks.
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.location;
                        // Stored as itemPlaying and used for the state checks below.
                        boolean itemPlaying = item.isSameAs(serviceItem);
                        // Entries are checked only for tracks the cache service knows; tracks
                        // without an entry skip the cache checks.
                        if (activity.cacheService.hasCacheItem(uri)) {
                            // Track is in cache, see if it should stay.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A pinned track stays pinned only while storage is available and while its cached
                            // file has a name and exists on disk. Any other case unpins it and
                            // marks the list dirty.
                            if (cacheItem.cached) {
                                // Unpin unless storage is available with the local file present.
                                boolean mustPersist = wifiOK && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                // A pinned entry loses its pin when storage is unavailable or its
                                // file is missing or unnamed, and the row is marked changed.
                                if (!mustPersist) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else {
                                // An unpinned DOWNLOADED track is pinned under the same storage and
                                // file-exists test; otherwise its state goes back to NONE. Either
                                // way the row changed.
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Pin track if storage is available and the local file exists, otherwise reset item to original state.
                                    boolean pinTrack = wifiOK && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    // A downloaded entry whose file is present and storage
                                    // available gets pinned; otherwise its state goes back to
                                    // NONE.
                                    if (pinTrack) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            // The state is read from the cacheItem fetched above, so a change
                            // written by this pass is not seen by the checks that follow.
                            CacheItem.State cacheState = cacheItem.state;
                            // Queued downloads are restarted only when downloads are allowed, and
                            // only for downloadable non-stream tracks.
                            if (networkOK && cacheState == CacheItem.State.QUEUED) {
                                // Restart queued downloads.
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    activity.cacheService.download(item.location);
                                }
                            } else if (cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) {
                                if (!playerAttached || !itemPlaying) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track of this playlist gets STREAMING or PLAYING
                        // while the service plays, or PAUSED while it is paused. A stopped service
                        // leaves the entry as it is.
                        if (playerAttached && itemPlaying) {
                            // Sync the current track's cache state with the bound service.
                            if (activity.audioService.isPlaying()) {
                                // The service's isStreaming result decides between STREAMING and
                                // PLAYING.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.State.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                // A paused current track is marked PAUSED so its row shows it.
                                activity.cacheService.setItemState(uri, CacheItem.State.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Skip service checks.
                int size = activity.playlist.size();
                // Without the audio service only the pin checks run; queued and playing states are
                // left for a later pass.
                for (int index = 0; index < size && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.location;
                        if (activity.cacheService.hasCacheItem(uri)) {
                            // Track is in cache, see if it should stay.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean mustPersist = wifiOK && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                if (!mustPersist) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Pin track if storage is available, otherwise reset item to original state.
                                    boolean pinTrack = wifiOK && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (pinTrack) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boxed Boolean goes to onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. The adapter is notified only when the pass changed something
         * and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object isDirty) {
            // The result is unboxed from the Boolean returned by doInBackground.
            if (!isCancelled() && (boolean) isDirty) {
                // Update the list adapter if the list is dirty.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
