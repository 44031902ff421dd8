package com.lantavel.arianagrande;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.HashMap;

import static com.lantavel.arianagrande.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio559057Test {
    private final Host host = new Host();
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LoopbackServer server;
    private final ScreenDriver<Audio559057> driver = new ScreenDriver<>(host, Audio559057.class, "Pings");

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

    @Test
    public void screenOpensFromTheLauncherWithItsExpandedPlaylist() throws Exception {
        final Audio559057 screen = driver.open();
        host.await(() -> list(screen).getAdapter().getItemCount() == 3);
        assertEquals("Pings", screen.getTitle().toString());
        assertEquals("Bell D", ((TextView) row(screen, 2).findViewById(R.id.title)).getText().toString());
        assertEquals(getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void rowTapPlaysAndTheControlsDriveThePlayer() throws Exception {
        final Audio559057 screen = driver.open();
        driver.tap(screen, 1);
        assertEquals("Bell B", audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
        assertEquals("Bell B", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        driver.click(screen, R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the elapsed time blinks.
        final View time = screen.findViewById(R.id.time_current);
        final int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(time.getVisibility() != shown);
        driver.click(screen, R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        driver.click(screen, R.id.next);
        assertEquals("Bell D", audioService.getCurrentItem().title);
        driver.click(screen, R.id.prev);
        assertEquals("Bell B", audioService.getCurrentItem().title);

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
        final Audio559057 screen = driver.open();
        driver.click(screen, R.id.indicator_repeat);
        assertEquals(getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.click(screen, R.id.indicator_shuffle);
        assertEquals(getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        driver.tap(screen, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());

        final Audio559057 again = driver.open();
        final Menu menu = optionsMenu(again);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareFromTheRowMenuAndTheOptionsMenu() throws Exception {
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Bell G", send.getStringExtra(Intent.EXTRA_TEXT));

        driver.tap(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Bell B", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = Host.context().getAssets().openFd("Audio559057/bell_g.ogg")) {
            final DataSource source = DataSource.toDataSource(new FileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Bells");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        final Dialog info = driver.awaitInfoDialog();
        assertEquals("Bell G", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Bells", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A 392 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertNull(screen.pendingTrackItem);
        assertNull(screen.trackInfoTask);
    }

    /** Dialog 2 is built once and refilled from the trackInfo fields each time, so the fields are what it shows. */
    @Test
    public void trackInfoOfARemoteFileALiveStreamAndTheTitleOnlyFallback() throws Exception {
        final String file = server.url("/song.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        server.serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Live Song</body></html>".getBytes("UTF-8"), -1);
        final LoopbackServer badServer = new LoopbackServer();
        badServer.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes("UTF-8"), -1);
        driver.savePlaylist(new AudioItem(file, "Remote", "", AudioItem.Type.REMOTE),
                new AudioItem(server.url("/stream"), "Live", "", AudioItem.Type.STREAM),
                new AudioItem(badServer.url("/stream"), "Silent", "Quiet", AudioItem.Type.STREAM));
        final Audio559057 screen = driver.open();

        rowMenu(screen, 0, 6);
        driver.awaitInfoDialog().dismiss();
        assertEquals("Remote", screen.trackInfoTitle);
        assertEquals("Remote Album", screen.trackInfoAlbum);

        rowMenu(screen, 1, 6);
        driver.awaitInfoDialog().dismiss();
        assertTrue(screen.trackInfoTitle.endsWith("Live Song"));
        final String status = screen.trackInfoShoutcast;
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 3 (2 unique)") && status.contains("128 kbps"));

        // A status page that is not one is remembered; next time only the title and description show.
        rowMenu(screen, 2, 6);
        driver.awaitInfoDialog().dismiss();
        assertEquals(badServer.url("/stream"), screen.lastBadHtml);
        badServer.close();
        rowMenu(screen, 2, 6);
        driver.awaitInfoDialog();
        assertEquals("Silent", screen.trackInfoTitle);
        assertEquals("Quiet", screen.trackInfoDescription);
        assertEquals("", screen.trackInfoShoutcast);
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheErrorToast() throws Exception {
        driver.savePlaylist(new AudioItem("Audio559057/missing.ogg", "Missing", "", AudioItem.Type.ASSET));
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 6);
        idle();
        assertEquals(getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void soundsAreSetThroughThePermissionFlows() throws Exception {
        final Audio559057 screen = driver.open();
        host.record("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
        final AppOpsManager appOps = (AppOpsManager) Host.context().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_ERRORED);

        // Ringtone: the settings grant first, then the storage permission.
        rowMenu(screen, 0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), Host.context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(Host.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.awaitBroadcast("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_RINGTONE));

        // With both grants, notification and alarm sounds are set at once.
        rowMenu(screen, 1, 2);
        rowMenu(screen, 2, 3);
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_ALARM) != null
                && RingtoneManager.getActualDefaultRingtoneUri(Host.context(), RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressShown() throws Exception {
        final Audio559057 screen = driver.open();
        host.record("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        final MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.awaitBroadcast("com.lantavel.arianagrande.Audio559057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(3, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        final Audio559057 screen = driver.open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackFromTheLaunchIntentPlaysIt() throws Exception {
        driver.open(new Intent().putExtra("AutoPlayTrack", 2));
        host.await(audioService::isPlaying);
        assertEquals("Bell D", audioService.getCurrentItem().title);
    }

    /** The download cache from the row menu, on a saved playlist whose tracks are on a loopback server. */
    private String remoteSong() throws Exception {
        final String url = server.serve("/song.ogg", "audio/ogg", new byte[40000], -1);
        driver.savePlaylist(new AudioItem(url, "Song", "", AudioItem.Type.REMOTE));
        host.record(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
        return url;
    }

    @Test
    public void downloadFromTheRowMenuIsKeptWhenTheScreenBindsTheCacheAgain() throws Exception {
        final String url = remoteSong();
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 12);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(new java.io.File(cacheService.getFilePath(url)).exists());

        // The cache sync on the next bind finds the downloaded file by its name and keeps it.
        cacheService.setItemPinned(url, false);
        final ActivityController<Audio559057> controller = Robolectric.buildActivity(Audio559057.class, screen.getIntent()).setup();
        host.await(() -> list(controller.get()).getAdapter() != null);
        controller.pause().stop().restart().start();
        host.await(() -> cacheService.getCacheItem(url).cached);
        assertEquals(CacheItem.State.DOWNLOADED, cacheService.getCacheItem(url).state);
    }

    @Test
    public void downloadAndPlayStartsTheTrackOnceDownloaded() throws Exception {
        remoteSong();
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 11);
        host.await(audioService::isPlaying);
        assertEquals("Song", audioService.getCurrentItem().title);
        assertFalse(audioService.isStreaming());
    }

    @Test
    public void cancelAndDeleteDownloadsFromTheRowMenu() throws Exception {
        final String url = remoteSong();
        final LoopbackServer slowServer = new LoopbackServer();
        final String slow = slowServer.serve("/long.ogg", "audio/ogg", new byte[5000 * 1024], 2100 * 1024);
        driver.savePlaylist(new AudioItem(url, "Song", "", AudioItem.Type.REMOTE), new AudioItem(slow, "Long", "", AudioItem.Type.REMOTE));
        final Audio559057 screen = driver.open();
        rowMenu(screen, 1, 12);
        host.await(() -> cacheService.getCacheItem(slow).state == CacheItem.State.DOWNLOADING);
        rowMenu(screen, 1, 13);
        host.await(() -> cacheService.getCacheItem(slow).state == CacheItem.State.CANCELLED);
        slowServer.close();
        assertFalse(cacheService.isDownloaded(slow));

        rowMenu(screen, 0, 12);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        final String path = cacheService.getFilePath(url);
        rowMenu(screen, 0, 19);
        host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertFalse(new java.io.File(path).exists());
        assertFalse(cacheService.isDownloaded(url));
    }

    @Test
    public void playPauseStopAndResetPositionFromTheRowMenu() throws Exception {
        final String url = remoteSong();
        final Audio559057 screen = driver.open();
        rowMenu(screen, 0, 14);
        host.runStarts();
        idle();
        assertTrue(audioService.isPlaying());
        audioService.seekTo(1500);
        rowMenu(screen, 0, 16);
        host.runStarts();
        assertTrue(audioService.isPaused());
        final int left = cacheService.getCacheItem(url).position;
        assertTrue(String.valueOf(left), left >= 1500 && left < 1600);
        rowMenu(screen, 0, 18);
        assertEquals(0, cacheService.getCacheItem(url).position);
        assertEquals(0, audioService.getCurrentPosition());
        rowMenu(screen, 0, 17);
        host.runStarts();
        assertTrue(audioService.isStopped());
    }
}
