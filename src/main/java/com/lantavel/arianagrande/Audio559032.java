package com.lantavel.arianagrande;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The playlist screen that Audio559032_PlaylistManager and the four track-info helpers
 * (Audio559032LoadListener, Audio559032TrackInfoListener, Audio559032ShowInfoTask,
 * Audio559032ErrorToast) serve: its playlist comes through its manager, a row tap plays the track
 * through AudioService, and the row menu shows the track's info.
 */
public class Audio559032 extends AndromoActivity implements AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * Receiver for broadcasts sent by Audio559032_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * A saved playlist that could not be loaded is rebuilt from the track arrays; the manager
         * saves it once expanded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)
                    || (Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist pl = Audio559032_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    refreshPlaylistAdapter();
                }
            } else if ((Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                startPlaylistExpand();
            }
        }
    }

    TrackInfoLoader pendingTask;
    AudioItem pendingItem;
    /** The location of a live stream whose status could not be read; it is not asked for again. */
    volatile String errorMessage;
    boolean infoLoaded;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    private View infoView;

    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).reference.get();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * Group 6, track info, is the row menu's one entry; the item id carries the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The current index is set on our playlist, which the service then plays. Nothing plays while
     * the service is not bound.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex) || audioService == null) {
            return;
        }

        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setRestorePosition(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        startService(intent);
    }

    /**
     * Called back by the live stream's status load. An empty result, as after a status page that
     * could not be read, shows the title alone; otherwise the song title follows the item's title
     * and the stream's status is the comment.
     */
    void handleLoadResult(AudioItem item, LoadResult result) {
        if (result == LoadResult.empty()) {
            handler.post(new Audio559032ShowInfoTask(this, item));
            return;
        }

        removeDialog(3);
        updateImage();
        stopProgressTimer();

        String lineSep = System.getProperty("line.separator");
        infoTitle = item.title;
        if (result.getSongTitle().length() > 0) {
            infoTitle += lineSep + lineSep + result.getSongTitle();
        }
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSep
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + lineSep
                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + lineSep
                + getString(R.string.metadata_max_listeners, result.maxListeners)
                + lineSep
                + getString(R.string.metadata_bitrate, result.bitrate);
        infoDescription = item.description;

        setInfoViews();
        infoLoaded = true;
        showDialog(2);
    }

    /**
     * Fills dialog 2's views from the info fields, once the dialog has been built. A section's
     * heading and text show only when its text is not empty.
     */
    void setInfoViews() {
        if (infoView == null) {
            return;
        }

        TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        setInfoSection(R.id.artist_heading, R.id.artist_text, infoArtist);
        setInfoSection(R.id.album_heading, R.id.album_text, infoAlbum);
        setInfoSection(R.id.genre_heading, R.id.genre_text, infoGenre);
        setInfoSection(R.id.shoutcast_heading, R.id.shoutcast_text, infoComment);
        setInfoSection(R.id.description_heading, R.id.description_text, infoDescription);
    }

    private void setInfoSection(int headingId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Puts dialog 2 back at its top, so a track's info does not open where the last one was
     * scrolled to.
     */
    void updateImage() {
        if (infoView != null) {
            infoView.scrollTo(0, 0);
        }
    }

    /**
     * Ends the track-info load that dialog 3 stood for, so nothing is left to cancel.
     */
    void stopProgressTimer() {
        pendingTask = null;
        pendingItem = null;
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
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                pendingItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio559032_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // While the manager is loading or expanding, no new request is sent; the result arrives
        // through PlaylistManagerReceiver.
        if (!Audio559032_PlaylistManager.isLoading(this)) {
            startService(Audio559032_PlaylistManager.createLoadIntent(this, "Audio559032_playlist.json"));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 3 is the progress shown while track info loads.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;

            case 2:
                // Kept in infoView for setInfoViews.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio559032, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info);
                builder.setView(infoView);
                builder.setPositiveButton(android.R.string.ok, null);
                return builder.create();

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy() {
        // A running track-info load is cancelled, so it does not show its dialog on a closed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
        stopProgressTimer();

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2 && infoLoaded) {
            setInfoViews();
        } else if (id == 3) {
            // Dialog 3 starts a load for pendingItem each time it is shown; each result reaches
            // dialog 2 through one of the four helpers.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no pending item, the progress dialog is removed on a later handler turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            } else if (item.type.isStream()) {
                // A stream whose status could not be read before shows its title alone.
                if (item.location.equals(errorMessage)) {
                    handler.post(new Audio559032ShowInfoTask(this, item));
                } else {
                    PlaylistLoadListener task = new PlaylistLoadListener(new Audio559032LoadListener(this, item));
                    pendingTask = task;
                    task.execute(new String[]{item.location});
                }
            } else if (item.isAsset()) {
                // Asset tracks are opened through the asset manager, with the playlist folder as
                // a prefix. An asset that cannot be opened gets the error toast.
                try {
                    String path = item.location;
                    String folder = playlist.folder;
                    if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(path);
                    AssetMetadataTask task = new AssetMetadataTask(new Audio559032TrackInfoListener(this, item));
                    pendingTask = task;
                    task.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    stopProgressTimer();
                    handler.post(new Audio559032ErrorToast(this));
                }
            } else {
                StreamMetadataTask task = new StreamMetadataTask(new Audio559032TrackInfoListener(this, item));
                pendingTask = task;
                task.execute(new String[]{item.location});
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed; the binding is released in onStop.
        if (!serviceBound) {
            Intent intent = new Intent(AudioService.ACTION_START, null, this, AudioService.class);
            serviceBound = bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
            filter.addAction(Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            filter.addAction(Audio559032_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved here unless the manager is already saving or expanding.
        if (playlist != null && !Audio559032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioService = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The manager's current playlist is set to an empty one with this screen's id before the
     * EXPAND request is sent; the manager adds the tracks of the arrays and saves the result.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(Audio559032_PlaylistManager.ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Audio559032_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio559032.this);
        playlistExpander.id = Audio559032.this.getClass().getName();
        Audio559032_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio559032_track_files);
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio559032_track_titles);
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio559032_track_descriptions);
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio559032_track_types);
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_FILENAME, "Audio559032_playlist.json");
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio559020));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * The playlist to save is passed through setCurrentPlaylist before the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio559032_PlaylistManager.ACTION_PREFIX + "SAVE", null, this, Audio559032_PlaylistManager.class);
        intent.putExtra(Audio559032_PlaylistManager.EXTRA_FILENAME, "Audio559032_playlist.json");
        Audio559032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
