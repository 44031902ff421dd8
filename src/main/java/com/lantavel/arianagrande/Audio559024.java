/*
 * Runs a track-list screen for audio: it loads or builds a playlist through a playlist-manager
 * service, shows it in a RecyclerView, and sends play, pause, seek, shuffle and repeat actions to
 * a bound AudioService, while a bound AudioCacheService records downloads. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds the services and unregisters the receivers, so code that uses a service
 * must allow for audioService or cacheService being null. A new playlist arrives as a manager
 * broadcast, replaces the playlist field, and is then pushed into the adapter and, through
 * syncServicePlaylist, into the service. Track context-menu entries carry the action in their
 * group id and the track position in their item id. Shuffle and repeat modes are kept in a shared
 * preferences file and take precedence over the modes stored in a playlist.
 */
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
 * The activity acts as the click listener for the control buttons and is passed three times to the
 * AudioListAdapter in refreshAdapter, once as that listener and once for each adapter listener
 * interface, so taps and long presses on rows come back to onTrackClicked and
 * onCreateTrackContextMenu.
 */
public class Audio559024 extends AndromoActivity
        implements View.OnClickListener,
                   AudioListAdapter.OnItemClickListener,
                   AudioListAdapter.OnItemContextMenuListener {

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It must
     * differ from the context-menu ids 1 to 3, which requestRingtonePermission reuses as
     * runtime-permission request codes.
     */
    private static final int STATUS_REQUEST_PERMISSION = 50;
    /**
     * Context-menu ids serve as menu group ids, and they are read back with getGroupId in
     * onContextItemSelected. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type to set, which means every one of these
     * values has to stay unique.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_TRACK_ALT = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_REMOVE_TRACK_FROM_CACHE = 19;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a
     * separate id space from the context-menu ids, so DIALOG_TRACK_INFO_RESULT sharing the value 2
     * with CONTEXT_MENU_SET_NOTIFICATION_SOUND does not clash.
     */
    static final int DIALOG_TRACK_INFO_RESULT = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, sent as the MAX_AGE_MILLISECS
     * extra of a playlist LOAD request on a plain launch and from onRestart.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    /**
     * Zero maximum age, sent by onCreate in place of the one-day value when the activity is
     * recreated while the track-info dialog is shown or its load is in progress.
     */
    private static final long FILE_LOAD_MAX_AGE_MILLISECS = 0;
    private static boolean sEnabled = true;
    /**
     * Static helper shared by every instance, used only by isParentReachable to test the current
     * theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Service reference taken from the LocalBinder in playbackConnection and cleared in onDestroy.
     * It stays null until the first connection completes, so every caller has to check it.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled from the cache binder in cacheConnection. cacheServiceBound is set in onStart from
     * the return value of bindService, so it can be true before this field is assigned.
     */
    private AudioCacheService cacheService;
    private CacheLoader cacheMonitor;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache entries with the playlist. A new task starts on every
     * cache-service connection and is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * between loading and building in onCreate, and whether onStop saves and onRestart reloads. It
     * is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0, unless
     * autoPlayTrack names a track first.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
     * shows the spinner, and the flag survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. When it is false, onCreateOptionsMenu removes
     * that entry and drops refreshMenuItem.
     */
    private boolean needRefreshAction;

    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is recorded even when the title view is missing, so
     * onSaveInstanceState can store it. Several places compare it with the no_track string to
     * decide whether to replace it.
     */
    private String statusText;
    /**
     * Inflated once per creation of the result dialog in onCreateDialog, filled in
     * onPrepareDialog, and read by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. showingTrackInfo gates onPrepareDialog, and every field from here
     * to trackInfoDescription goes into the saved bundle, so the dialog can be rebuilt after
     * recreation without loading again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being loaded. It is set before the progress dialog is shown
     * and cleared when the load ends, fails or is cancelled. onSaveInstanceState stores it so
     * onCreate can tell that a load was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader. Both the cancel listener of the progress dialog and onDestroy
     * cancel it with interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a stream location by hasNewHtml. It is restored from and saved to the bundle.
     * Being volatile, a write from another thread is seen by the next read on the UI thread.
     */
    volatile String lastHtml;

    /**
     * -1 means unset. onCreate replaces it with the app default color, and the share text passes
     * it to AppInfo.getName.
     */
    int accentColor = -1;
    /**
     * The context action and track position held while a permission prompt or the settings screen
     * is open. -1 in either means nothing is pending, and onActivityResult continues only when
     * both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so each new message replaces the text
     * of the same toast object.
     */
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * ARGB white with alpha 0xdf (223 of 255) until applyThemeColors sets theme-derived colors.
     * Primary tints active controls and secondary tints inactive mode indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * bindingPending stops onStart from binding a second time while a bind request is still
     * outstanding. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Feature switches for context-menu entries and the share action. The per-track ones are
     * checked both when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink. It starts false, so the first tick hides the time label and the
     * next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler created with no arguments binds to the looper of the thread that builds the
     * activity, which is the main thread. Loader callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none. It is used once,
     * by the first of onServiceConnected or refreshAdapter that can play it, and then reset.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;

    /**
     * Playback connection. It adopts or seeds the service playlist and then runs any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get() can return null, which is why the checks
            // below test audioService again. updatePlaybackUi shows the stopped state when the
            // service is absent.
            audioService = (AudioService) ((LocalBinder) binder).reference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that was paused on this playlist before the activity came back resumes the
            // blinking time label.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty copy of the same list wins. The
                // activity takes over the service's instance, so both share one current index and
                // shuffle order. The start position is reset and position restore is turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has nothing to play yet, so hand it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }
                // An explicit autoPlayTrack takes precedence over startPlaybackPending. Both are
                // cleared here, so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // Mode indicators are redrawn after connecting, because getShuffleMode and
            // getRepeatMode may fall back to values held by the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to the shared index file, this activity's own index
     * file is merged into it, and the cache sync runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The sync task starts only after the index file is switched and the merge is done, so
            // it reconciles against the merged entries.
            cacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio559024_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this back-reference from its
            // background thread.
            cacheSyncTask.audio = Audio559024.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Toggles the current time label to make it blink while paused.
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible. showCurrentTimeLabel
            // stops the timer and forces the label visible, so it is not left hidden in mid-blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar once a second while the service is playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself one second later only while the service reports playing.
            // Pausing or stopping ends it, and updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's unknown-position value. The bar still receives -1, but
                    // the label shows 0:00 instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text wrapped in the listening_to string. The item's key field fills the album
     * slot and its genre field the year slot. For example, title Song, artist A, empty key and
     * genre 1999 give "Song (A, 1999)". Only key Alb with genre 1999 gives "Song (Alb, 1999)", and
     * genre alone gives "Song (1999)". With no title, the location is used by itself.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.key;
                String year = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items, a space and the item's location follow the title. A local item
                // gets only the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.location : title;
            } else {
                String uri = item.location;
                if (uri != null && uri.length() > 0) {
                    text = item.location;
                }
            }
        }
        // Even with no text the result is the formatted listening_to string around an empty value,
        // so the caller receives a non-empty string as long as that resource has other text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: write access to external storage. It stores the
     * action and position first, because the system prompt answers asynchronously in
     * onRequestPermissionsResult, which reads pendingRequestType as the track position. If access
     * is already granted, it dispatches at once and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        // A result other than PERMISSION_GRANTED means write access to external storage is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first, and only
            // its OK button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The same listener serves both buttons. Anything but positive,
                                // meaning the cancel button, drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio559024.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Back or a touch outside cancels the dialog without calling onClick,
                            // so the pending pair has to be cleared here too.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }
            // The pending pair stays set here, because onRequestPermissionsResult needs the
            // position once the user answers.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Only codes 1 to 3 lead to an action. Any other code just falls through to the reset
        // below.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to playlistReceiver,
     * and the second case triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559024.PlaylistManager.action.LOAD", null, this,
                Audio559024_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559024_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Copies a stream status result into the dialog fields. LoadResult.empty() is compared by
     * identity, as a sentinel. For example, item title Station with song title Live Now gives
     * "Station", two line breaks, then "Live Now". A non-zero status picks the online label.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String text;
        // A null or empty result leaves only the item title and a blank status block, so
        // onPrepareDialog hides the status section.
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            text = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are always blanked on this path, so the dialog hides their rows.
        // Only the title, the status block and the item's description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Loader callback that switches from the progress dialog to the result dialog. The task and
     * item are cleared right away, so a save in between does not record a load that has already
     * finished.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        // Dialog calls are posted through the main-thread handler, because the loader may call
        // back from another thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again and onPrepareDialog starts a new load.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    // showingTrackInfo has to be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set. The scroll offset is reset so a new
                    // track starts at the top.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_RESULT);
                    hasNewHtml(item.location);
                }
            });
        }
    }

    /** Ends the track-info load: its task and pending item are dropped, as showTrackInfo does. */
    void endTrackInfoLoad() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the dim secondary color. SHUFFLE keeps the
     * current drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * persists it under PLAYLIST_MODE. A shuffle happens on both lists only when they do not hold
     * the same tracks, so a shared list is not shuffled twice. commit() writes synchronously, so
     * the next getShuffleMode reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no activity playlist the service list is always reshuffled. Otherwise
            // hasSameTracks decides, and it skips the second shuffle when the lists hold the same
            // tracks.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and so show no toast. The indicator button passes a confirmation
        // string.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
     * plain icon. Both active modes end tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The colorPrimary filter set in this case is replaced by the SRC_IN filter after
                // the switch, because setColorFilter keeps only the last filter.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist, then updates
     * the icon and persists it under REPEAT_MODE. The preference is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * separate cancel listener covers back presses.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing this activity's playlist. Otherwise play is
     * shown, even while a different playlist plays in the service. The button lookups are cached
     * in their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name through the cache service and tests whether the file is on disk.
     * It returns false without a bound cache service or with an empty name. CacheSyncTask calls it
     * from its background thread.
     */
    boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True for any non-null string that differs from lastHtml. A null lastHtml, as on a fresh
     * start, makes every non-null location count as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step for setting a sound on API 23 and later: opens the system screen that grants this
     * app's package permission to modify system settings. Its result returns to onActivityResult
     * under STATUS_REQUEST_PERMISSION, which continues with requestRingtonePermission using the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The package: URI scopes the settings screen to this
                                // application's own entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lantavel.arianagrande"));
                                startActivityForResult(intent, STATUS_REQUEST_PERMISSION);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Keeps the track position of the service playlist when a reloaded copy replaces it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Three cases. When the service's playlist matches the activity's current one, only the
        // player state is copied. When it is a different list, the method returns and the service
        // keeps it. When it is the same list, the current track's index is carried over. For
        // example, the service at index 3 playing X, with X at index 5 in the new copy, sets the
        // new index to 5.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's own index is kept only if the item there is still the one
                    // playing. Otherwise the playing item is looked up in the new list by identity
                    // first and then by location.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's player state, so adapter rows can show play or
                // pause for the right track.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // When the service held no playlist at all, the new one is handed over directly, with
            // no index carry-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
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

    /**
     * Sets primaryColor from the argument, or, for -1, from the text color of the toolbar theme.
     * If no toolbar theme resolves, the previous primaryColor stays. secondaryColor is an inactive
     * variant derived from that theme, or equals primary when there is none. Active controls get
     * primary, and the shuffle and repeat indicators get secondary until updateModeIndicators
     * tints them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, theme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is the phone ringtone. Each failure shows a long toast and stops.
     * Otherwise it hands the item, the playlist folder and the type to SetRingtoneService, which
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's current index first, so the list highlights the track even when nothing
     * can play yet. Playback is requested only when the adapter has an item at that position and
     * the service is connected. It is sent with startService, so playback does not depend on the
     * binding, and titleView is dropped so the next title update looks the view up again.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // After a disconnect the play intent is reused to bind again. onServiceConnected then
            // refreshes the UI, so updatePlaybackUi is skipped here.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated before the view lookup, so the text survives into the saved state even
     * while the controls are not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with a fixed path, automatic expansion, the current modes and
     * the class name as id, and publishes it through the manager's static slot before starting the
     * service, so the EXPAND request finds it. The four resource arrays describe the tracks.
     * SAVE_AFTER_EXPANDING makes the manager also write the result file. The spinner stays until
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559024.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559024_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio559024/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio559024_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559024_track_files);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559024_track_titles);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559024_track_descriptions);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559024_track_types);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559024_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and afterwards
     * only swaps its playlist. After restoring the scroll, it may start auto-play. Java binds &&
     * before ||, so the test reads stopped, or paused on a different list. For example, a service
     * paused on this same list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559024));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the service state blocks playback, so it
                // fires at most once.
                autoPlayTrack = -1;
            } else {
                // Without a pending start, the method returns here, and startPlaybackPending stays
                // false.
                if (!startPlaybackPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in one named private preferences file, read by getSaved*Mode
     * and written by setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode yields OFF by default whenever preferences exist, so the playlist and
     * service fallbacks below apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name. Only
     * names written by setRepeatMode are safe to keep under this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern for shuffle. An unknown stored name makes valueOf throw, and a missing key
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences(Context.MODE_PRIVATE) is private to this activity. An absent index scrolls to the top.
     */
    private void restoreListScroll() {
        // Restores the position stored by saveListScroll. It runs after each adapter refresh, so a
        // reloaded or expanded playlist reopens at the same row.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. -1, returned when no row is fully visible, for example
     * with an empty list, is saved as 0. The player state name and current track index are written
     * alongside when a playlist exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Zeroes the bar and the time label after a stop. The seek bar is looked up if onStop dropped
     * the cached one.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * False without a service or playlist. Most UI updates and all service broadcasts are gated on
     * it, so a service playing another activity's list leaves this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE, as on Wi-Fi-only devices, counts as no telephony. A missing
     * TelephonyManager is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, meaning readable and writable external
     * storage.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with a progress layout. Without a menu yet, it only records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu is not ready yet; start the progress once it is created.
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Restores the refresh icon and drops any recorded request, so a later menu creation does not
     * show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar on every call, then takes one of two paths. When the service plays
     * this playlist, it enables seeking, sets the range and position, refreshes the title only
     * when none or the no_track placeholder is shown, and starts the once-a-second updater while
     * playing. Otherwise it resets every control to the stopped state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown, such as an error message, is left alone. Only an
                    // absent title or the placeholder is replaced by the service's text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    // A service that has not finished preparing gives no valid duration or
                    // position, so the bar just starts at zero.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the updater
                        // and broadcasts arrive with fromUser false, so they do not feed back into
                        // the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops any pause blink, so the label is not left invisible on the stopped screen.
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks it to write the
     * JSON file. The PLAYLIST_SAVED broadcast that follows is not acted on by playlistReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559024.PlaylistManager.action.SAVE", null, this,
                Audio559024_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559024_playlist.json");
        Audio559024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads both modes through the preference-first getters, so the icons show what the next
     * toggle will start from.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showCurrentTimeLabel() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackClicked(final int position) {
        // Negative positions, such as the -1 an adapter reports for a row no longer bound, are
        // ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as the group id and the
     * row position as the item id. Set-as-sound entries depend on the feature switches, and the
     * ringtone entry also on telephony. Pause and stop appear only for the current track of the
     * service's playlist. Download entries appear only for downloadable, non-stream items.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
            // Playback and the download cache, under the guards that onContextItemSelected checks.
            menu.add(CONTEXT_MENU_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(CONTEXT_MENU_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
                menu.add(CONTEXT_MENU_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(CONTEXT_MENU_RESET_TRACK, position, 0, R.string.audio_context_menu_reset_position);
            }
            if (item != null && item.isDownloadable() && !item.type.isStream()) {
                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheService != null) {
                menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (item != null) {
                menu.add(CONTEXT_MENU_REMOVE_TRACK_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Title and type strings handed to the base activity's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only the three RingtoneManager types have labels. Any other type throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation is offered only when the active theme is the material one.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. If the permission is now held and a request is
     * pending, it continues to the storage-permission step with the same action and position. If
     * not, the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == STATUS_REQUEST_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 with no playlist, after pointing the service at this
     * playlist. Prev and next go through the service only while it plays this list. Otherwise they
     * move the activity's own index and redraw the rows. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE 0 is the same value onStart and the download-and-play intent
                    // send.
                    intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context entry by group id. An item id of -1 carries no position and goes to the
     * base class. Every handled group returns true, even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context items carry the action in their group id and the track position in their item
        // id, as added in onCreateTrackContextMenu.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting pendingItem before showDialog matters, because onPrepareDialog reads it
                // to start the load.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants: write-settings first on API 23 and
                        // later, then external storage in requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE,
                                    itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND,
                                    itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND,
                                    itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String msg = describeTrack(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppInfo.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Builds a PendingIntent that tells AudioService to play this track once the
                // download finishes. It carries the track index, the playlist id, the manager
                // prefix, the title and a nested PendingIntent that reloads the playlist file, so
                // the service can find the list by itself. Each PendingIntent gets a fresh
                // IdGenerator request code, and Android treats PendingIntents with different
                // request codes as distinct.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.lantavel.arianagrande.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio559024_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio559024_PlaylistManager.createLoadIntent(this,
                                    "Audio559024_playlist.json");
                            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service starts the download directly. Otherwise
                                // the same request goes through an intent with the AUTOPLAY flag
                                // and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.location, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.lantavel.arianagrande.extra.FROM_URI",
                                            audioItem.location);
                                    downloadIntent.putExtra(
                                            "com.lantavel.arianagrande.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.lantavel.arianagrande.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // The download itself has no autoplay. The unbound path sends AUTOPLAY
                            // false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.location);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.lantavel.arianagrande.extra.FROM_URI",
                                        audioItem.location);
                                downloadIntent.putExtra(
                                        "com.lantavel.arianagrande.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service, because there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.location);
                        }
                    }
                    break;
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                case CONTEXT_MENU_REMOVE_TRACK_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCacheItem(audioItem.location);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.lantavel.arianagrande.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.lantavel.arianagrande.extra.FROM_URI",
                                        audioItem.location);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                case CONTEXT_MENU_PLAY_TRACK_ALT:
                    playTrackAt(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE_TRACK:
                    // Pause and stop act only on the track the service is currently playing from
                    // this list. Other rows are ignored, while the event still counts as handled.
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean engaged = same && playlist.isCurrentIndex(itemId);
                        if (engaged) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean engaged = same && playlist.isCurrentIndex(itemId);
                        if (engaged) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing track, it seeks to 0 and zeroes the remembered cache position.
                // For any other track, only the remembered position is zeroed, which needs the
                // cache service. Rows are redrawn only when something changed.
                case CONTEXT_MENU_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean engaged = same && playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        if (engaged) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getLocation(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getLocation(itemId), 0);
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
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Setup order: toolbar title, control stub, button listeners, list, accent color, restored
     * state, auto-play extra, playlist source, then volume stream, ad, rotation and theme colors.
     * The playlist comes from a manager load, a direct build from resource arrays, or a broadcast
     * from a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559024_activity_title);
        // The stub is inflated in place. View.NO_ID leaves the inflated root's own id in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        boolean restoringTrackInfo;
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }
        // restoringTrackInfo is true when the result dialog was showing or an info load was
        // interrupted. It selects the zero-age playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is idle, either a load is requested or, for a playlist that does not
        // need expansion, the list is built from the resource arrays and shown at once.
        if (!Audio559024_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559024_track_types,
                    R.array.Audio559024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = FILE_LOAD_MAX_AGE_MILLISECS;
                // Example: a fresh launch with no dialog sends a maximum age of 86,400,000 ms, and
                // a recreation with the info dialog up sends 0.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = MAX_AGE_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio559024/playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio559024_track_files,
                        R.array.Audio559024_track_titles,
                        R.array.Audio559024_track_descriptions,
                        R.array.Audio559024_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // While a load or expansion is already running, its broadcast will supply the
            // playlist. Only the flags are recomputed on a fresh start, and the spinner is shown
            // if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559024_track_types,
                        R.array.Audio559024_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio559024_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives control colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are cached by id after creation, which is why removeDialog is used to force
     * a rebuild. Both the OK button and cancelling the result dialog clear showingTrackInfo, so it
     * is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_RESULT: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next request creates it again. When no task is running, the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            Audio559024.this.pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted. A spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding happens in onStop, so only the loader and the references are cleaned up here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so the refreshed list reopens at the
            // same row.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when it is prepared, appending the item's
            // location for a remote item. Otherwise it describes the current item of this
            // playlist. An empty message falls back to the app name.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppInfo.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so returning to the screen restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        this.retainingConfig = false;
    }

    /**
     * Runs before each show of a managed dialog. For the result dialog, each of the five sections
     * follows one rule: non-empty text shows its heading, divider and text, and empty or null text
     * hides all three. Nothing is filled unless showingTrackInfo is set and the view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text;
        String title;

        switch (id) {
            case DIALOG_TRACK_INFO_RESULT:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        title = trackInfoTitle;
                        // An empty or missing title falls back to the no-title string, so the
                        // title row always shows something.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        view.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    text = trackInfoArtist;
                    if (text != null && text.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    if (text != null && text.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if (text != null && text.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if (text != null && text.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if (text != null && text.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out,
                                // because scrolling before layout would be limited to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Runs each time the progress dialog is shown and starts the metadata load for
                // pendingItem. The result arrives through the track-info helpers, which swap this
                // dialog for the result dialog.
                final AudioItem item = pendingItem;
                // Stream locations go to the status-page loader, while other items get a local
                // metadata reader. Each path records the task in trackInfoTask, so the dialog's
                // cancel listener can stop it.
                if (item != null) {
                    // Live streams are queried with PlaylistLoadListener on their URI; one whose
                    // status page failed before gets the title-only fallback right away.
                    if (item.type.isStream()) {
                        // The stream location doubles as the status source passed to the loader.
                        final String html = item.location;
                        if (hasNewHtml(html)) {
                            pendingItem = item;
                            final PlaylistLoadListener newTask = new PlaylistLoadListener(new Audio559024LoadListener(this, item));
                            trackInfoTask = newTask;
                            newTask.execute(new String[]{html});
                        } else {
                            handler.post(new Audio559024ShowInfoTask(this, item));
                        }
                    } else {
                        // Asset items read embedded tags through a file descriptor. Any other
                        // non-stream item is read from its location by StreamMetadataTask.
                        pendingItem = item;
                        TrackInfoListener contentListener = new Audio559024TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(contentListener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.location;
                                // Asset paths are prefixed with the playlist folder. For example,
                                // folder music and location a.mp3 open "music/a.mp3". An empty
                                // folder leaves the location as it is.
                                String dirName = playlist != null ? playlist.folder : null;
                                if (dirName != null && !"".equals(dirName))
                                    fileName = dirName + "/" + fileName;
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio559024ErrorToast(this));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(contentListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.location});
                        }
                    }
                } else {
                    // Nothing to load, for example after a restore without an item, so the spinner
                    // is removed. The removal is posted so it happens after the current show
                    // completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entry that matches each current mode, with SHUFFLE and the non-OFF repeat
     * modes mapped to their own items, so the radio groups reflect the saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int menuId;
        int currentId;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                currentId = R.id.shuffle_mode_on;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleSubMenu.findItem(currentId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                repeatMode = getRepeatMode();
                menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the three sound actions from requestRingtonePermission, and
     * pendingRequestType holds the track position. An empty grantResults array, as when the
     * request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared for every request code, including those passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's last status
     * decides. EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio559024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio559024.MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name, so the two lists have
     * to change together. The dialog scroll offset is stored only while the result dialog is up,
     * and onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        int scrollY;
        View scrollView;

        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with a START intent unless a binding exists or is pending. Binds
     * the cache service, where cacheServiceBound records bindService's success before the
     * connection arrives. Registers the three local receivers, which onStop unregisters. The final
     * updatePlaybackUi shows the stopped state until the connection callback refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.lantavel.arianagrande.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true once a binding is under way, which stops a second bind on
            // the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.arianagrande.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Stops the
     * sync task and releases both bindings and all three receivers. Drops the cached title and
     * seek bar views, which are looked up again later. Hides the spinner, which onCreate shows
     * again if an expansion is still running.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio559024_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a connection or while one is pending. bindingPending is cleared with it,
        // so onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch color, so the control bar keeps its background. The text color still goes
     * through applyThemeColors, which treats -1 as "derive from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /* Do nothing when leaving the activity */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist. Handles
     * player state changes, seek positions, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lantavel.arianagrande.broadcast.STATE_CHANGED".equals(action)) {
                final String statusString = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service must always
                // send a PlayerState name.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(
                        statusString);
                // Preparing shows the pause button and zeroes the time. Stopped resets the bar and
                // blanks a real title. Playing runs the full refresh, which restarts the position
                // updater. Paused shows play and blinks the time. The rows are redrawn afterwards
                // in every case.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.arianagrande.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text shows as blank unless the placeholder is already up. For example,
                // a stopped service sending "Song" over a shown title gives an empty title.
                String text = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.lantavel.arianagrande.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.arianagrande.broadcast.ERROR".equals(action)) {
                final String s = intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether
     * anything changed. With a service, it fixes pinned and downloaded states, queues allowed
     * downloads, turns stale PLAYING or STREAMING entries into STOPPED, and stamps the current
     * track as STREAMING, PLAYING or PAUSED. Without a service, only the pinned and downloaded
     * states are fixed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio559024 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && audio.cacheService != null) {
                boolean networkPermitted = CacheSettings.isStorageAvailable();
                boolean downloadsPermitted = CacheSettings.isDownloadAllowed();
                if (audio.audioService != null) {
                    // Off this playlist, the current track becomes AudioItem.empty(), which no row
                    // matches, so no row is stamped as playing.
                    boolean onPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentTrack =
                            onPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = audio.playlist.size();
                    // isCancelled is checked each iteration, so the cancel(true) from onStop stops
                    // the pass between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            boolean isPlaying = item.isSameAs(currentTrack);
                            if (audio.cacheService.hasCacheItem(fromUri)) {
                                CacheItem ent = audio.cacheService.getCacheItem(fromUri);
                                // A pinned entry stays pinned only while storage is available
                                // and its file exists in the cache. A downloaded, unpinned entry
                                // is pinned under the same conditions, or otherwise reset to NONE.
                                if (ent.cached) {
                                    if (!(networkPermitted && audio.isCachedFileAvailable(ent.fileName))) {
                                        audio.cacheService.setItemPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (ent.state == CacheItem.State.DOWNLOADED) {
                                    // Example: a DOWNLOADED entry with storage available and its
                                    // file on disk becomes pinned. If the file is gone it drops to
                                    // NONE, and either way the pass reports a change.
                                    if (networkPermitted && audio.isCachedFileAvailable(ent.fileName)) {
                                        audio.cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        audio.cacheService.setItemState(fromUri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = ent.state;
                                if (downloadsPermitted && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        audio.cacheService.download(item.location);
                                    }
                                } else if ((state == CacheItem.State.PLAYING ||
                                        state == CacheItem.State.STREAMING) && (!onPlaylist || !isPlaying)) {
                                    audio.cacheService.setItemState(fromUri,
                                            CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (onPlaylist && isPlaying) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setItemState(
                                                fromUri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        audio.cacheService.setItemState(
                                                fromUri, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused, such as
                                    // one still preparing, gets no stamp and is not counted as a
                                    // change.
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.cacheService.setItemState(
                                            fromUri,
                                            CacheItem.State.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.location;
                            if (audio.cacheService.hasCacheItem(fromUri)) {
                                CacheItem ent = audio.cacheService.getCacheItem(fromUri);
                                // The no-service pass only reconciles storage. A pinned entry with
                                // its file present is skipped without counting as a change.
                                if (ent.cached) {
                                    if (networkPermitted && audio.isCachedFileAvailable(ent.fileName)) {
                                        continue;
                                    }
                                    audio.cacheService.setItemPinned(fromUri, false);
                                } else {
                                    if (ent.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkPermitted && audio.isCachedFileAvailable(ent.fileName)) {
                                        audio.cacheService.setItemPinned(fromUri, true);
                                    } else {
                                        audio.cacheService.setItemState(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the pass finished without cancellation and changed at
         * least one entry. The Boolean comes from the autoboxed changed flag.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the manager's results. The old playlist is compared with the service before it is
     * replaced. The service gets the new list only if it held none or held the same list as the
     * old playlist, so a service playing another list is left alone. The saved modes override
     * those read from the file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode playerRepeat = getRepeatMode();
                Playlist.ShuffleMode playerShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio559024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playerRepeat;
                    playlist.shuffleMode = playerShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // A loaded list is saved straight back, so the file holds the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The controls are refreshed, and a service paused on this list resumes the
                    // blinking label.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from the resource arrays.
            if ("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode playerRepeat = getRepeatMode();
                Playlist.ShuffleMode playerShuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio559024_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = playerRepeat;
                    playlist.shuffleMode = playerShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshProgress();
                return;
            }
            if (!"com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.arianagrande.Audio559024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra(
                        "com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws for an unknown status name. Of the statuses, only
                    // ERROR_EXPANDING ends the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(extraStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.arianagrande.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
