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

public class Audio559062 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Assigned in audioServiceConnection once the bind completes and cleared in onDestroy; uses
     * check for null, because clicks, menus and broadcasts can arrive before the connection.
     * Unbinding in onStop does not null it; only onDestroy does.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, the download, download-and-play
     * and delete menu actions fall back to starting AudioCacheService with an intent, whereas
     * cancel-download and the cache position reset are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 until onCreate picks the theme's default colour.
     */
    int themeColor = -1;
    /**
     * permissionRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm, matching
     * the context menu groups and the permission request codes) and pendingItemIndex the playlist
     * position while the write-settings screen or the storage permission dialog is open. -1 in
     * either means nothing is pending; both go back to -1 once the request is granted, refused or
     * cancelled.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next refreshList or service connection plays track 0, unless autoPlayIndex
     * names a track; onCreate starts it false.
     */
    private boolean pendingFirstTrack;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether service text may
     * replace the title.
     */
    private String statusText;
    /**
     * Both start as a mostly opaque white (alpha 0xdf) until applyThemeColors replaces them:
     * primaryColor tints the transport buttons and the texts and marks an active shuffle or repeat
     * mode, accentColor tints those two indicators when inactive.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * audioServiceBound turns true only in onServiceConnected, while bindRequested turns true as
     * soon as bindService is called, so onStart does not bind a second time before the first
     * connection arrives; onStop unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share entries; all stay true here, and
     * both onCreateTrackContextMenu and onContextItemSelected test them. showShareAsAction decides
     * in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAsAction = true;
    /**
     * Flipped by each timeBlinker run so the current time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and
     * onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    /**
     * Null until built in onCreate or taken from a PlaylistManagerReceiver broadcast;
     * onServiceConnected may replace it with the service's Playlist object when both are the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Started in cacheServiceConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Kept only while needsRefresh is set; while it is null, startRefreshSpinner only records
     * progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * playlistExpandable marks a playlist that is loaded or expanded through the playlist manager,
     * progressWhenReady a spinner start waiting for the refresh item, and needsRefresh keeps the
     * refresh item in the menu. All three are saved in instance state.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needsRefresh;
    /**
     * Reused by showToast so a quick second toggle replaces the showing text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track from the AutoPlayTrack intent extra; played and reset to -1 by refreshList or
     * onServiceConnected, whichever finds both a playlist and a service first.
     */
    private int autoPlayIndex = -1;
    private int toolbarColor;
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * State of the track info dialog (id 2): showingTrackInfo is true from showTrackInfo until the
     * dialog is closed, the strings fill its rows, a null or empty string hides its row, and
     * trackInfoScrollY is restored after recreation. All are saved in instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog (id 3) is loading; saved as a parcelable, restored in
     * onCreate, where it forces a zero max age for the playlist load, and cleared by
     * endTrackInfoLoad or a cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * URL read by isNewUrl: a stream whose URL equals it skips the status lookup and shows its
     * info directly. Saved under the LastBad7Html key; volatile so a write from another thread is
     * seen here.
     */
    volatile String lastBadUrl;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the material
     * theme is active.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559062_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithStoragePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // The play intent carries the current playlist index, or 0 without a playlist,
                    // and player type 0.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When the service does not hold this playlist, previous only moves this list's
                // cursor and redraws the rows, so the highlighted track changes without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances only when it holds this list;
                // otherwise the cursor moves with AdvanceReason.MANUAL and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any current mode other than SEQUENTIAL
                // turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id, as added in onCreateTrackContextMenu.
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track position and is passed to the superclass.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Groups 1 to 3 set the track as a sound; when the app may not yet write system settings,
        // the request is parked and the user is sent through requestWriteSettingsPermission first,
        // and onActivityResult resumes it.
        switch (group) {
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the track's formatNowPlaying text as plain text; a missing playlist or item
            // shows an error toast instead.
            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String data = formatNowPlaying(audioItem);
                            if (data.length() == 0) {
                                data = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only opens the progress dialog; its onPrepareDialog reads pendingTrackInfoItem and
            // starts the loader that suits the item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play, offered only for remote tracks that are not streams. A PLAY
            // intent for AudioService is wrapped in a PendingIntent and handed to the cache
            // service with the download, together with the playlist id, the manager's action
            // prefix, the title if any, and a second PendingIntent that loads the saved playlist
            // file.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // the system treats PendingIntents with the same request code and a
                        // filter-equal intent as one, and with flags 0 it returns the existing one
                        // with its old extras.
                        int id = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lantavel.arianagrande.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX", Audio559062_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio559062_PlaylistManager.createLoadIntent(this, "Audio559062_playlist.json");
                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download starts by a direct call;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.location, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                                serviceIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without autoplay, under the same remote non-stream guard.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.location);
                        } else {
                            Intent serviceIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                            serviceIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                break;
            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; startPosition and position restore are cleared first.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Reset position: the current track of this playlist is also seeked to 0 in the
            // service, while any track has its stored cache position set to 0 when the cache
            // service is bound. Rows are redrawn only if something changed; without a service
            // nothing happens, even with the cache bound.
            case 18: {
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getLocation(itemIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getLocation(itemIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy of the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheItem(audioItem.location);
                        } else {
                            Intent serviceIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", audioItem.location);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86400000), the max age passed to
        // loadPlaylist.
        long cacheTimeout = 86400000L;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559062_activity_title);

        // The music controls are inflated from a stub; with an inflated id of View.NO_ID the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set the click listeners for our playback controls
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility on every state change; the other buttons only need their listener.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultColor(this);
        }

        // True when a track info load was in progress at save time; together with showingTrackInfo
        // it makes the playlist load below use a max age of 0 instead of 24 hours.
        boolean firstRestore = false;
        boolean savedInstanceStateActive = (savedInstanceState != null);
        if (savedInstanceStateActive) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                firstRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before any service is bound; updatePlaybackUi in onStart
            // then replaces it with the no_track text while no service is known, if the seek bar
            // exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Check for auto-play track from notification
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // When the manager is already loading or expanding, no new request is sent and the result
        // comes back through PlaylistManagerReceiver. Only a fresh start recomputes
        // playlistExpandable and needsRefresh, since a restored state already holds them, and the
        // spinner is shown only for an expansion.
        if (Audio559062_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is currently loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio559062_track_types, R.array.Audio559062_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio559062_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // An expandable playlist is requested from the manager. Max age example: a fresh
            // launch with no info dialog passes 86400000; a recreation while the info dialog was
            // open or loading passes 0.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559062_track_types, R.array.Audio559062_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !firstRestore ? cacheTimeout : 0L);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, under the same path and id that expandPlaylist uses, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio559062/playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio559062_track_files,
                        R.array.Audio559062_track_titles,
                        R.array.Audio559062_track_descriptions,
                        R.array.Audio559062_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded here; -1 stays when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar content colour yet, so applyThemeColors resolves one from the
        // toolbar theme; onToolbarSwatchReady repeats this with a supplied colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, the flag onSaveInstanceState
                        // records and onPrepareDialog checks before filling the rows.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running loader and drops the
                        // pending item; removeDialog discards the managed instance so the next
                        // showDialog(3) builds a new one. With no loader running, nothing is
                        // cleared.
                        if (trackInfoTask != null) {
                            // Stop the track info task
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh action so we can show and hide the
        // ActionBar spinner
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed, recorded in progressWhenReady, starts
            // now that the refresh item is known.
            if (progressWhenReady) {
                startRefreshSpinner();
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String data;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position first, then rebuilds the playlist through the
            // manager's expansion.
            case R.id.refresh:
                // Fully expand the track list
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                // Share text: the service's now-playing text when a track is prepared and the text
                // is not no_track, plus the location of a remote track; otherwise the list's
                // current item through formatNowPlaying when there is a current index; otherwise
                // the app name.
                data = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (data.length() > 0) {
                            data += " ";
                        }
                        data += audioItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    data = formatNowPlaying(playlist.getCurrentItem());
                }
                if (data.length() == 0) {
                    data = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, data);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View horizLine;
                View header = trackInfoView.findViewById(R.id.artist_heading);
                horizLine = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, shoutcast and description rows is a heading, a
                // divider and a value; all three are shown when the value is non-empty and all
                // three hidden otherwise, so missing fields leave no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                horizLine = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                horizLine = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                horizLine = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizLine != null) horizLine.setVisibility(View.VISIBLE);
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a runnable posted to the scroll
                        // view, after the dialog's current layout work, rather than at once.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizLine != null) horizLine.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 with a pending item: streams are looked up by URL, assets are read through
            // a file descriptor, and other tracks are read from their location.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // A stream URL equal to lastBadUrl skips the PlaylistLoadListener run and the
                    // info is shown straight away through the handler; otherwise the listener runs
                    // with the URL and reports to Audio559062LoadListener.
                    if (isNewUrl(audioItem.location)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoLoader.LoadListener itemListener = new Audio559062LoadListener(this, audioItem);
                        PlaylistLoadListener shoutcastTask = new PlaylistLoadListener(itemListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.location});
                    } else {
                        handler.post(new Audio559062ShowInfoTask(this, audioItem));
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Start the metadata task
                    TrackInfoListener trackInfoListener = new Audio559062TrackInfoListener(this, audioItem);
                    // Assets are opened with AssetManager.openFd, which fails for a compressed
                    // asset; an IOException clears the load state and posts an error toast.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.location;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder songs and location a.mp3 open songs/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio559062ErrorToast(this));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.location});
                    }
                }
            } else {
                // Without a pending item there is nothing to load, so the dialog is removed in a
                // posted runnable, after showDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // Refresh playlist tracks if necessary
            PlaylistStatus status = Audio559062_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running. The connection arrives later, so bindRequested, not
        // audioServiceBound, guards against a second bind.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lantavel.arianagrande.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's return value, so a failed bind is tried again on
        // the next start.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts

        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so these receivers see only broadcasts sent
            // through it inside this process.
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.arianagrande.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio559062_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not call onServiceDisconnected, so audioService keeps its reference here;
        // only the flags are reset.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Stop listening for broadcasts

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // updatePlaybackUi replace the title with the service's text.
        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int contentColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    /**
     * Ends the load and, on the main thread, swaps the progress dialog for dialog 2 filled with
     * the item's title and description and, when a result is present, the song title and server
     * status lines. Artist, album and year are emptied so their rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        endTrackInfoLoad();
        if (handler != null) {
            handler.post(new Runnable() {   // Hide progress indicator and show track info dialog
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A null result or the LoadResult.empty() instance, compared by reference,
                    // gives the plain item title and an empty shoutcast row.
                    if (result == null || result == LoadResult.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song: Radio One, a blank line, Song A.
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // One line each for status (online when status is non-zero), current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol + getString(R.string.metadata_max_listeners, result.maxListeners) + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.location);
                }
            });
        }
    }

    /**
     * Called once a load ends; clearing pendingTrackInfoItem keeps onSaveInstanceState from saving
     * a finished load as in progress.
     */
    void endTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Dialog 2 opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone) {
                if (hasPhoneCapability()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback and the download cache, under the guards that onContextItemSelected checks.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (audioItem != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public void onTrackClicked(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns audio_event: Audio lowercased plus the _event suffix.
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder("Audio");
        return sb.toString().toLowerCase() + "_event";
    }

    /**
     * Resolves primaryColor from contentColor or, when it is -1, from the toolbar theme, then
     * derives accentColor as the theme's inactive shade of it, and tints the bar: primary for
     * buttons and texts, accent for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int contentColor) {
        if (contentColor == -1) {
            // No content color was supplied, so resolve it from the toolbar theme
            int tbStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute (id 0) primaryColor keeps its previous value, and
            // accentColor below becomes equal to it.
            if (tbStyle != 0) {
                contentColor = ThemeUtils.getThemeColor(this, tbStyle);
                primaryColor = contentColor;
            }
        } else {
            primaryColor = contentColor;
        }
        accentColor = primaryColor;
        int tbStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbStyle != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, tbStyle), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colour with the filter
            // colour.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; before that no check is made and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Decides whether the ringtone entry is offered and whether setItemAsSound accepts a ringtone:
     * only a device reporting PHONE_TYPE_NONE fails.
     */
    private boolean hasPhoneCapability() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a telephony manager the device is assumed to have a phone
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Parks the request and asks the user to confirm; OK opens the system write-settings page for
     * this package with request code 50, whose result arrives in onActivityResult. Cancel, the
     * negative button or back clears the parked request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.arianagrande"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), positiveButtonListener, onCancelListener);
    }

    /**
     * Sets the sound at once when storage writing is granted. Otherwise it asks for the storage
     * permission, first explaining why when the system says a rationale is due, using the sound
     * kind as request code so onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundWithStoragePermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code
        // sets nothing. The parked request is cleared in every case of this branch.
        if (granted) {
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            String[] permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission again
                                String[] permissionArray = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // permissionRequestCode still holds the sound kind at this point
                                // and serves as the request code.
                                ActivityCompat.requestPermissions(Audio559062.this, permissionArray, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), positiveButtonListener, onCancelListener);
            } else {
                // Request permission
                ActivityCompat.requestPermissions(this, permissionArray, requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons; it tells them apart through the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onPositiveListener).setNegativeButton(android.R.string.cancel, onPositiveListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-stream track,
     * and phone capability for a ringtone. The first failure shows its toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        // Cannot set live stream as ringtone or notification sound etc.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneCapability() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Cannot set ringtone on device without phone capability
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start service to set ringtone or notification
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored; one Toast instance is reused and only its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows exactly one of play and pause. A playing state only counts when the service holds this
     * playlist, so another playlist's playback leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * statusText is updated even when the view cannot be found, so the text still reaches instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * False for a null URL; with lastBadUrl null, any non-null URL is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * True only with the cache service bound and a non-empty name whose cached file path exists on
     * disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * SEQUENTIAL resets the icon and tints it with the inactive accent colour; SHUFFLE keeps the
     * icon and uses primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the listening_to text. A track without title uses its location alone; otherwise the
     * title is followed by the non-empty values of item.key, item.artist and item.genre in
     * brackets, then the location for remote tracks. Example: title Song, key Live, empty artist,
     * genre Pop, remote: Song (Live, Pop) followed by a space and the location.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            trackInfo = item.title;
            // A null item, or a track with neither title nor location, leaves the text inside
            // listening_to empty.
            if (trackInfo == null || trackInfo.length() <= 0) {
                trackInfo = "";
                String data = item.location;
                if (data != null && data.length() > 0) {
                    trackInfo = item.location;
                }
            } else {
                String shAlbum = item.key;
                String shArtist = item.artist;
                String shYear = item.genre;

                boolean albumIsSet = (shAlbum != null && shAlbum.length() > 0);
                boolean artistIsSet = (shArtist != null && shArtist.length() > 0);
                boolean yearIsSet = (shYear != null && shYear.length() > 0);

                // Commas go only between present values: key and genre without artist give (key,
                // genre), genre alone gives (genre).
                if (albumIsSet || artistIsSet || yearIsSet) {
                    trackInfo += " (";
                    if (albumIsSet) {
                        trackInfo += shAlbum;
                        if (artistIsSet) trackInfo += ", " + shArtist;
                        if (yearIsSet) trackInfo += ", " + shYear;
                    } else {
                        if (artistIsSet) {
                            trackInfo += shArtist;
                            if (yearIsSet) trackInfo += ", " + shYear;
                        } else {
                            if (yearIsSet) trackInfo += shYear;
                        }
                    }
                    trackInfo += ")";
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.location;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Applies the mode to this list and to the service's playlist, persists it under PLAYLIST_MODE
     * and toasts when a message is given. Turning shuffle on reshuffles this list, and the
     * service's list too unless it has the same tracks as this one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null && p.hasSameTracks(playlist)) {
                    shuffle = false;
                }
                if (shuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the mode is stored before the method returns.
        SharedPreferences prefs = getPlayerPreferences();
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
     * OFF shows the plain icon in the accent colour; ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to this list, then updates the indicator and
     * persists it under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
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
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Moves this list's cursor, then plays only if the adapter returns an item for that index and
     * the service is known. The service gets this playlist and a PLAY intent for the index; if it
     * is not bound it is bound with that intent, otherwise the bar is redrawn.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((AudioListAdapter) adapter).getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", index);
            startService(i);
            // Nulling the title view lets updatePlaybackUi replace the title with the new track's
            // text.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles the service with a playlist the manager just produced. If the service's playlist
     * differs from this list and is also not the same playlist as the new one, the service is left
     * alone. Otherwise the service's current track is carried into the new list, its player state
     * copied, and the new list handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.matches(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve playlist index if possible
                    int index = p.getCurrentIndex();
                    // The service playlist's own index is trusted only if it still points at the
                    // item the service is playing. Otherwise that item is searched in the new
                    // list, first as an item, then by location: found at 5 makes 5 current, not
                    // found gives -1 and the cursor is left as it is.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        // Current index is not valid
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copy the player state over in case it has changed
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service holds no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect: take the service instance, redraw the bar, restart the blinker if paused, attach
     * a playlist, play any pending track, then refresh the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes through the LocalBinder's reference; the null checks that
            // follow cover a get() that returns null.
            audioService = (AudioService) ((LocalBinder) binder).reference.get();
            audioServiceBound = true;
            updatePlaybackUi();  // Updates button display, track title, things that might have changed while not bound
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Associate playlist with the audio service
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty or missing service playlist receives this list. If the service already
                // holds the same playlist, its Playlist object replaces this activity's and the
                // adapter is pointed at it; a different non-empty playlist stays in the service
                // untouched.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                } else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);
                        // Force adapter to use playlist found in AudioService
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter) adapter).setPlaylist(p);
                        }
                    }
                }
                // A track from the launch intent wins over pendingFirstTrack; both are consumed
                // here.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingFirstTrack = false;
                } else if (pendingFirstTrack) {
                    playTrackAt(0);
                    pendingFirstTrack = false;
                }
            }
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect the cache service gets audio_cache.dat through setCurrentFile and this activity's
     * Audio559062_cache.dat through mergeAndDelete, then a CacheSyncTask reconciles item states
     * with the playlist and the player.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio559062_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio559062.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;

    /**
     * Each run flips the current time's visibility, making the time blink while playback is
     * paused; stopBlinking stops it and leaves the time visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Does nothing until the current time view has been looked up.
     */
    private void stopBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service, this list and the service's playlist exist and are the same
     * playlist. AudioServiceReceiver drops every broadcast while it is false, and the bar and
     * buttons show the idle state.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isCurrent;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isCurrent = true;
        } else {
            isCurrent = false;
        }
        return isCurrent;
    }

    /**
     * Moves the seek bar to the service position and reposts itself after 1000 ms only while the
     * service is playing, so it stops on pause or stop; onStop nulls seekBar, which also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is unknown: the bar goes to the start and the time reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the bar from the service. Without a service, or with the service holding another
     * playlist, it shows the idle state: disabled bar, play button, 0:00 times, the no_track title
     * and a redrawn list.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when the view was dropped or the
                    // no_track text is showing, so a status or error message set by a broadcast
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    String time = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(time);
                    // Progress polling starts only while playing; a prepared but paused track just
                    // shows its position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every redraw. A user drag seeks the
                // service only while it holds this list, but the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Attaches the adapter on the first call, with this activity as click and context menu
     * listener, or gives the existing adapter the current playlist; restores the scroll position;
     * then handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio559062));
        } else {
            // Make sure adapter is up to date in any case
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean matched = playlist.isSamePlaylist(p);
                // Auto-play starts only when the service is stopped, or paused while holding
                // another playlist, so a paused session of this list is not restarted. The index
                // is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending first track there is nothing left to do; pendingFirstTrack is
                // cleared only when both service and playlist are present.
                if (!pendingFirstTrack) {
                    return;
                }
                Playlist p = audioService.getPlaylist();
                boolean matched = playlist.isSamePlaylist(p);
                if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
                    playTrackAt(0);
                }
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAge as the max-age extra;
     * callers here pass 24 hours or 0. PlaylistManagerReceiver listens for the LOADED and
     * NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.LOAD", null, this, Audio559062_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559062_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.SAVE", null, this, Audio559062_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559062_playlist.json");
        Audio559062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager: a base playlist with the
     * same path, id and modes as the fixed one in onCreate, but without tracks, is published, and
     * the array ids travel in the intent with SAVE_AFTER_EXPANDING set. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio559062_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio559062/playlist_5";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio559062_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID", R.array.Audio559062_track_files);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio559062_track_titles);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio559062_track_descriptions);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio559062_track_types);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559062_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady stays true so onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshSpinner() {
        // Start the refresh spinner, or defer it until the menu item exists
        boolean deferred = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        }
        progressWhenReady = deferred;
    }

    /**
     * Clearing progressWhenReady also cancels a deferred start, so a later onCreateOptionsMenu
     * shows no spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Only MEDIA_MOUNTED passes; storage mounted read-only counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Saves into this activity's own preferences file; the player state and current track are
     * stored only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Get the position of the first item (header or track) that is completely visible
            int firstVisidx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), as with an empty list or no fully visible row, is stored as 0.
            if (firstVisidx == RecyclerView.NO_POSITION) {
                firstVisidx = 0;
            }

            // Save the index
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisidx);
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
     * Scrolls to the saved first row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        // Get saved index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstListIdx = prefs.getInt("listIndex", 0);
            // Scroll to the saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstListIdx);
            }
        }
    }

    /**
     * The saved preference wins. readSavedShuffleMode returns SEQUENTIAL when nothing is saved, so
     * the playlist, service and SEQUENTIAL fallbacks are reached only if getPlayerPreferences
     * yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException for a stored string that names no RepeatMode
     * constant; the writer here, setRepeatMode, stores name() values.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * One private file with a fixed name holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Updates the playback bar from the service's broadcasts, but only while the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.lantavel.arianagrande.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlayerState constant, or valueOf throws.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Playing redraws the whole bar, which also starts progress polling; Preparing
                    // shows the pause button and zeroes the bar; Stopped zeroes it, shows play and
                    // blanks any title other than no_track; Paused starts the time blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows so their indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.arianagrande.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Keep a status message shown while the service is stopped
                    if (audioService != null) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.lantavel.arianagrande.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.arianagrande.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED passes none of the tests and is ignored; ERROR shows its message
                // as the title when one is given.
                String errorMessage = intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes over playlists the manager publishes after a load or an expansion, and asks for an
     * expansion when nothing could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this list is replaced: true when the service is known and holds
                // no playlist or the same playlist as the old list. With the service on another
                // playlist it stays false and the service keeps that playlist.
                boolean forceAudioServiceSetPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    forceAudioServiceSetPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist replaces this list and gets the stored modes; a
                // null result leaves everything unchanged.
                Playlist basePlaylist = Audio559062_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    // Take over the playlist from PlaylistManager and set repeat/shuffle modes
                    playlist = basePlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile with the playlist already in the audio service
                    syncServicePlaylist(playlist);

                    // Show the tracks
                    refreshList();

                    // Set the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // A true flag implies audioService is not null, so this call never sees a null
                    // service.
                    if (forceAudioServiceSetPlaylist) {
                        // Inform service of changes
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();  // Make sure play/pause status displays correctly

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist is not loaded, expand it and save
                expandPlaylist();
            } else if ("com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that no save is sent here, since expandPlaylist already
                // set SAVE_AFTER_EXPANDING, and the spinner is stopped even when no playlist was
                // published.
                boolean forceAudioServiceSetPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    forceAudioServiceSetPlaylist = false;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist basePlaylist = Audio559062_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    // Take over the playlist from PlaylistManager and set repeat/shuffle modes
                    playlist = basePlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconcile with the playlist already in the audio service
                    syncServicePlaylist(playlist);

                    // Show the tracks
                    refreshList();

                    // Set the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forceAudioServiceSetPlaylist) {
                        // Inform service of changes
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Finally, stop the ActionBar spinner
                stopRefreshSpinner();
            } else if (!"com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.arianagrande.Audio559062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the spinner; PLAYLIST_SAVED is
                // ignored. The STATUS extra must name a PlaylistStatus constant.
                PlaylistStatus status;
                String reason = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (reason != null) {
                    status = PlaylistStatus.valueOf(reason);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
                // do nothing
            } else if ("com.lantavel.arianagrande.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // do nothing
        }
    }

    /**
     * Runs on a background thread and reads the owner's playlist and services directly, so owner
     * must be set before execute. The result is true when any cache item changed, which makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Audio559062 owner;

        // Reconciles the cache item states with the playlist and the player
        @Override
        protected final Boolean doInBackground(Object... params) {
            Boolean result = false;
            Playlist playlist = owner.playlist;

            if (playlist != null && owner.audioCacheService != null) {
                // allowKeep says whether cached files may be kept, allowQueue whether queued
                // downloads may start.
                boolean allowKeep = CacheSettings.isStorageAvailable();
                boolean allowQueue = CacheSettings.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, playlistIsPlaying is false and each
                    // test below combines it with itemIsCurrent, so the item compared against does
                    // not change the outcome.
                    AudioItem currentItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int len = owner.playlist.size();
                    // The loop checks isCancelled on each item, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            boolean itemIsCurrent = (item.isSameAs(currentItem));
                            if (owner.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A cached item loses its pin when storage is unavailable or its
                                // file is gone. A DOWNLOADED item is pinned if its file is still
                                // there and storage allowed, otherwise reset to NONE; either way
                                // the list needs a redraw.
                                if (cacheItem.cached) {
                                    if (!allowKeep || !owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (allowKeep && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // Queued items start downloading when allowQueue is set, for
                                // remote non-stream tracks only. PLAYING or STREAMING items other
                                // than the current track of this playing list become STOPPED.
                                if (allowQueue && state == CacheItem.State.QUEUED) {
                                    // Download queued items
                                    if (item.isRemote() && !item.type.isStream()) {
                                        owner.audioCacheService.download(item.location);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    if (!playlistIsPlaying || !itemIsCurrent) {
                                        owner.audioCacheService.setItemState(url, CacheItem.State.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's cache state then mirrors the player: STREAMING
                            // or PLAYING while playing, PAUSED when paused, unchanged otherwise.
                            if (playlistIsPlaying && itemIsCurrent) {
                                // Reflect the current player state in the cache item
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(url, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.State.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(url, CacheItem.State.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin and DOWNLOADED checks run; queued
                    // downloads and play states are left alone.
                    int len = owner.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            if (owner.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!allowKeep || !owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (allowKeep && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.State.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!isCancelled() && result) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
