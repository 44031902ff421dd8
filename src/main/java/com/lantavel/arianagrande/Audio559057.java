/*
 * Shows one list of audio tracks, plays them through a bound AudioService, and offers per-track
 * actions such as track info, sharing, download and setting a track as a ringtone, notification or
 * alarm sound. The `playlist` field is built directly from resource arrays, or it is loaded or
 * expanded by Audio559057_PlaylistManager, whose broadcasts replace it and hand it to the service
 * through syncServicePlaylist. The audio and cache services are bound in onStart and unbound in
 * onStop, and between those calls local broadcasts from the services drive the seek bar, the title
 * and the play/pause buttons. Track info is fetched by background tasks behind two managed
 * dialogs, and the track-info fields are saved in the instance state so that a rotation can
 * rebuild them. Setting a sound runs through a write-settings step and then a storage-permission
 * step, and pendingRequestCode and pendingRingtoneType carry the chosen sound type and track index
 * across those asynchronous screens.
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
 * One activity is the click listener for the player buttons and both listeners of the list
 * adapter, so row clicks and row context menus from AudioListAdapter come back into onTrackClicked
 * and onCreateTrackContextMenu.
 */
public class Audio559057
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    /**
     * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so both sides must use the same constant for each value.
     */
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String REFRESH_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * REPEAT_MODE and PLAYLIST_MODE are keys in the getPrefs file and store enum names.
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go into the activity's own preferences through
     * saveListPosition.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Managed-dialog ids passed to showDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it each time it is shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;
    /**
     * Request codes for the storage permission. Each code also records which sound type was
     * chosen, so onRequestPermissionsResult can tell from the code alone whether to set a
     * ringtone, a notification sound or an alarm.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Context-menu group ids. The group tells onContextItemSelected which action was picked, and
     * the item id carries the track index, so the values must stay distinct from one another.
     */
    private static final int RINGTONE_ITEM_MENU_GROUP = 1;
    private static final int NOTIFICATION_ITEM_MENU_GROUP = 2;
    private static final int ALARM_ITEM_MENU_GROUP = 3;
    private static final int SHARE_ITEM_MENU_GROUP = 4;
    private static final int TRACK_INFO_ITEM_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM_MENU_GROUP = 11;
    private static final int DOWNLOAD_ITEM_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_MENU_GROUP = 13;
    private static final int PLAY_ITEM_MENU_GROUP = 14;
    private static final int PLAY_STREAM_ITEM_MENU_GROUP = 15;
    private static final int PAUSE_ITEM_MENU_GROUP = 16;
    private static final int STOP_ITEM_MENU_GROUP = 17;
    private static final int RESTART_ITEM_MENU_GROUP = 18;
    private static final int DELETE_ITEM_MENU_GROUP = 19;
    /**
     * Intent extra holding a track index to start once the service is connected; -1 when absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * File name that the playlist manager loads, saves and expands this list under.
     */
    private static final String PLAYLIST_FILE = "Audio559057_playlist.json";
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate replaces it with the app default colour. It is passed to AppInfo.getName
     * when share text falls back to the app name.
     */
    int themeColor;
    /**
     * Track-info dialog state. These values fill TRACK_INFO_DIALOG and are saved in the Bundle, so
     * the dialog can be refilled after the activity is recreated.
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
     * Item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), cleared when
     * the load ends or is cancelled, and saved so onCreate knows a load was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Location of the last stream whose info could not be read, compared by hasNewStatus. It is
     * volatile, so a write on one thread is visible to a read on another.
     */
    volatile String lastBadHtml;
    /**
     * Text last given to setTrackTitle, kept even when no title view exists yet, and saved across
     * recreation.
     */
    private String statusText;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set from bindService's return value in onStart. If the bind fails it stays false, so the
     * next onStart tries again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Non-null only while the options menu keeps the refresh item. showRefreshItem and
     * hideRefreshItem set its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should appear once the options menu exists. It is saved so
     * the request survives recreation.
     */
    private boolean progressRunning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is true for an
     * expandable playlist.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service and the playlist are both ready; each
     * path that acts on it clears it.
     */
    private boolean refreshPending;
    private boolean inForeground;
    private int displayRotation;
    /**
     * Index from the launching intent to play once. onServiceConnected or refreshPlaylistView
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    private Playlist playlist;
    private CacheLoader
            infoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Colours for the controls. Play, pause, prev, next and the time texts use activeColor; the
     * shuffle and repeat indicators use inactiveColor when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * True from the bindService call in onStart until onStop. With serviceBound it stops a second
     * bind while the first connection is still pending.
     */
    private boolean bindRequested;
    /**
     * Carry a sound request across the settings and permission screens: pendingRequestCode holds
     * the request code (the sound type) and pendingRingtoneType holds the track index. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private boolean serviceBound;
    /**
     * Feature switches for the context menu and the share action. All are true in the constructor,
     * and each gates both menu creation and the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * Which visibility the blinker applies on its next run.
     */
    private boolean titleBlinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; UI work from
     * loader callbacks goes through it.
     */
    private final Handler handler;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Blinks the current-time view while playback is paused.
     */
    private Blinker titleBlinker;
    /**
     * Polls the service once a second to move the seek bar while playing.
     */
    private Runnable progressRunnable;

    /*
     * Initialization.
     */

    public Audio559057() {
        // -1 values mark "not set": no theme colour, no pending sound request, no rotation
        // recorded, no auto-play track.
        themeColor = -1;
        playerType = PlayerType.STREAM;
        // Initial control colours. applyThemeColors may replace both in onCreate and again when
        // the toolbar swatch arrives.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        bindRequested = false;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        serviceBound = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        titleBlinkVisible = false;
        handler = new Handler();

        displayRotation = -1;
        autoPlayTrack = -1;

        // Runs when the audio service binds. It refreshes the controls, restarts the pause blink
        // if needed, reconciles the service's playlist with this one, and then starts any pending
        // auto-play.
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The service reference comes from the binder; the later audioService null checks
                // cover a null result from reference.get().
                audioService =
                        (AudioService) ((LocalBinder) service).reference.get();
                serviceBound = true;

                // The controls are refreshed before the playlists are compared, so they show the
                // service's state even when this list's playlist is still null.
                updateServiceState();

                // A service already paused on this playlist resumes the blinking time display,
                // matching what the Paused broadcast would have done.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlayerState playerState = audioService.getPlayerState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

                // Three cases. If the service has no tracks, it takes this playlist. If it holds a
                // matching playlist, this activity adopts the service's instance so both share one
                // current index and state. If it holds some other playlist, it is left alone until
                // a track is played.
                if (playlist == null || audioService == null) {
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Clears any start offset and turns off position restore on the service
                        // before any play request made from here.
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                    } else {
                        boolean equal = playlist.matches(servicePlaylist);
                        if (equal) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            // The adapter is pointed at the service's instance so the rows show
                            // the service's current track.
                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A pending auto-play wins over refreshPending, and both are cleared so the
                    // play happens only once. Example: the intent carried 3, so track 3 plays and
                    // autoPlayTrack goes back to -1.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }

                // The indicators are redrawn here because getPlaylistMode and getRepeatMode can
                // fall back to the service's modes when nothing is saved.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                updateShuffleIndicator(playlistMode);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        // As soon as the service connects, the shared cache file becomes current, this list's own
        // file is merged into it, and the records are synced with the files and the player.
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService =
                        (AudioCacheService) ((LocalBinder) service).reference.get();
                cacheBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio559057_cache.dat");
                // An AsyncTask instance runs only once, so every connection creates a new sync
                // task; onStop cancels it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The cache loader is dropped together with the cache binding.
                cacheBound = false;
                infoTask = null;
            }
        };

        // Each run flips currentTimeView between visible and invisible. It does nothing until the
        // view has been looked up through setCurrentTimeText.
        titleBlinker = new Blinker(
                new Runnable() {
                    public void run() {
                        if (currentTimeView != null) {
                            if (titleBlinkVisible) {
                                currentTimeView.setVisibility(View.VISIBLE);
                            } else {
                                currentTimeView.setVisibility(View.INVISIBLE);
                            }
                            titleBlinkVisible = !titleBlinkVisible;
                        }
                    }
                });

        // Reposts itself every 1000 ms only while the service reports playing, so it stops by
        // itself on pause or stop. A position of -1 shows "0:00".
        progressRunnable = new Runnable() {
            public void run() {
                if (audioService == null || seekBar == null) {
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }};
    }

    /*
     * AndromoActivity overrides.
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559057_activity_title);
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
     * The up/parent navigation is offered only under the theme named "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    /**
     * Saves the track-info state and the refresh flags. The dialog's scroll offset is read only
     * while the dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is stored as a Parcelable, so onCreate can see that an info load was in
        // progress.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The field is updated as well as saved, so onPrepareDialog scrolls back to the
                // same offset.
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_PROGRESS_VISIBLE, progressRunning);
        outState.putBoolean(NEED_REFRESH, needsRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, and the controls keep their background. applyThemeColors falls
        // back to the theme when textColor is -1.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Loads the content ad into the same container that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Component entry points.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Activity title.
        setToolbarTitle(R.string.Audio559057_activity_title);

        // Player controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated controls layout with its own id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a new activity. They are looked up once here and reused by
        // updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView.
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no colour was chosen; the default colour is used later for the app name in
        // share text.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        // Playing the first track on refresh is off at start; only auto-play from the intent
        // starts playback.
        refreshPending = false;

        // True when the activity is rebuilt with the info dialog showing or an info load pending.
        boolean fromOrientation = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            fromOrientation = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrackItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                fromOrientation = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(REFRESH_PROGRESS_VISIBLE);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index waits in autoPlayTrack until both the service and the playlist
            // are available.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // If the manager is not already loading, an expandable playlist is requested from it and a
        // plain one is built here from resources. While a load is running, only the flags are
        // restored, and the refresh progress is shown if the manager is expanding.
        if (!Audio559057_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio559057_track_types,
                    R.array.Audio559057_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Example: a fresh start passes 1000*60*60*24 = 86,400,000 ms (one day), which
                // still fits in an int before it widens to long; a rebuild with track info passes
                // 0.
                long maxAge =
                        (!showingTrackInfo && !fromOrientation) ? 1000 * 60 * 60 * 24 : 0;
                loadPlaylistService(maxAge);
            } else {
                // The playlist is built with the same path, expansion mode, saved modes and id
                // that expandPlaylist uses, so both paths give playlists with the same settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio559057/playlist_4";
                expander = expander.addTracks(this,
                        R.array.Audio559057_track_files,
                        R.array.Audio559057_track_titles,
                        R.array.Audio559057_track_descriptions,
                        R.array.Audio559057_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode
                        playlistMode = getPlaylistMode();
                expander.shuffleMode = playlistMode;
                Playlist.RepeatMode
                        repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.id = getClass().getName();
                this.playlist = expander.build();

                // Creates the adapter for the new playlist and restores the scroll position.
                this.refreshPlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio559057_track_types,
                        R.array.Audio559057_track_files);
                needsRefresh = playlistExpandable;
            }
            // In onCreate the menu does not exist yet, so showRefreshItem only sets
            // progressRunning and onCreateOptionsMenu shows the progress later.
            if (Audio559057_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere takes
        // effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when not bound and no bind is pending. BIND_AUTO_CREATE starts the service if
        // it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lantavel.arianagrande.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers get local broadcasts only, through LocalBroadcastManager, and are
        // unregistered in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.arianagrande.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet; in that case the controls show the idle "no track"
        // state until onServiceConnected refreshes them.
        updateServiceState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is busy.
        if (playlistExpandable && !Audio559057_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the worker, and the loops in doInBackground also check
        // isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding and clearing bindRequested lets onStart bind afresh. serviceBound false also
        // makes playTrackAt bind when it needs to. A bind still pending is unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next setTrackTitle and updateServiceState look the views up again.
        titleView = null;
        seekBar = null;

        // Resets progressRunning so a stopped activity does not keep a pending progress request.
        hideRefreshItem();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // PROGRESS_DIALOG is an indeterminate spinner. Cancelling it cancels the loader, and
        // removeDialog discards the dialog so it is built fresh next time.
        switch(id) {
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }});
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text fields and scroll view.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so a later onSaveInstanceState
                            // does not record the dialog as showing.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case PROGRESS_DIALOG:
                // pendingTrackItem is set by the context menu before showDialog. The item's type
                // decides where the info comes from. A live stream is queried over the network
                // unless its URI is the last one that gave bad data; in that case only the title
                // is shown. An asset is opened from the package, and anything else goes through
                // StreamMetadataTask.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // A stream is queried only while hasNewStatus is true, so the last location
                    // that gave bad data is not fetched again.
                    if (trackItem.type.isStream() && hasNewStatus(trackItem.location)) {
                        this.pendingTrackItem = trackItem;

                        // The listener receives the stream's result and feeds it to showTrackInfo
                        // through this activity.
                        Audio559057TrackInfoLoadListener callback = new Audio559057TrackInfoLoadListener(this, trackItem);
                        PlaylistLoadListener task = new PlaylistLoadListener(callback);
                        trackInfoTask = task;
                        String url = trackItem.location;
                        task.execute(new String[] { url });
                    } else {
                        if (trackItem.type.isStream()) {
                            // For a stream that gave bad data before, the info is shown straight
                            // away on the handler, with no network request.
                            handler.post(new Audio559057ShowTrackInfoRunnable(this, trackItem));
                        } else {
                            this.pendingTrackItem = trackItem;

                            TrackInfoReadyListener callback = new TrackInfoReadyListener(this, trackItem);

                            if (trackItem.isAsset()) {
                                AssetMetadataTask task = new AssetMetadataTask(callback);
                                this.trackInfoTask = task;
                                try {
                                    String trackPath = trackItem.location;
                                    // Asset paths are relative to the playlist folder. Example:
                                    // folder "music" and location "a.mp3" open "music/a.mp3"; a
                                    // null or empty folder leaves the location unchanged.
                                    String foldername = playlist != null ? playlist.folder : null;
                                    if (foldername != null && !("".equals(foldername))) {
                                        trackPath = foldername + "/" + trackPath;
                                    }
                                    // openFd throws when the asset is missing or cannot be opened
                                    // as a descriptor. The catch clears the load state and posts a
                                    // message instead of leaving the spinner up.
                                    AssetFileDescriptor afd = getAssets().openFd(trackPath);
                                    task.execute(new AssetFileDescriptor[] { afd });
                                } catch(IOException e) {
                                    e.printStackTrace();

                                    trackInfoTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new UnableToGetInfoRunnable(this));
                                    }
                                }
                            } else {
                                // Any other item is neither a stream nor an asset, and its
                                // metadata is read from its location.
                                StreamMetadataTask task = new StreamMetadataTask(callback);
                                this.trackInfoTask = task;
                                String trackUrl = trackItem.location;
                                task.execute(new String[] { trackUrl });
                            }
                        }
                    }
                } else {
                    // No item to load means nothing to wait for. The removal is posted so it runs
                    // after the show that caused this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }});
                    }
                }
                break;

            case TRACK_INFO_DIALOG:
                // Fills the dialog from the fields. Each optional section (artist, album, year,
                // stream status, description) has a heading, a divider line and a text view, and
                // all three are hidden when the value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String newTitle;
                        // An empty or null title shows the "no title" string instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            newTitle = getString(R.string.track_has_no_title);
                        } else {
                            newTitle = trackInfoTitle;
                        }
                        textView.setText(newTitle);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured could not reach the saved offset. It is restored
                            // only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item stays as an action when there is room, and is removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for a playlist that needs refreshing. A progress request
        // made before the menu existed is applied here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item;

        // Checks the submenu entry for the current mode. Any shuffle mode other than SEQUENTIAL
        // checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                item = null;
                switch (playlistMode) {
                    case SEQUENTIAL:
                        item = subMenu.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        item = subMenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                item = null;
                switch(repeatMode) {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the re-expansion replaces the adapter's
                // playlist, so refreshPlaylistView can scroll back.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries act only when a playlist exists; otherwise the item goes to the
            // base class and the mode is unchanged.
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the service's now-playing text when the service is
                // prepared, and from this playlist's current item otherwise; a remote track's
                // location is added after a space.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The "no track" placeholder is not shared as a title.
                        if (!trackTitle.equals(this.getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.location;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentTrack);
                    }
                }

                // With nothing to describe, the text falls back to the app name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                this.startActivity(shareIntent);

                handled = true;
                break;

            default:
                break;
        }

        if (handled)
            return handled;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then adds a remote track's
     * location. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only an
     * album "B" it gives "T (B)". With no title the location is used alone, and the whole result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.key;
                String year = track.genre;

                boolean addedArtist = false;
                boolean addedAlbum = false;
                boolean addedYear = false;

                if (artist != null && artist.length() > 0) {
                    addedArtist = true;
                }
                if (album != null && album.length() > 0) {
                    addedAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    addedYear = true;
                }

                if (addedArtist || addedAlbum || addedYear) {
                    title += " (";

                    if (addedArtist) {
                        title += artist;
                        if (addedAlbum) {
                            title += ", " + album;
                        }
                        if (addedYear) {
                            title += ", " + year;
                        }
                    } else if (addedAlbum) {
                        title += album;
                        if (addedYear) {
                            title += ", " + year;
                        }
                    } else if (addedYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.location;
                }
                nowPlayingText = title;
            } else {
                String streamPath = track.location;
                if (streamPath != null && streamPath.length() > 0) {
                    nowPlayingText = track.location;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
        // No playlist or an invalid index adds no items. Every item added uses the track index as
        // its id, which onContextItemSelected reads back.
        if (this.playlist == null)
            return;

        if (!playlist.isValidIndex(menuItemIndex))
            return;

        AudioItem selectedItem = playlist.getItem(menuItemIndex);
        if (selectedItem != null) {
            String title = selectedItem.title;
            menu.setHeaderTitle(title);

            menu.add(TRACK_INFO_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item is offered only on a device with a phone radio.
        if (ringtoneEnabled) {
            if (hasTelephony()) {
                menu.add(RINGTONE_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_share);
        }

        // Playback and the download cache, under the guards that onContextItemSelected checks.
        menu.add(PLAY_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the row that is the current track of the playlist
        // the service holds.
        if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            menu.add(PAUSE_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_pause);
            menu.add(STOP_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_stop);
        }
        if (audioService != null) {
            menu.add(RESTART_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_reset_position);
        }
        // Download entries are offered only for downloadable items that are not live streams; the
        // same test is repeated when the item is picked.
        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
            menu.add(DOWNLOAD_AND_PLAY_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_download);
        }
        if (audioCacheService != null && selectedItem != null) {
            menu.add(CANCEL_DOWNLOAD_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        if (selectedItem != null) {
            menu.add(DELETE_ITEM_MENU_GROUP, menuItemIndex, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // On a grant the stored track index is set as the sound type matching the request code; on
        // a denial nothing happens. The pending pair is cleared in every case.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if writing is now allowed, the saved request
        // continues to the storage-permission step, otherwise it is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inForeground = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and the current track, so restoreListPosition can return to
        // them.
        saveListPosition();

        inForeground = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list: if the manager last expanded it, it is expanded again;
        // if it was last saved, it is reloaded with a one-day maximum age. Any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus =
                    Audio559057_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistService(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are track indices set in onCreateTrackContextMenu; -1 goes to the base class.
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            boolean success = false;
            int group = menuItem.getGroupId();
            Intent intent = null;
            switch (group) {
            // Storing the item before showDialog lets onPrepareDialog pick it up and start the
            // load.
            case TRACK_INFO_ITEM_MENU_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        pendingTrackItem = item;

                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case RINGTONE_ITEM_MENU_GROUP:
                if (!ringtoneEnabled)
                    break;
                // Setting a sound needs write-settings access first. If it is missing the user is
                // sent to the settings screen, and onActivityResult continues the request.
                if (canWriteSettings()) {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_RINGTONE,
                            itemIndex);
                } else {
                    showDialogBindRequest(MY_PERMISSIONS_REQUEST_RINGTONE,
                            itemIndex);
                }
                break;

            case NOTIFICATION_ITEM_MENU_GROUP:
                if (!notificationEnabled)
                    break;

                if (canWriteSettings()) {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND,
                            itemIndex);
                } else {
                    showDialogBindRequest(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND,
                            itemIndex);
                }
                break;

            case ALARM_ITEM_MENU_GROUP:
                if (!alarmEnabled)
                    break;

                if (canWriteSettings()) {
                    requestRingtonePermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND,
                            itemIndex);
                } else {
                    showDialogBindRequest(MY_PERMISSIONS_REQUEST_ALARM_SOUND,
                            itemIndex);
                }
                break;

            case SHARE_ITEM_MENU_GROUP:
                if (!shareEnabled)
                    break;

                // -1 means no error. Either an error toast or the share chooser follows, never
                // both.
                int errorId = -1;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        String nowPlayingText = buildNowPlayingText(selectedItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        errorId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                }

                if (errorId != -1) {
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case DOWNLOAD_AND_PLAY_ITEM_MENU_GROUP:
                // Only the play and download-and-play branches set success, which decides whether
                // the analytics helpers run.
                success = downloadAndPlayTrack(itemIndex);
                break;

            case DOWNLOAD_ITEM_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    // Repeats the menu's download test, since the item may differ from what the
                    // menu was built for. A bound cache service downloads directly; otherwise the
                    // service is started with AUTOPLAY false.
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.location);
                        } else {
                            intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", track.location);
                            intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_ITEM_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.location);
                    }
                }
                break;

            case PLAY_ITEM_MENU_GROUP:
            case PLAY_STREAM_ITEM_MENU_GROUP:
                // Both play groups start the chosen index through playTrackAt.
                playTrackAt(itemIndex);
                success = true;
                break;

            case PAUSE_ITEM_MENU_GROUP:
                // Rechecks the menu-time condition, since playback may have moved to another track
                // before the item was picked.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            case STOP_ITEM_MENU_GROUP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;

            case RESTART_ITEM_MENU_GROUP:
                // For the current track the service seeks to 0 and the stored position is reset;
                // for any other track only the cache's stored position is reset. The rows are
                // redrawn so the progress shown for the track updates.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getLocation(itemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getLocation(itemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_ITEM_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise the DELETE action
                            // is sent as a service intent.
                            audioCacheService.deleteCacheItem(track.location);
                        } else {
                            intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", track.location);
                            this.startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
            }
            if (success) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            // Any handled group returns true even when its guard skipped the action.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the item dropped so a late result does not target a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Defined in android.view.View.OnClickListener().
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts at its current index, or at 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            this.startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(intent);
        } else if (id == R.id.prev) {
            // If the service is on this playlist, prev and next go to it. Otherwise only the local
            // current index moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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

    /**
     * True for a non-null location that differs from lastBadHtml. Example: with lastBadHtml equal
     * to X, X gives false, Y gives true, and null gives false.
     */
    private boolean hasNewStatus(String status) {
        return (status != null && !status.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks that the cached file exists on
     * disk.
     */
    private boolean isCachedFileAvailable(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachedFilePath(file)).exists();
    }

    /** The track-info helpers' steps: the load is over, the pending item is done, the dialog scrolls to the top. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearTrackInfoItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the loader callbacks, possibly off the UI thread. The load state is cleared at
     * once, and the dialogs are swapped on the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    CharSequence info = "";
                    // A null or empty result shows only the item's title. Otherwise the song title
                    // goes two line breaks below it, and a status block lists online or offline,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        info = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared, since a stream result has none of them,
                    // and the scroll starts at the top.
                    trackInfoShoutcast = info.toString();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewStatus(item.location);
                }});
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the receiver
     * expands the list on NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559057.PlaylistManager.action.LOAD",
                null, this, Audio559057_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a download that plays the track when it is done. The play intent is wrapped in a
     * PendingIntent that the cache service fires later, and it carries its own PendingIntent for
     * reloading the playlist. Returns false for a missing, non-downloadable or stream item.
     */
    private boolean downloadAndPlayTrack(final int trackIndex) {
        if (playlist == null)
            return false;

        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isStream()) {
            // PendingIntents that differ only in their extras are treated as equal, so each one
            // gets a fresh request code; otherwise an older pending play intent with flags 0 could
            // be reused.
            int requestId = IdGenerator.next();

            final Playlist playlist = this.playlist;
            final String trackTitle = trackItem.title;

            final Intent playIntent = new Intent("com.lantavel.arianagrande.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
                playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID", playlist.id);
            }
            String actionPrefix = Audio559057_PlaylistManager.getActionPrefix();
            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX",
                    actionPrefix);
            if (trackTitle != null && !trackTitle.isEmpty()) {
                playIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", trackTitle);
            }

            final Intent loadPlaylistIntent =
                    Audio559057_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILE);
            int idLoad = IdGenerator.next();
            PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, idLoad, loadPlaylistIntent, 0);
            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT",
                    pendingLoadPlaylistIntent);

            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if (playPendingIntent != null) {
                // A bound cache service starts the download directly; otherwise the same
                // PendingIntent goes in a DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(trackItem.location, false, true, playPendingIntent);
                    return true;
                }
                Intent intent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", trackItem.location);
                intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", true);
                intent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
                return true;
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /*
     * Internal methods.
     */

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedRepeatMode returns null only when getPrefs returns null,
     * because a missing key reads as OFF; then the playlist, the service and OFF are tried in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = loadSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strRepeatMode =
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(strRepeatMode);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strPlaylistMode =
                    prefs.getString(PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same rule holds here: a missing key reads as SEQUENTIAL, and a stored name that
            // is not a ShuffleMode constant throws.
            playlistMode = Playlist.ShuffleMode.valueOf(strPlaylistMode);
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), and the
     * playlist's state and current index. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);
            if (prefs == null)
                return;

            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor == null)
                return;

            editor.putInt(LIST_INDEX, listIndex);

            if (playlist != null) {
                editor.putString(PLAYER_STATE, playlist.playerState.name());
                editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
            }

            editor.commit();
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Hands the manager a seed playlist through the static setCurrentPlaylist before starting it,
     * along with the resource-array ids it builds tracks from. With SAVE_AFTER_EXPANDING the
     * manager saves the result, and the PLAYLIST_EXPANDED broadcast installs it here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559057.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio559057_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio559057/playlist_4";
        Playlist.ExpansionMode expansionMode =
                Playlist.ExpansionMode.AUTOMATIC;
        expander.expansionMode = expansionMode;
        Playlist.ShuffleMode
                playlistMode = getPlaylistMode();
        expander.shuffleMode = playlistMode;
        Playlist.RepeatMode
                repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.id = getClass().getName();
        Playlist seedPlaylist = expander.build();
        Audio559057_PlaylistManager.setCurrentPlaylist(seedPlaylist);

        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559057_track_files);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559057_track_titles);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559057_track_descriptions);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559057_track_types);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        showRefreshItem();
    }

    /**
     * If the refresh item exists, its action view becomes a spinner and nothing stays pending. If
     * it does not exist yet, progressRunning is set so onCreateOptionsMenu can show the spinner
     * once the menu is built.
     */
    private void showRefreshItem() {
        boolean visible;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            visible = false;
        } else {
            visible = true;
        }
        progressRunning = visible;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then restores the
     * scroll. With a bound service it may start playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio559057);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean playThisTrack = false;

            // An auto-play index plays only if the service is stopped, or paused on a different
            // playlist. Example: autoPlayTrack 2 while the service is paused on this playlist
            // plays nothing but still resets the index to -1.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.matches(servicePlaylist);
                if (audioService.isStopped()) {
                    playThisTrack = true;
                } else if (audioService.isPaused()) {
                    if (!equal) {
                        playThisTrack = true;
                    }
                }
                if (playThisTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a refresh request there is nothing to start; the early return skips
                // clearing refreshPending, which is already false.
                if (!refreshPending)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.matches(servicePlaylist);
                playThisTrack = false;
                if (audioService.isStopped()) {
                    playThisTrack = true;
                } else if (audioService.isPaused()) {
                    if (!equal) {
                        playThisTrack = true;
                    }
                }
                if (playThisTrack) {
                    playTrackAt(0);
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Copies the service's position and player state into a freshly loaded playlist, then gives
     * that playlist to the service. The position is copied only when the service holds another
     * instance of the same playlist (same id). Its index is kept if it still points at the playing item. Otherwise
     * the playing item is looked up in uiPlaylist, first by equality and then by URI. An index
     * that is not valid in uiPlaylist is ignored, and the current index stays unchanged.
     */
    private void syncServicePlaylist(Playlist uiPlaylist) {
        // The service's position moves over only for another instance of the same playlist; the
        // comparison uses the playlist field, which callers have already set to uiPlaylist.
        if (audioService != null && uiPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(uiPlaylist)) {
                        // An unrelated service playlist returns early, so the service keeps its
                        // own list and is not handed this one.
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is searched in uiPlaylist, and -1 means no track
                    // could be found.
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            trackIndex = uiPlaylist.indexOf(newTrack);
                            if (trackIndex == -1) {
                                trackIndex = uiPlaylist.indexOf(newTrack.location);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (uiPlaylist.isValidIndex(trackIndex)) {
                        uiPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The player state is copied whenever the service holds a playlist, so the rows
                // can show playing or paused.
                uiPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(uiPlaylist);

            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the current index first so the adapter and the service agree. The item is read through
     * the adapter, and nothing plays when there is no item or no service.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) ((AudioListAdapter)adapter).getItem(trackIndex);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                audioService.setRestorePosition(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // If the service was unbound, for example after onStop, it is bound again with the
                // same play intent; otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. If the service is not on this playlist, every
     * control goes to the idle "no track" state.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
        } else {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // Before the service is prepared, only the bar is reset; duration and position are
                // read only once prepared.
                if (audioService.isPrepared()) {
                    {
                        seekBar.setMax(audioService.getDuration());
                    }

                    // The service's text replaces the title only when no title is shown yet or the
                    // title is the "no track" placeholder, so text such as an error message from
                    // the ERROR broadcast stays visible.
                    if (titleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and shows "0:00"; the same holds
                    // for the duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it is still on this playlist, but the
                // time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * False when the service or the playlist is missing, or when the service's playlist does not
     * match this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                isPlayingThisPlaylist = true;
            }
        }

        return isPlayingThisPlaylist;
    }

    /**
     * -1 means take the active colour from the toolbar theme; if that attribute does not resolve
     * (0), activeColor keeps its old value. inactiveColor is derived from the theme colour and
     * activeColor, and starts equal to activeColor when the attribute is missing.
     */
    private void applyThemeColors(int menuItemColor) {
        int textColor;

        ImageView imageView;

        if (menuItemColor == -1) {
            textColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (textColor != 0) {
                textColor = ThemeUtils.getThemeColor(this, textColor);
                this.activeColor = textColor;
            }
        } else {
            activeColor = menuItemColor;
        }

        inactiveColor = activeColor;
        textColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColor != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, textColor), activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive colour; updateShuffleIndicator
        // and updateRepeatIndicator set their real colours.
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this playlist; playback of
        // another list shows the play button.
        isPlaying = isPlaying && isPlayingThisPlaylist() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's list is
     * shuffled separately only when hasSameTracks reports a difference from the local one. The
     * mode is saved to preferences and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equal = false;
                if (playlist != null) {
                    equal = servicePlaylist.hasSameTracks(playlist);
                }
                if (!equal) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist, the indicator and the saved preference. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton =
                (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorId;
            // SEQUENTIAL shows the inactive colour and SHUFFLE the active colour, keeping the
            // current drawable.
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;

                case SHUFFLE:
                    colorId = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorId;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;

                // ONE_TRACK switches to the single-repeat icon; OFF and ALL_TRACKS use the plain
                // repeat icon.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(primaryColor);
                    colorId = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the current-time view visible; it does nothing until
     * currentTimeView has been looked up.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, then the SAVE action
     * writes it under PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559057.PlaylistManager.action.SAVE",
                null, this, Audio559057_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio559057_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Stores the request code and track index. If storage permission is already granted, the sound
     * is set at once and the pending pair cleared; otherwise a rationale dialog or a direct
     * request follows, and the result arrives in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // Uses the stored pendingRequestCode, so the permission result
                                // still names the chosen sound type.
                                ActivityCompat.requestPermissions(Audio559057.this,
                                        new String[]{permission},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionRationale(requestText,
                        dialogClickListener,
                        cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, then explains that write-settings access is needed. OK opens the system
     * screen for this package, and onActivityResult continues; cancel or dismiss clears the
     * pending pair.
     */
    private void showDialogBindRequest(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;

        String requestText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.lantavel.arianagrande"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionRationale(requestText,
                dialogClickListener,
                cancelListener);
    }

    private void showPermissionRationale(String requestText,
                                         DialogInterface.OnClickListener dialogClickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(requestText)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio for ringtones. The do/while(false) lets each failure break out after its
     * toast; otherwise SetRingtoneService receives the item, folder and type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String soundTypeName = getSoundTypeName(ringtoneType);

            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        do {
            AudioItem trackItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }

            if (trackItem.type.isStream()) {
                String soundTypeName = getSoundTypeName(ringtoneType);

                String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            if (!hasTelephony() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                break;
            }

            Intent intent =
                    new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } while(false);
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing.
     */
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only the three RingtoneManager types used in this class are mapped; any other value throws
     * IllegalArgumentException.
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
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; without a
     * TelephonyManager it assumes telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Before API 23 there is no per-app write-settings permission, so writing is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /*
     * Custom classes.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is on this playlist, so another list's
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist)
                return;

            if ("com.lantavel.arianagrande.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayerState name; valueOf throws on null or an
                // unknown string.
                String playerStateString = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState
                        playerState = AudioService.PlayerState.valueOf(playerStateString);

                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time, shows the play button, and blanks the title
                    // unless it is already the "no track" placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused starts the blinking time display, which the Preparing, Stopped and
                    // Playing states stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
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
                    int position = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the "no track" placeholder. While the service is stopped, any
                // other text is blanked unless the placeholder is already shown.
                String nowPlayingText = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lantavel.arianagrande.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.arianagrande.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist is computed before the playlist is replaced. It is true only
            // when the service exists and either has no playlist or matches the old one.
            if ("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio559057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is reconciled with the service,
                    // redrawn and saved. It is handed to the service only if the service was on
                    // the old list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    // Restarts the pause blink, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlayerState playerState =
                                audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is expanded from its sources.
                expandPlaylist();
            } else if ("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio559057_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Same handling as a load, but without saving, since the expand request
                    // already asked the manager to save; the refresh spinner is then hidden.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus
                            playlistStatus = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error hides the spinner; other error statuses are ignored
                    // here.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
            String action = intent.getAction();

            if ("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lantavel.arianagrande.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache records in line with the files on disk and the player. It runs on a worker
     * thread after the cache service connects and reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (playlist != null && audioCacheService != null) {
                boolean wifiAvailable =
                        CacheSettings.isStorageAvailable();
                boolean networkAvailable =
                        CacheSettings.isDownloadAllowed();

                // With an audio service the loop also updates playback states; without one it only
                // reconciles cached and downloaded records.
                if (audioService != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    // When the service is on another list, an empty item is used, so no track
                    // counts as the current one.
                    AudioItem currentTrack = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String key = track.location;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);

                        if (audioCacheService.hasCacheItem(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            // A cached record whose file is gone or whose storage is unavailable
                            // is unpinned. A DOWNLOADED record is pinned if its file exists, and
                            // otherwise reset to NONE.
                            if (cacheItem.cached) {
                                if (!(wifiAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setItemPinned(key, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                if (wifiAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemPinned(key, true);
                                } else {
                                    audioCacheService.setItemState(key, CacheItem.State.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.State cacheItemStatus = cacheItem.state;
                            // A QUEUED download starts when downloads are allowed. A PLAYING or
                            // STREAMING record that is no longer the track being played becomes
                            // STOPPED.
                            if (networkAvailable && cacheItemStatus == CacheItem.State.QUEUED) {
                                if (track.isDownloadable() && !track.type.isStream()) {
                                    audioCacheService.download(track.location);
                                }
                            } else if ((cacheItemStatus == CacheItem.State.PLAYING
                                    || cacheItemStatus == CacheItem.State.STREAMING)
                                    && (!isPlaying || !isCurrentTrack)) {
                                audioCacheService.setItemState(key, CacheItem.State.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state is left as it is and
                        // not counted as a change.
                        if (isPlaying && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemState(key, CacheItem.State.STREAMING);
                                } else {
                                    audioCacheService.setItemState(key, CacheItem.State.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemState(key, CacheItem.State.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String key = track.location;
                        if (audioCacheService.hasCacheItem(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            // In the no-service branch, a cached record with its file present, or
                            // a record that is neither cached nor DOWNLOADED, is skipped; every
                            // other record is changed and counted.
                            if (cacheItem.cached) {
                                if (wifiAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemPinned(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                if (wifiAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setItemPinned(key, true);
                                } else {
                                    audioCacheService.setItemState(key, CacheItem.State.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onPostExecute(Object updated) {
            Boolean isUpdated = (Boolean)updated;
            // Redraws the rows only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() &&
                    isUpdated) {
                if (recyclerView == null) {
                }
                else {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
