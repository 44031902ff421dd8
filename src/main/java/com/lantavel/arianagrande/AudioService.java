/*
 * Keeps one MediaPlayer at a time and a current Playlist. A play request for another playlist id
 * sends that playlist's load intent and records a pending id and index. The playlist managers then
 * call the static hooks, which post to the main thread and play if the ids match. Each start goes
 * through playCurrent, which releases the old player, picks a source and prepares asynchronously;
 * onPrepared seeks and starts. Per-track positions live in AudioCacheService, bound in onCreate.
 */
package com.lantavel.arianagrande;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: an asset, or a remote file or stream, or the
 * copy of a remote file in the download cache, from where it was left. The
 * screens drive it with PLAY, PAUSE, STOP, PREVIOUS and NEXT intents and through its binder, and
 * follow it through local broadcasts. While a track plays it is in the foreground, with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared counts only Playing and
     * Paused.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.lantavel.arianagrande.audio.action.START";
    public static final String ACTION_PLAY = "com.lantavel.arianagrande.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.lantavel.arianagrande.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.lantavel.arianagrande.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.lantavel.arianagrande.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.lantavel.arianagrande.audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = "com.lantavel.arianagrande.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.lantavel.arianagrande.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lantavel.arianagrande.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.lantavel.arianagrande.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.lantavel.arianagrande.broadcast.ERROR";
    public static final String EXTRA_TRACK_INDEX = "com.lantavel.arianagrande.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.lantavel.arianagrande.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantavel.arianagrande.extra.PLAYLIST_LOAD_INTENT";

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds; used up by that start. */
    public int startPosition;
    /**
     * Each play reads it and resets it to true, so setRestorePosition(false) affects only the next
     * play.
     */
    private boolean restorePosition = true;
    /**
     * Its playerState is kept equal to state by setState, which the list adapter reads.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Null when no load is pending; only a loaded playlist with this id is played.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioCacheService cacheService;
    /**
     * Set in playCurrent and true only when the source is the item's own remote location.
     */
    private boolean streaming;

    /** The download cache: where a downloaded track's copy is, and where each track was left. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // cacheService is null until binding completes; each use checks for null and then goes
            // without restored positions and cached copies.
            cacheService = (AudioCacheService) ((LocalBinder<?>) binder).reference.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; this one must exist before showNotification posts on
        // "audio_player".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if needed; the binding is undone in
        // onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        releasePlayer();
        // Cleared only if it still points here, so a newer instance set in its own onCreate is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent counts as having no action and changes nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // For example, with playlist "A" current, a request for "B" with a load intent loads B
            // first; a request for "A", or one lacking an id or load intent, plays within the
            // current list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is played once its manager has loaded it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending id, so nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The position is saved before stop, because stop releases the player and sets
            // Stopped, after which isPrepared is false.
            savePosition();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next report whether the index moved; when they return false nothing
            // changes.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public static void onPlaylistLoaded(final Playlist loaded) {
        playWhenPending(loaded);
    }

    public static void onPlaylistExpanded(final Playlist expanded) {
        playWhenPending(expanded);
    }

    private static void playWhenPending(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main-looper handler, so the id check and playback run on the main
            // thread, whatever thread the manager calls from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the id first means a second callback for the same list does not
                    // restart playback; other ids are ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A paused track asked for again resumes where it was, and a downloadable track starts where
     * it was left, unless setRestorePosition(false) came first; an index that is not valid means
     * the current track, or the first.
     */
    private void play(int trackIndex) {
        final boolean restore = restorePosition;
        // Reset before the early return, so the flag is used up even when nothing plays.
        restorePosition = true;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // For example, index 7 in a 5-track list with current index 2 plays track 2; with no
            // valid current index it plays track 0.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes without preparing again; the paused player still holds its position.
        if (restore && state == PlayerState.Paused && playlist.isCurrentIndex(trackIndex)) {
            player.start();
            setState(PlayerState.Playing);
            showNotification();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        final AudioItem item = playlist.getItem(trackIndex);
        if (restore && cacheService != null && item.isDownloadable()) {
            // A location with no record takes its position from CacheItem.empty().
            startPosition = cacheService.getCacheItem(item.location).position;
        }
        playCurrent();
    }

    private void playCurrent() {
        final AudioItem item = playlist.getCurrentItem();
        // Released first so only one player exists, even when the new item is null.
        releasePlayer();
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.location;
        // Track and title broadcasts go out before preparing, so screens update even if preparing
        // fails.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra("com.lantavel.arianagrande.extra.NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A downloaded copy is played in place of the remote file.
            final String cachedPath = cacheService != null && item.isDownloadable() && cacheService.isDownloaded(item.location)
                    ? cacheService.getFilePath(item.location) : "";
            // Reset before the source is chosen; only the network branch can set it.
            streaming = false;
            // The file must still exist; a recorded path whose file is gone falls through to the
            // asset or network source.
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                final String folder = playlist.folder;
                // For example, folder "music" and location "a.mp3" open the asset "music/a.mp3";
                // with no folder the location is used alone.
                final String path = folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location;
                // try-with-resources closes the descriptor once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.location);
                streaming = item.isRemote();
            }
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // For example, 90000 seeks 1:30 in; 0 starts at the beginning. It is cleared so the next
        // track does not inherit it.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
        showNotification();
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops at the end. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if (cacheService != null && currentItem.isDownloadable()) {
            // The finished track's saved position goes back to 0, so its next play starts at the
            // beginning.
            cacheService.setPosition(currentItem.location, 0);
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells why: the screen shows the message in place of the Stopped state's blank title. */
    private void fail() {
        // nowPlayingText still holds the failed track's title when the message is built.
        stop();
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText)));
    }

    private void pause() {
        // Does nothing while preparing, paused or stopped.
        if (state == PlayerState.Playing) {
            player.pause();
            savePosition();
            setState(PlayerState.Paused);
            // false keeps the notification showing while the service leaves the foreground.
            stopForeground(false);
        }
    }

    /** Keeps where a downloadable track was left, for its next start. */
    private void savePosition() {
        if (cacheService != null && isPrepared() && currentItem.isDownloadable()) {
            // Only when prepared, since getCurrentPosition needs a prepared player.
            cacheService.setPosition(currentItem.location, player.getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(final int position) {
        // Ignored while preparing or stopped; the broadcast carries the requested position.
        if (isPrepared()) {
            player.seekTo(position);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", position));
        }
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist, so the list highlight follows playback.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra("com.lantavel.arianagrande.extra.STATE", newState.name())
                .putExtra("com.lantavel.arianagrande.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private static Intent broadcast(final String action) {
        // Every broadcast gets the default category, for receivers whose filters name it.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void showNotification() {
        final Intent open = new Intent().putExtra("fromNotification", true);
        // The playlist id is used as the class name of its screen; a null id leaves the intent
        // without a component.
        if (playlist.id != null) {
            open.setClassName(this, playlist.id);
        }
        final Notification notification = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
        // The same id each time, so each call updates the one notification rather than adding
        // another.
        startForeground(R.id.audio_player_notification, notification);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Playing a remote track from the network, not from a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getCurrentPosition() {
        // -1 stands for no prepared player; getDuration does the same.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setRestorePosition(final boolean restorePosition) {
        this.restorePosition = restorePosition;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
