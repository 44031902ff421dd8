/*
 * Shows a playlist of audio tracks as a list with a control bar (play, pause, previous, next, seek
 * bar, shuffle and repeat) and drives a bound playback service from it. onStart binds the playback
 * and cache services and registers local receivers for player state, ringtone results and playlist
 * manager results, and onStop undoes each of these. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by the playlist manager service, which replies by
 * broadcast, after which the activity hands the list to the playback service. Long-pressing a
 * track offers setting it as a system sound behind permission prompts, sharing, download and cache
 * actions, and a track info lookup shown through dialogs 3 and 2. Shuffle and repeat modes persist
 * in shared preferences and override those stored with a playlist.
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

public class Audio559066 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance. isParentReachable returns its answer to whether this activity runs
     * under the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Toolbar background received in onToolbarSwatchReady and painted onto the music controls bar.
     * It stays 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view was not found. It survives
     * rotation under StatusText, and several paths compare it with the no_track string to decide
     * whether the shown title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the LocalBinder in playbackConnection and cleared in onDestroy. It is null before
     * the first connection, so every control path checks it before sending an action to the
     * service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes bindService's return value in onStart, so it is already true while a bind is pending,
     * and is set again on connection. onStop unbinds the cache connection only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started once per cache service connection and cancelled in onStop, so it does not
     * keep running past the unbinding of the services it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is shown.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2 and its scroll offset. They are filled by
     * setShoutcastTrackInfo or by the tag listeners, saved under matching bundle keys and read
     * back in onCreate, so the dialog can be rebuilt with the same content after a configuration
     * change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. Non-null means a lookup is in
     * flight. It is saved as GettingTrackInfo, so onCreate can tell that a lookup was running
     * before the restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Declared volatile, so a read on any thread sees the latest write. It is saved and restored
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager service
     * must expand. In that case the playlist is loaded, expanded and saved through that service,
     * onStop saves it and onRestart reloads it. Otherwise onCreate builds it directly from the
     * arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null when the menu has no refresh action or has not
     * been created yet, and the spinner can only be attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it then. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. The dialog's OK button and its cancel clear it, and it is
     * saved so the dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After a service connection it may be the very object the service
     * holds, so a change made through one then shows in the other.
     */
    private Playlist playlist;
    private AudioCacheLoader cacheLoader;
    /**
     * These views are looked up lazily by their setters and then reused. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so the next lookup finds the current
     * views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.
     */
    int defaultColor = -1;
    /**
     * A set-sound request waiting on a permission. The type is 1 for ringtone, 2 for notification
     * or 3 for alarm, the index is a playlist position, and -1 in both means no request. The type
     * doubles as the storage permission request code, and every path that ends the request resets
     * both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both start as 0xdfffffff, which is white with alpha 0xdf. applyThemeColors replaces them
     * once the toolbar theme or swatch is known. The primary color tints the active controls, and
     * the secondary color tints the shuffle and repeat indicators when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true on connection, while bindingStarted turns true as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice while a
     * bind is pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * All four flags are true here. Each one gates its context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from lookup callbacks run where dialogs and views are handled.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed by
     * whichever of refreshList and onServiceConnected first runs with both a playlist and a
     * service, so it starts playback at most once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Playback service connection. onStart and playTrack bind with it, and onStop unbinds it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // The binder is a LocalBinder and reference.get() may yield null, which each later use checks.
        // Playlist hand-off comes next. If the service holds a non-empty list that isSameAs ours,
        // this activity takes over the service's object. If it holds none or an empty one, it is
        // given ours with auto-play off. If it holds a different list, it is left alone.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio559066.this.audioService = (AudioService) ((LocalBinder) binder).reference.get();
            Audio559066.this.serviceBound = true;
            // The controls are drawn from the state before the playlist hand-off below.
            // updateModeIcons at the end redraws the shuffle and repeat indicators afterwards.
            Audio559066.this.updatePlaybackUi();
            // If our playlist is already in the service and the player is paused, the time label
            // resumes blinking.
            if (Audio559066.this.audioService != null && Audio559066.this.isPlaylistPlaying()
                    && Audio559066.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Audio559066.this.startBlinking();
            }
            if (Audio559066.this.playlist != null && Audio559066.this.audioService != null) {
                Playlist servicePlaylist = Audio559066.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking over the service's object, and rebinding the adapter to it, makes the
                    // list show the track index and player state the service is using.
                    if (Audio559066.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio559066.this.playlist = servicePlaylist;
                        Audio559066.this.audioService.startPosition = 0;
                        Audio559066.this.audioService.setRestorePosition(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio559066.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so ours becomes its playlist without playback
                    // being started here.
                    Audio559066.this.audioService.setPlaylist(Audio559066.this.playlist);
                    Audio559066.this.audioService.startPosition = 0;
                    Audio559066.this.audioService.setRestorePosition(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending. Both are cleared, so
                // the start happens only once.
                if (Audio559066.this.pendingAutoPlayTrack >= 0) {
                    Audio559066.this.playTrack(Audio559066.this.pendingAutoPlayTrack);
                    Audio559066.this.pendingAutoPlayTrack = -1;
                    Audio559066.this.autoPlayPending = false;
                } else if (Audio559066.this.autoPlayPending) {
                    Audio559066.this.playTrack(0);
                    Audio559066.this.autoPlayPending = false;
                }
            }
            Audio559066.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio559066.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio559066.this.cacheService = (AudioCacheService) ((LocalBinder) binder).reference.get();
            Audio559066.this.cacheBound = true;
            // The shared cache file is selected first, then the activity-named file is handed to
            // mergeAndDelete. Only after both steps does CacheSyncTask read the per-item cache
            // state.
            Audio559066.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio559066.this.cacheService.mergeAndDelete("Audio559066_cache.dat");
            // A fresh task is made on each connection, because an AsyncTask runs only once. Its
            // activity field must be set before execute, since doInBackground reads it.
            Audio559066.this.cacheTask = new CacheSyncTask();
            Audio559066.this.cacheTask.activity = Audio559066.this;
            Audio559066.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio559066.this.cacheBound = false;
            Audio559066.this.cacheLoader = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick flips between VISIBLE and INVISIBLE. INVISIBLE keeps the label's
        // space, so the controls row does not shift while blinking. Nothing happens before
        // currentTimeView is looked up.
        @Override
        public final void run() {
            if (Audio559066.this.currentTimeView != null) {
                if (Audio559066.this.blinkVisible) {
                    Audio559066.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio559066.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio559066.this.blinkVisible = !Audio559066.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current time once, then reschedules itself every 1000 ms on
     * the seek bar, but only while the service reports playing. Pausing or stopping ends the
     * chain, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio559066.this.audioService != null) {
                if (Audio559066.this.seekBar != null) {
                    int position = Audio559066.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1) {
                        Audio559066.this.seekBar.setProgress(position);
                        Audio559066.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio559066.this.seekBar.setProgress(position);
                        Audio559066.this.setCurrentTime("0:00");
                    }
                    if (Audio559066.this.audioService.isPlaying()) {
                        Audio559066.this.seekBar.postDelayed(Audio559066.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. It takes the title, then in parentheses the non-empty ones of
     * artist, key and genre joined by commas, then the location for remote items. For title Song,
     * artist A, an empty key and genre G the result is Song (A, G). Without a title the location
     * alone is used, and the text is always wrapped in the listening_to string.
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
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a remote item always gets a space
                // before its location.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.location : title;
            } else {
                String uri = item.location;
                if (uri != null && uri.length() > 0) {
                    text = item.location;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks for external storage write access before setting a sound. With access granted, type 1,
     * 2 or 3 maps to its RingtoneManager type and setAsSound runs at once. Without it, the request
     * is remembered and either a rationale dialog or the system prompt follows, with the type as
     * request code, and onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showMessageDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive OK button and -2 for the negative Cancel
                        // button. Only OK continues to the system prompt, and every other answer
                        // drops the request.
                        switch (which) {
                            case -2:
                                Audio559066.this.pendingRingtoneType = -1;
                                Audio559066.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio559066.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio559066.this.pendingRingtoneType);
                                return;
                            default:
                                Audio559066.this.pendingRingtoneType = -1;
                                Audio559066.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio559066.this.pendingRingtoneType = -1;
                        Audio559066.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt comes directly. The pending values stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so the pending slot is freed.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the max age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559066.PlaylistManager.action.LOAD", null, this,
                Audio559066_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559066_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live stream. When the result is neither null nor
     * LoadResult.empty(), the stream section lists the status (online when status is non-zero),
     * current and unique listeners, peak, max and bitrate, one per line. Artist, album and year
     * are emptied, so onPrepareDialog hides those sections.
     */
    private void setShoutcastTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // The title gets two line separators and the current song title. An empty song title
            // leaves the plain item title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives a stream status result, possibly off the main thread, and posts the work to
     * handler. The runnable clears the task and item first, so a rotation does not restart the
     * lookup. It then replaces progress dialog 3 with dialog 2, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog is used rather than dismiss, so onCreateDialog builds dialog 3
                    // anew the next time it is shown.
                    Audio559066.this.removeDialog(3);
                    Audio559066.this.setShoutcastTrackInfo(item, result);
                    Audio559066.this.trackInfoScrollY = 0;
                    Audio559066.this.showingTrackInfo = true;
                    Audio559066.this.showDialog(2);
                    Audio559066.this.isNewBadHtml(item.location);
                }
            });
        }
    }

    /** The track-info helpers' step before the fields are filled: the loader is done. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The helpers' step before dialog 2 shows: no lookup is left for a rotation to resume. */
    void clearTrackInfoItem() {
        trackInfoItem = null;
    }

    /** The helpers' step once the fields are filled: the info dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary color. SHUFFLE keeps the current drawable
     * and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, redraws
     * the indicator, saves the mode under PLAYLIST_MODE and shows the message if there is one. A
     * service list for which hasSameTracks of ours holds is not shuffled a second time. When ours
     * is null, the service list is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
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
     * Follows the same pattern as setShuffleMode: service first, then the activity's list, the
     * indicator, the REPEAT_MODE preference and the optional toast. The service gets the mode even
     * when our list is not the one it holds.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both buttons and tells them apart by which. The cancel listener covers
     * back or a touch outside, so every way out of the dialog reaches one of them.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * our playlist is the one it holds, so a different list playing in the service still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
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
     * True only with a bound cache service and a non-empty name whose path, as resolved by the
     * service, exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * lastBadHtml holds the last live-stream uri whose status page could not be read. Such a uri
     * is not queried again; it is shown with its title alone instead. A null uri counts as not
     * new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * On Android 6.0 and later, changing a system sound needs the write-settings grant. OK opens
     * the system screen for this package with request code 50. onActivityResult then checks the
     * grant again and resumes with the remembered type and index.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRingtoneType = type;
        this.pendingItemIndex = index;
        showMessageDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio559066.this.pendingRingtoneType = -1;
                        Audio559066.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantavel.arianagrande"));
                        Audio559066.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio559066.this.pendingRingtoneType = -1;
                        Audio559066.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio559066.this.pendingRingtoneType = -1;
                Audio559066.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list matches the activity's playlist, only the player state is
                // carried over. Otherwise the loaded list replaces the service's list only when
                // isSamePlaylist holds. A different list stays untouched, and setPlaylist is
                // skipped.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service list's index is kept when it points at the service's current
                    // item. Otherwise that item is searched in the loaded list by item, then by
                    // location. For example, if the item now sits at position 4 in the loaded
                    // list, index becomes 4. A result of -1 fails isValidIndex and leaves the
                    // loaded list's index as it was.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOf(item.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Carries the service's player state into the loaded list, so the list rows show
                // the right state.
                loaded.playerState = audioService.getPlayerState();
            }
            // This is also reached when the service holds no list at all.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * Colors the controls. A color of -1 means derive it from the toolbar theme's text color.
     * Since -1 is also the int form of opaque white, 0xFFFFFFFF, that exact color takes the theme
     * path too. If the theme attribute resolves to 0, primaryColor keeps its earlier value. The
     * secondary color is the theme's inactive variant of the primary color, or the primary color
     * itself when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeColor(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeRes), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary color. updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color when they are on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid, that the item is not a stream and, for ringtones, that the device has a phone
     * radio. Each failure shows its own long toast. On success, the item, the playlist folder and
     * the type go to SetRingtoneService, which replies by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A device without a phone radio, where hasTelephony is false, cannot take a
                    // ringtone but can still take notification and alarm sounds.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects index in our list. When the adapter has an item there and a service exists, it makes
     * our list the service's list, starts the service with its play action and TRACK_INDEX, and
     * binds if not bound yet. startService keeps the service running beyond the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgetting the title view makes updatePlaybackUi treat the title as unset and take
            // the service's now playing text.
            trackTitleView = null;
            // When not yet bound, the UI update waits for onServiceConnected, which calls
            // updatePlaybackUi.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * statusText is updated even when the view is missing, so the text is kept until a view exists
     * or the state is saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * skeleton playlist with the path, automatic expansion, the current modes and the class name
     * as id goes into the manager's shared slot before the EXPAND intent is sent. The manager is
     * asked to save the result and answers with PLAYLIST_EXPANDED or ERROR, which stop the refresh
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559066.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio559066_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio559066/playlist_6";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio559066_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559066_track_files);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559066_track_titles);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559066_track_descriptions);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559066_track_types);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559066_playlist.json");
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, creating the adapter the first time, then restores
     * the saved scroll position and handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559066));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another playlist. With AutoPlayTrack 3 and a stopped
                // service, track 3 plays. If the service is paused on this same list, nothing
                // plays and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // No auto-play was requested, and autoPlayPending stays as it is.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a file with a fixed name. Scroll position and player state
     * use getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.arianagrande.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. getSavedRepeatMode defaults to OFF when the key is absent, so the
     * playlist and service are only consulted when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, and the
     * same holds for ShuffleMode below.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). It also saves the
     * player state name and current track index when a playlist exists. onPause calls it, and the
     * refresh action calls it before expanding so refreshList returns to the same row.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist is the same playlist as ours, which does not mean audio is
     * playing. Most UI updates, and every action of AudioServiceReceiver, depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED, the read-write state.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a progress action view on the refresh item. When there is no menu yet, the flag makes
     * onCreateOptionsMenu start the spinner later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When our list is in the service, the seek bar is
     * enabled, and if the player is prepared, the max, position, time labels and title come from
     * the service and the progress updater starts while playing. Otherwise every control returns
     * to the no-track state and the list rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when none is shown or it reads no_track, so text
                    // set by a broadcast, such as an error message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaces any earlier listener. Only drags made by the user seek, and only while
                // our list is in the service. The label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio559066.this.audioService != null) {
                            if (Audio559066.this.isPlaylistPlaying()) {
                                Audio559066.this.audioService.seekTo(progress);
                            }
                            Audio559066.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager's shared slot, then asks the manager to write the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.arianagrande.Audio559066.PlaylistManager.action.SAVE", null, this,
                Audio559066_PlaylistManager.class);
        intent.putExtra("com.lantavel.arianagrande.PlaylistManager.extra.FILENAME", "Audio559066_playlist.json");
        Audio559066_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops only once currentTimeView is known. The label is then forced visible, because the
     * blinker may have left it INVISIBLE.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group is the action and the item id is the playlist position; onContextItemSelected
     * decodes both. The groups are 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 14
     * play, 16 pause, 17 stop, 18 reset position, 11 download and play, 12 download, 13 cancel
     * download and 19 delete.
     * Track info needs a non-null item, and ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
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
            if (item != null && item.isDownloadable() && !item.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559066_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings request sent by requestWriteSettingsPermission. A granted
        // setting resumes the remembered request, which may now prompt for storage access. A
        // refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service our list and plays its current index, or 0
     * without a list, while pause and stop forward the service's actions. Prev and next go through
     * the service when our list is in it. Otherwise they move our list's index and redraw the rows
     * without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF. Without a service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * itemId carries the playlist position and groupId the action, as set up in
     * onCreateTrackContextMenu. An id of -1 goes to the base class, and handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // On Android 6.0 and later the write-settings grant comes first. With
                            // it in place, setSoundWithPermission goes on to the storage
                            // permission check.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeTrack(selected);
                                    String text = description.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppInfo.getName(this, defaultColor)) : description;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                                        // Download and play: a PendingIntent that plays this track
                                        // in AudioService is handed to the download as its
                                        // autoplay intent. It carries the playlist id, the manager
                                        // prefix, the title and a second PendingIntent that
                                        // reloads the playlist file. Each PendingIntent gets a
                                        // fresh request code from IdGenerator, because the system
                                        // reuses a PendingIntent whose request code and intent,
                                        // extras aside, match an existing one.
                                        int requestCode = IdGenerator.next();
                                        Playlist current = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.lantavel.arianagrande.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lantavel.arianagrande.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_ID",
                                                    current.id);
                                        }
                                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio559066_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lantavel.arianagrande.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio559066_PlaylistManager.createLoadIntent(this,
                                                "Audio559066_playlist.json");
                                        playIntent.putExtra("com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // A bound cache service gets the call directly.
                                            // Otherwise the same request goes out as a DOWNLOAD
                                            // intent carrying the autoplay extras.
                                            if (cacheService != null) {
                                                cacheService.startDownload(selected.location, false, true, autoplayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI",
                                                        selected.location);
                                                downloadIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY_INTENT",
                                                        autoplayIntent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isStream()) {
                                        // Plain download works as above, but with AUTOPLAY false
                                        // and no autoplay intent.
                                        if (cacheService == null) {
                                            Intent downloadIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI",
                                                    selected.location);
                                            downloadIntent.putExtra("com.lantavel.arianagrande.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                        } else {
                                            cacheService.download(selected.location);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        cacheService.cancelDownload(selected.location);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 16:
                                // The conditions from onCreateTrackContextMenu are checked again,
                                // since the playlist or the service may have changed while the
                                // menu was open.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setRestorePosition(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setRestorePosition(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Reset position: for the current track of our list in the
                                // service, the player seeks to 0 and the cached position is
                                // zeroed. For any other track only the cached position is zeroed,
                                // which needs a bound cache service. Rows are redrawn only when
                                // something changed.
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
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
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (cacheService == null) {
                                            Intent deleteIntent = new Intent("com.lantavel.arianagrande.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI",
                                                    selected.location);
                                            startService(deleteIntent);
                                        } else {
                                            cacheService.deleteCacheItem(selected.location);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, the list and the playlist source. Bundle state restores the track info
     * dialog, the title text and the refresh flags. When the playlist manager is idle, an
     * expandable playlist is loaded from its file, and otherwise one is built directly from the
     * resource arrays. Theme colors are applied last, once the controls are inflated.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559066_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub must be inflated before the buttons below are looked up. A null
        // inflate result hides it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean showingOrLoading;
        if (bundle != null) {
            showingOrLoading = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrLoading;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup in flight also counts, so the playlist load below then passes a max age of
            // 0.
            if (trackInfoItem != null) {
                showingOrLoading = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrLoading = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is still busy loading or expanding, for example when the activity was
        // recreated, no second request is sent.
        if (!Audio559066_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio559066_track_types,
                    R.array.Audio559066_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 86400000 ms is 24 hours. It becomes 0 when dialog 2 was showing or
                // a lookup was in flight before the restart.
                loadPlaylist(!showingTrackInfo && !showingOrLoading ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio559066/playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio559066_track_files,
                        R.array.Audio559066_track_titles,
                        R.array.Audio559066_track_descriptions,
                        R.array.Audio559066_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags. After a restart they come from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio559066_track_types,
                        R.array.Audio559066_track_files);
            }
            if (Audio559066_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress dialog shown while
     * that info is fetched. Both are managed dialogs, and removeDialog is used elsewhere so that
     * onCreateDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio559066.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio559066.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the wait stops the lookup, clears trackInfoItem and removes
                        // dialog 3, so a later rotation does not resume the lookup.
                        if (Audio559066.this.trackInfoTask != null) {
                            Audio559066.this.trackInfoTask.cancel(true);
                            Audio559066.this.trackInfoTask = null;
                            Audio559066.this.trackInfoItem = null;
                            Audio559066.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. When showShareAction is set, share becomes an always-shown toolbar
     * action with its icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // The refresh item exists only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
     * Cancels a running lookup and drops the service reference. The binding itself is released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share: with a prepared service, the text is its now playing text in listening_to,
            // plus the location of a remote item. Otherwise it is describeTrack of our list's
            // current item. With neither, it is listening_to with the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, defaultColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            // Returns false, so the base class also receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the dialog from the trackInfo fields. For dialog 3, starts the lookup
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, with its heading, divider and text, shows only when its field is
                // non-empty. Artist, album, year, shoutcast and description all follow this rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
                            // The saved offset is restored only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio559066.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams query their status page unless this uri equals lastBadHtml. In that
                // case Audio559066ShowInfoTask shows the title alone, without a lookup.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.location)) {
                        this.trackInfoItem = item;
                        // A status page that cannot be read marks this uri, so a later request
                        // shows the title alone without a new lookup.
                        PlaylistLoadListener shoutcastTask = new PlaylistLoadListener(new Audio559066LoadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.location});
                        return;
                    }
                    handler.post(new Audio559066ShowInfoTask(this, item));
                    return;
                }
                this.trackInfoItem = item;
                // The tags listener gets the file's tags on the main thread, or null without any;
                // the title and description always come from the playlist item.
                TrackInfoListener metadataListener = new Audio559066TrackInfoListener(this, item);
                // Assets are opened by path. With folder music and location a.mp3 the path is
                // music/a.mp3, and an empty or null folder leaves a.mp3.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.location;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio559066ErrorToast(this));
                        }
                        return;
                    }
                }
                // Other items are read from their location by StreamMetadataTask.
                StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.location});
                return;
            }
            // With no item to look up, dialog 3 is removed on the next message, after showDialog
            // has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio559066.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types sent by setSoundWithPermission. A grant sets
     * the remembered item. A denial, or an empty result such as when the prompt is interrupted,
     * does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, reloads the list when the activity comes back. A playlist last
     * expanded is expanded again, and a saved one is loaded with a max age of 86400000 ms, that is
     * 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio559066_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way. A later onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including the spelling LastBad7Html. The scroll
     * offset is saved only while dialog 2 is shown; otherwise it is left out, and onCreate reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with the START action unless it is already bound or binding,
     * binds the cache service, and registers the three local receivers. Each step is undone in
     * onStop. The final updatePlaybackUi draws the controls from whatever service reference is
     * held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.lantavel.arianagrande.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent, so repeated starts do not register them twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.arianagrande.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.arianagrande.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. Unbinding also covers a bind that is still pending, and the view caches are
     * cleared so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio559066_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads services that are about to be unbound, so it is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 is ignored. The foreground goes to applyThemeColors, where -1 means
     * derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts of the ringtone service; onStart registers
     * it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lantavel.arianagrande.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before this.playlist is replaced. The service is updated only if it is
                // bound and holds either no list or one for which isSamePlaylist of the old list
                // holds.
                if (Audio559066.this.audioService == null
                        || Audio559066.this.audioService.getPlaylist() != null
                        && !Audio559066.this.audioService.getPlaylist().isSamePlaylist(Audio559066.this.playlist)) {
                    updateService = false;
                }
                // The modes are read before the swap, so the saved preferences override any modes
                // stored in the loaded file.
                Playlist.RepeatMode repeatMode = Audio559066.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio559066.this.getShuffleMode();
                Playlist loadedPlaylist = Audio559066_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio559066.this.playlist = loadedPlaylist;
                    Audio559066.this.playlist.repeatMode = repeatMode;
                    Audio559066.this.playlist.shuffleMode = shuffleMode;
                    Audio559066.this.syncServicePlaylist(Audio559066.this.playlist);
                    Audio559066.this.refreshList();
                    Audio559066.this.updateModeIcons();
                    // The loaded list is written back, so the file stays current with the applied
                    // modes.
                    Audio559066.this.savePlaylist();
                    if (updateService) {
                        Audio559066.this.audioService.setPlaylist(Audio559066.this.playlist);
                        Audio559066.this.audioService.startPosition = 0;
                    }
                    Audio559066.this.updatePlaybackUi();
                    if (Audio559066.this.audioService != null && Audio559066.this.isPlaylistPlaying()
                            && Audio559066.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Audio559066.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio559066.this.expandPlaylist();
                return;
            }
            // Works the same as loading, but without saving, since expandPlaylist already asked
            // the manager to save after expanding. The spinner stops whether or not a list
            // arrived.
            if ("com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio559066.this.audioService == null
                        || Audio559066.this.audioService.getPlaylist() != null
                        && !Audio559066.this.audioService.getPlaylist().isSamePlaylist(Audio559066.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio559066.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio559066.this.getShuffleMode();
                Playlist loadedPlaylist = Audio559066_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio559066.this.playlist = loadedPlaylist;
                    Audio559066.this.playlist.repeatMode = repeatMode;
                    Audio559066.this.playlist.shuffleMode = shuffleMode;
                    Audio559066.this.syncServicePlaylist(Audio559066.this.playlist);
                    Audio559066.this.refreshList();
                    Audio559066.this.updateModeIcons();
                    if (updateService) {
                        Audio559066.this.audioService.setPlaylist(Audio559066.this.playlist);
                        Audio559066.this.audioService.startPosition = 0;
                    }
                }
                Audio559066.this.stopRefreshAnimation();
                return;
            }
            if (!"com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.arianagrande.Audio559066.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lantavel.arianagrande.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio559066.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, and ignores all of them while our playlist is
     * not the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio559066.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.lantavel.arianagrande.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lantavel.arianagrande.extra.STATE");
                intent.getIntExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Audio559066.this.audioService != null) {
                            Audio559066.this.setTrackTitle(Audio559066.this.audioService.getNowPlayingText());
                        }
                        Audio559066.this.updatePlayPauseButtons(true);
                        Audio559066.this.stopBlinking();
                        if (Audio559066.this.seekBar != null) {
                            Audio559066.this.seekBar.setProgress(0);
                        }
                        Audio559066.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio559066.this.resetSeekBar();
                        Audio559066.this.updatePlayPauseButtons(false);
                        Audio559066.this.stopBlinking();
                        if (Audio559066.this.statusText != null
                                && !Audio559066.this.statusText.equals(Audio559066.this.getString(R.string.no_track))) {
                            Audio559066.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the one-second progress updater when the
                        // player is prepared and playing.
                        Audio559066.this.updatePlaybackUi();
                        Audio559066.this.updatePlayPauseButtons(true);
                        Audio559066.this.stopBlinking();
                        break;
                    // Paused brings back the play button and makes the time label blink.
                    case Paused:
                        Audio559066.this.updatePlayPauseButtons(false);
                        Audio559066.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change, so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = Audio559066.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lantavel.arianagrande.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio559066.this.seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0);
                    Audio559066.this.seekBar.setProgress(position);
                    Audio559066.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT");
                // An empty text means no track. A non-empty text that arrives while the player is
                // stopped is blanked if a title other than no_track is shown.
                if (text != null && text.length() != 0) {
                    if (Audio559066.this.audioService != null
                            && Audio559066.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Audio559066.this.statusText != null
                            && !Audio559066.this.statusText.equals(Audio559066.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio559066.this.getString(R.string.no_track);
                }
                Audio559066.this.setTrackTitle(text);
                return;
            }
            // Only ERROR shows its message as the title. TRACK_CHANGED and other actions change
            // nothing.
            if (!"com.lantavel.arianagrande.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.arianagrande.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio559066.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache service's per-item state in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute, and read on the background thread.
         */
        Audio559066 activity;

        /**
         * Runs off the main thread and returns whether any cache state changed. For each item with
         * a cache entry, a cached item is unpinned unless wifiOnly holds and its file exists,
         * while a downloaded but uncached item is pinned in that case and otherwise reset to NONE.
         * With a service, queued items are downloaded when allowed, PLAYING or STREAMING entries
         * other than the current item become STOPPED, and the current item takes STREAMING,
         * PLAYING or PAUSED from the service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean wifiOnly = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When a different list is in the service, no item is current, and
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = cacheItem.state;
                                // For example, a QUEUED item, with downloads allowed, starts
                                // downloading if it is downloadable and not a stream. An entry
                                // left PLAYING for a track the service no longer plays becomes
                                // STOPPED, and changed turns true.
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.download(item.location);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.State newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.State.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's state as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.State.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the pin and download-state checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.location;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the task finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
