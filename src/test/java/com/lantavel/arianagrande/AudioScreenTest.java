package com.lantavel.arianagrande;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.lantavel.arianagrande.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs every full audio screen does, written once. Each screen is its own activity that says
 * the same things in its own words, so a subclass runs every job on its screen and answers the
 * hooks where the screens differ: their titles, their tracks and how their track-info fields are
 * named.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends AndromoActivity> {
    /** The tags the tests write on a file, by metadata key, and the dialog views that show them. */
    private static final int[] TAG_KEYS = {METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
    private static final int[] TAG_VIEWS = {R.id.artist_text, R.id.album_text, R.id.year_text};
    private static final String[] TAG_VALUES = {"Test Artist", "Test Album", "2024"};
    /** The song title tag, which only a screen that shows the tags after the track's title reads. */
    private static final String SONG = "Test Song";
    private static final String RINGTONE_SET = "com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET";

    final Host host = new Host();
    final ScreenDriver<T> driver;
    AudioService audioService;
    AudioCacheService cacheService;
    LoopbackServer server;
    private final Class<T> screenClass;
    private final String title;
    private final String[] tracks;

    /** The screen, its launcher title, and the titles of its expanded playlist's three tracks. */
    AudioScreenTest(final Class<T> screenClass, final String title, final String... tracks) {
        this.screenClass = screenClass;
        this.title = title;
        this.tracks = tracks;
        this.driver = new ScreenDriver<>(host, screenClass, title);
    }

    /** A screen's track-info fields, which each screen names in its own words. */
    static final class Info {
        final String title;
        final String artist;
        final String album;
        final String year;
        final String shoutcast;
        final String description;
        /** The stream location whose status page was found bad. */
        final String lastBad;
        /** The track-info load under way, and the item it loads for; null once it is over. */
        final Object task;
        final Object item;
        /** Whether dialog 2 is to be shown again after a rotation. */
        final boolean showing;

        Info(final String title, final String artist, final String album, final String year, final String shoutcast,
                final String description, final String lastBad, final Object task, final Object item, final boolean showing) {
            this.title = title == null ? null : lines(title);
            this.artist = artist;
            this.album = album;
            this.year = year;
            this.shoutcast = shoutcast;
            this.description = description;
            this.lastBad = lastBad;
            this.task = task;
            this.item = item;
            this.showing = showing;
        }
    }

    /** Reads the screen's track-info fields. */
    abstract Info info(T screen);

    /** The description of the first track, the tagged asset. */
    abstract String assetDescription();

    /** Which of artist, album and year the tagged asset carries; the dialog hides the others. */
    abstract int[] assetTags();

    /**
     * Whether the screen shows a file's tags as "Artist - Title" below the track's title, its
     * artist, album and year left empty, in place of its tag fields.
     */
    boolean tagsInTitle() {
        return false;
    }

    /** Whether an asset that cannot be opened gets the error toast; if not, its title alone shows. */
    boolean toastsUnreadableAsset() {
        return true;
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        cacheService = host.bindable(AudioCacheService.class, (String) null);
        audioService = host.bindable(AudioService.class, AudioService.ACTION_START);
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** The text with the platform's line separator read as "\n". */
    static String lines(final String text) {
        return text.replace(System.getProperty("line.separator"), "\n");
    }

    static String dialogText(final Dialog dialog, final int id) {
        return lines(((TextView) dialog.findViewById(id)).getText().toString());
    }

    /** The source a retriever reads an asset from, by the asset's offset in the package. */
    static DataSource assetSource(final String path) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = Host.context().getAssets().openFd(path)) {
            return DataSource.toDataSource(new FileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static boolean has(final int[] keys, final int key) {
        for (final int each : keys) {
            if (each == key) {
                return true;
            }
        }
        return false;
    }

    /** Writes the song title and the tags with these keys on a source. */
    private static void tag(final DataSource source, final int... keys) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, SONG);
        for (int i = 0; i < TAG_KEYS.length; i++) {
            if (has(keys, TAG_KEYS[i])) {
                ShadowMediaMetadataRetriever.addMetadata(source, TAG_KEYS[i], TAG_VALUES[i]);
            }
        }
    }

    /** What a track tagged with these keys shows: its title line, then artist, album and year ("" for none). */
    private String[] shown(final String trackTitle, final int... keys) {
        final String[] shown = {trackTitle, "", "", ""};
        if (tagsInTitle()) {
            shown[0] = trackTitle + "\n\n" + (has(keys, METADATA_KEY_ARTIST) ? TAG_VALUES[0] + " - " : "") + SONG;
            return shown;
        }
        for (int i = 0; i < TAG_KEYS.length; i++) {
            if (has(keys, TAG_KEYS[i])) {
                shown[i + 1] = TAG_VALUES[i];
            }
        }
        return shown;
    }

    /** The asset a row plays, by its path in the package. */
    private String asset(final T screen, final int row) {
        return ((AudioItem) ((AudioListAdapter) list(screen).getAdapter()).getItem(row)).location;
    }

    /** Picks a row-menu entry, then lets the services it started run. */
    void menu(final T screen, final int row, final int group) throws Exception {
        rowMenu(screen, row, group);
        host.runStarts();
        idle();
    }

    @Test
    public void screenOpensFromTheLauncherWithItsExpandedPlaylist() throws Exception {
        final T screen = driver.open();
        host.await(() -> list(screen).getAdapter().getItemCount() == 3);
        assertEquals(title, screen.getTitle().toString());
        for (int i = 0; i < tracks.length; i++) {
            assertEquals(tracks[i], ((TextView) row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveThePlayer() throws Exception {
        final T screen = driver.open();
        driver.tap(screen, 1);
        assertEquals(tracks[1], audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
        assertEquals(tracks[1], text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Paused, the current time blinks until play.
        driver.click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        final View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        // Play shows it again, whichever way the blink had left it.
        driver.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        driver.click(screen, R.id.next);
        assertEquals(tracks[2], audioService.getCurrentItem().title);
        driver.click(screen, R.id.prev);
        assertEquals(tracks[1], audioService.getCurrentItem().title);

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, audioService.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        driver.clickMenuItem(screen, R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSetFromIndicatorsAndMenuAndKept() throws Exception {
        final T screen = driver.open();
        driver.click(screen, R.id.indicator_repeat);
        assertEquals(getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals(getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        driver.tap(screen, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        final Menu menu = optionsMenu(driver.open());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareFromTheRowMenuAndTheOptionsMenu() throws Exception {
        final T screen = driver.open();
        rowMenu(screen, 0, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + tracks[0], send.getStringExtra(Intent.EXTRA_TEXT));

        driver.tap(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + tracks[1], send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An asset's tags reach dialog 2, which hides the fields the asset has no tag for. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        final T screen = driver.open();
        tag(assetSource(asset(screen, 0)), assetTags());
        rowMenu(screen, 0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        final Dialog info = driver.awaitInfoDialog();
        final String[] shown = shown(tracks[0], assetTags());
        assertEquals(shown[0], dialogText(info, R.id.title_text));
        for (int i = 0; i < TAG_VIEWS.length; i++) {
            if (shown[i + 1].isEmpty()) {
                assertEquals(View.GONE, info.findViewById(TAG_VIEWS[i]).getVisibility());
            } else {
                assertEquals(shown[i + 1], dialogText(info, TAG_VIEWS[i]));
            }
        }
        assertEquals(assetDescription(), dialogText(info, R.id.description_text));
        // The load is over: nothing is left pending for a rotation to load again.
        assertNull(info(screen).item);
        assertNull(info(screen).task);

        // A rotation keeps the dialog's contents.
        final Bundle state = new Bundle();
        new android.app.Instrumentation().callActivityOnSaveInstanceState(screen, state);
        final T rotated = Robolectric.buildActivity(screenClass, screen.getIntent()).setup(state).get();
        assertTrue(info(rotated).showing);
        assertEquals(shown[0], info(rotated).title);
    }

    /**
     * Dialog 2 is built once and refilled from the trackInfo fields each time it is shown
     * (Robolectric prepares a kept dialog only once), so the fields are what it shows.
     */
    @Test
    public void trackInfoOfARemoteFileALiveStreamAndTheTitleOnlyFallback() throws Exception {
        final String file = server.url("/song.ogg");
        tag(DataSource.toDataSource(file, new HashMap<String, String>()), TAG_KEYS);
        server.serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Live Song</body></html>".getBytes("UTF-8"), -1);
        final LoopbackServer badServer = new LoopbackServer();
        badServer.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes("UTF-8"), -1);
        driver.savePlaylist(new AudioItem(file, "Remote", "", AudioItem.Type.REMOTE),
                new AudioItem(server.url("/stream"), "Live", "", AudioItem.Type.STREAM),
                new AudioItem(badServer.url("/stream"), "Silent", "Quiet", AudioItem.Type.STREAM));
        final T screen = driver.open();

        // A status page that is not one is remembered, and not asked for again.
        rowMenu(screen, 2, 6);
        driver.awaitInfoDialog().dismiss();
        assertEquals("Silent", info(screen).title);
        assertEquals(badServer.url("/stream"), info(screen).lastBad);
        badServer.close();

        rowMenu(screen, 0, 6);
        driver.awaitInfoDialog().dismiss();
        final String[] shown = shown("Remote", TAG_KEYS);
        assertEquals(shown[0], info(screen).title);
        assertEquals(shown[1], info(screen).artist);
        assertEquals(shown[2], info(screen).album);
        assertEquals(shown[3], info(screen).year);

        rowMenu(screen, 1, 6);
        driver.awaitInfoDialog().dismiss();
        assertEquals("Live\n\nLive Song", info(screen).title);
        final String status = info(screen).shoutcast;
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 3 (2 unique)") && status.contains("128 kbps"));

        // The title-only fallback is posted at once, with no load started.
        rowMenu(screen, 2, 6);
        final Info fallback = info(screen);
        assertNull(fallback.task);
        assertNull(fallback.item);
        assertEquals("Silent", fallback.title);
        assertEquals("", fallback.shoutcast);
        assertEquals("Quiet", fallback.description);
        assertTrue(fallback.showing);
        driver.awaitInfoDialog();
    }

    /**
     * Rotated while an asset's tags load, the screen loads them again before its playlist is back.
     * Robolectric keeps no managed dialog across a rotation, so the test shows dialog 3 again where
     * the platform restores it, after onStart; the loads run at once, and the playlist's never.
     */
    @Test
    public void rotationWhileAnAssetsTrackInfoLoadsLoadsItAgain() throws Exception {
        final T screen = driver.open();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        rowMenu(screen, 0, 6);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final Bundle state = new Bundle();
        new android.app.Instrumentation().callActivityOnSaveInstanceState(screen, state);
        final T rotated = Robolectric.buildActivity(screenClass, screen.getIntent()).create(state).start().get();
        rotated.showDialog(3);
        idle();
        assertTrue(info(rotated).showing);
        assertTrue(info(rotated).title.startsWith(tracks[0]));
    }

    /** Stopped before its binds complete, the screen unbinds both services, and binds them again when it starts again. */
    @Test
    public void aScreenStoppedBeforeItsBindsCompleteUnbindsThem() throws Exception {
        final int others = shadowOf(Host.context()).getBoundServiceConnections().size();
        final ActivityController<T> controller = Robolectric.buildActivity(screenClass).create().start();
        controller.stop();
        assertEquals(others, shadowOf(Host.context()).getBoundServiceConnections().size());
        controller.restart();
        assertEquals(others + 2, shadowOf(Host.context()).getBoundServiceConnections().size());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheErrorToast() throws Exception {
        driver.savePlaylist(new AudioItem(screenClass.getSimpleName() + "/missing.ogg", "Missing", "", AudioItem.Type.ASSET));
        final T screen = driver.open();
        rowMenu(screen, 0, 6);
        idle();
        if (toastsUnreadableAsset()) {
            assertEquals(getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // No info dialog follows (Robolectric's removeDialog forgets dialog 3 without dismissing it).
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(info(screen).showing);
        } else {
            assertEquals("Missing", dialogText(driver.awaitInfoDialog(), R.id.title_text));
            assertEquals("", info(screen).shoutcast);
        }
        assertNull(info(screen).task);
        assertNull(info(screen).item);
    }

    @Test
    public void soundsAreSetThroughThePermissionFlows() throws Exception {
        final T screen = driver.open();
        host.record(RINGTONE_SET);
        final AppOpsManager appOps = (AppOpsManager) Host.context().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_ERRORED);

        // Ringtone: no settings grant yet, so the settings screen comes first, then the storage permission.
        rowMenu(screen, 0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).callOnActivityResult(50, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(Host.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.awaitBroadcast(RINGTONE_SET);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_RINGTONE));

        // With both grants, notification and alarm sounds are set at once; the alarm is row 2's asset.
        rowMenu(screen, 1, 2);
        rowMenu(screen, 2, 3);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_ALARM) != null
                && RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_NOTIFICATION) != null);
        try (InputStream in = Host.context().getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_ALARM))) {
            final ByteArrayOutputStream copy = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                copy.write(buffer, 0, count);
            }
            assertEquals(Host.context().getAssets().openFd(asset(screen, 2)).getLength(), copy.size());
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressShown() throws Exception {
        final T screen = driver.open();
        final String expanded = screenClass.getName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        host.record(expanded);
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.awaitBroadcast(expanded);
        idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        final T screen = driver.open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The expanded playlist arrives while the player is stopped, which is when the launch extra plays. */
    @Test
    public void autoPlayTrackFromTheLaunchIntentPlaysIt() throws Exception {
        driver.open(new Intent().putExtra("AutoPlayTrack", 2));
        host.await(audioService::isPlaying);
        assertEquals(tracks[2], audioService.getCurrentItem().title);
    }

    /** The download cache from the row menu, on a saved playlist whose track is on a loopback server. */
    String remoteSong() throws Exception {
        final String url = server.serve("/song.ogg", "audio/ogg", new byte[40000], -1);
        driver.savePlaylist(new AudioItem(url, "Song", "", AudioItem.Type.REMOTE));
        host.record(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
        return url;
    }

    /** Opens the screen again, which binds the cache again and syncs its records with the player. */
    private ActivityController<T> bindAgain(final T screen) throws Exception {
        final ActivityController<T> controller = Robolectric.buildActivity(screenClass, screen.getIntent()).setup();
        host.await(() -> list(controller.get()).getAdapter() != null);
        return controller.pause().stop().restart().start();
    }

    /** Opens the screen on a saved playlist and downloads row 0 from the row menu. */
    private T openAndDownload(final String url) throws Exception {
        final T screen = driver.open();
        menu(screen, 0, 12);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(new File(cacheService.getFilePath(url)).exists());
        return screen;
    }

    /** The cache sync keeps a downloaded copy whose file is there, played or not. */
    @Test
    public void downloadFromTheRowMenuThenPlayFromTheCacheWithTheServerGone() throws Exception {
        final String url = remoteSong();
        final T screen = openAndDownload(url);
        server.close();
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("server gone"));
        menu(screen, 0, 14);
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        menu(screen, 0, 17);
        assertTrue(audioService.isStopped());
        driver.tap(screen, 0);
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        bindAgain(screen);
        host.await(() -> cacheService.getCacheItem(url).state == CacheItem.State.PLAYING);
        assertTrue(cacheService.getCacheItem(url).cached);
        assertTrue(cacheService.isDownloaded(url));
    }

    /** The cache sync on the next bind finds a downloaded file that is no longer pinned by its name, and keeps it. */
    @Test
    public void downloadFromTheRowMenuIsKeptWhenTheScreenBindsTheCacheAgain() throws Exception {
        final String url = remoteSong();
        cacheService.setItemPinned(url, false);
        bindAgain(openAndDownload(url));
        host.await(() -> cacheService.getCacheItem(url).cached);
        assertEquals(CacheItem.State.DOWNLOADED, cacheService.getCacheItem(url).state);
    }

    /** The player holds this screen's older list, as after a refresh that changed it: the download on screen plays. */
    @Test
    public void downloadAndPlayStartsTheTrackOnceDownloaded() throws Exception {
        remoteSong();
        final Playlist older = new Playlist(new ArrayList<>(Collections.singletonList(new AudioItem("Audio559020/tone_a.ogg", "Older", "", AudioItem.Type.ASSET))));
        older.id = screenClass.getName();
        audioService.setPlaylist(older);
        final T screen = driver.open();
        menu(screen, 0, 11);
        host.await(audioService::isPlaying);
        assertEquals("Song", audioService.getCurrentItem().title);
        assertFalse(audioService.isStreaming());
    }

    /** Delete goes to the cache service's deleteCacheItem, not to Context.deleteFile, which throws for a URI. */
    @Test
    public void cancelAndDeleteDownloadsFromTheRowMenu() throws Exception {
        final String url = remoteSong();
        final LoopbackServer slowServer = new LoopbackServer();
        final String slow = slowServer.serve("/long.ogg", "audio/ogg", new byte[5000 * 1024], 2100 * 1024);
        driver.savePlaylist(new AudioItem(url, "Song", "", AudioItem.Type.REMOTE), new AudioItem(slow, "Long", "", AudioItem.Type.REMOTE));
        final T screen = driver.open();
        menu(screen, 1, 12);
        host.await(() -> cacheService.getCacheItem(slow).state == CacheItem.State.DOWNLOADING);
        menu(screen, 1, 13);
        host.await(() -> cacheService.getCacheItem(slow).state == CacheItem.State.CANCELLED);
        slowServer.close();
        assertFalse(cacheService.isDownloaded(slow));

        menu(screen, 0, 12);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        final String path = cacheService.getFilePath(url);
        menu(screen, 0, 19);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(cacheService.isDownloaded(url));
    }

    @Test
    public void aTrackStartsWhereItWasLeftUntilItsPositionIsReset() throws Exception {
        final String url = remoteSong();
        final T screen = driver.open();
        driver.tap(screen, 0);
        audioService.seekTo(1500);
        idle();
        driver.click(screen, R.id.pause);
        final int left = cacheService.getCacheItem(url).position;
        assertTrue(String.valueOf(left), left >= 1500 && left < 1600);
        driver.clickMenuItem(screen, R.id.stop);
        driver.click(screen, R.id.play);
        assertTrue(audioService.getCurrentPosition() >= left);

        rowMenu(screen, 0, 18);
        assertEquals(0, cacheService.getCacheItem(url).position);
        assertEquals(0, audioService.getCurrentPosition());
    }

    /**
     * Reset position clears where the track was left, not its download progress, paused or
     * stopped; the next play starts from the beginning, not from a saved position.
     */
    @Test
    public void playPauseStopAndResetPositionFromTheRowMenu() throws Exception {
        final String url = remoteSong();
        final T screen = driver.open();
        menu(screen, 0, 14);
        assertTrue(audioService.isPlaying());
        audioService.seekTo(1500);
        idle();
        menu(screen, 0, 16);
        assertTrue(audioService.isPaused());
        final int left = cacheService.getCacheItem(url).position;
        assertTrue(String.valueOf(left), left >= 1500 && left < 1600);
        menu(screen, 0, 18);
        assertEquals(0, cacheService.getCacheItem(url).position);
        assertEquals(0, audioService.getCurrentPosition());
        driver.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.getCurrentPosition() < 1500);

        audioService.seekTo(1500);
        idle();
        menu(screen, 0, 17);
        assertTrue(audioService.isStopped());
        assertTrue(cacheService.getCacheItem(url).position >= 1500);
        menu(screen, 0, 18);
        assertEquals(0, cacheService.getCacheItem(url).position);
        driver.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.getCurrentPosition() < 1500);
    }
}
