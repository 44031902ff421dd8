/*
 * Drives AudioCacheService directly under Robolectric against a loopback HTTP server. Each test
 * binds a fresh service pointed at one cache file, then starts downloads, deletes, saves or merges
 * by intent or by direct call. It waits on recorded broadcasts or polled conditions before
 * checking files on disk, cache item states and the foreground status. A static map registry ties
 * service instances to the cache file name, and both tearDown and the restart test reset it.
 */
package com.lantavel.arianagrande;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The index file name the service is pointed at; bindService sets it and tearDown unregisters
     * its map.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private final Host host = new Host();
    private LoopbackServer server;
    private AudioCacheService service;
    /**
     * 2500 KiB, that is 2,560,000 bytes, which the progress broadcast must report as the total.
     */
    private final byte[] song = new byte[2500 * 1024];

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, and the byte-for-byte comparison of the
        // stored file catches truncation or reordering.
        new Random(1).nextBytes(song);
        server = new LoopbackServer();
        // Records these actions so tests can await them and read their extras; the last two belong
        // to FileDownloader and are named by string.
        host.record(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                "com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS",
                "com.lantavel.arianagrande.FileDownloader.broadcast.CANCELLED");
        service = bindService();
    }

    @After
    public void tearDown() {
        server.close();
        // Drops the map registered under the cache file name, so the next test's service starts
        // without this test's records.
        AudioCacheService.registerMap(CACHE_FILE, null);
    }

    /**
     * Creates the service through the host, binds it, and takes the instance out of the
     * LocalBinder's reference so tests can call it directly. The restart test calls it a second
     * time to stand up a new service.
     */
    private AudioCacheService bindService() {
        final AudioCacheService created = host.create(AudioCacheService.class);
        final LocalBinder<?> binder = (LocalBinder<?>) created.onBind(new Intent(Host.context(), AudioCacheService.class));
        final AudioCacheService bound = (AudioCacheService) binder.reference.get();
        bound.setCurrentFile(CACHE_FILE);
        return bound;
    }

    /**
     * An explicit intent to the service carrying the URL as EXTRA_FROM_URI, the form every action
     * here takes.
     */
    private static Intent command(final String action, final String uri) {
        return new Intent(action, null, Host.context(), AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /**
     * Starts a download by intent, waits for DOWNLOADED, and returns the stored path from that
     * broadcast.
     */
    private String download(final String url) throws Exception {
        Host.context().startService(command(AudioCacheService.ACTION_DOWNLOAD, url));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        return host.broadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadReportsProgressStoresTheFileAndSendsTheAutoplayIntent() throws Exception {
        final String url = server.serve("/song.mp3", "audio/mpeg", song, -1);
        // Its action is checked at the end: the service must start this activity once autoplay was
        // requested.
        final PendingIntent autoplay = PendingIntent.getActivity(Host.context(), 0, new Intent("autoplay"), 0);
        Host.context().startService(command(AudioCacheService.ACTION_DOWNLOAD, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);

        assertNotNull(host.broadcast(AudioCacheService.BROADCAST_DOWNLOADING));
        final Intent progress = host.broadcast("com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS");
        assertEquals(song.length, progress.getLongExtra("com.lantavel.arianagrande.extra.TOTAL_BYTES", 0));
        final String path = host.broadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The broadcast path must match the service's own mapping from URL to cache file.
        assertEquals(service.getFilePath(url), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
        assertEquals("autoplay", shadowOf(Host.context()).getNextStartedActivity().getAction());
        // The last download done, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAFileInCacheIsReportedWithoutAnotherDownload() throws Exception {
        final String url = server.serve("/song.mp3", "audio/mpeg", song, -1);
        download(url);
        // A second start for a cached URL still returns true, but it ends in ALREADY_IN_CACHE with
        // the item READY instead of a new download.
        assertTrue(service.startDownload(url, false, false, null));
        host.await(() -> host.broadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
        assertNull(shadowOf(Host.context()).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A 5000 KiB body whose hold point at 2100 KiB pairs with server.release, so the download
        // is still running when it is cancelled.
        final String url = server.serve("/long.mp3", "audio/mpeg", new byte[5000 * 1024], 2100 * 1024);
        assertTrue(service.download(url));
        host.awaitBroadcast("com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS");
        service.cancelDownload(url);
        host.awaitBroadcast("com.lantavel.arianagrande.FileDownloader.broadcast.CANCELLED");
        // Lets the server finish once the cancel was broadcast; the state must still end as
        // CANCELLED.
        server.release.countDown();
        host.await(() -> service.getCacheItem(url).state == CacheItem.State.CANCELLED);
        assertFalse(service.isDownloaded(url));
        final File directory = new File(service.getCacheDirectory());
        // The partial file must be removed, leaving the cache directory empty.
        host.await(() -> directory.list().length == 0);
        assertNull(host.broadcast(AudioCacheService.BROADCAST_DOWNLOADED));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        final String url = server.serve("/song.mp3", "audio/mpeg", song, -1);
        final String path = download(url);
        Host.context().startService(command(AudioCacheService.ACTION_DELETE, url));
        host.awaitBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        // After deletion the item goes back to READY, not to a missing record.
        assertEquals(CacheItem.State.READY, service.getCacheItem(url).state);
    }

    @Test
    public void savedCacheSurvivesARestartOfTheService() throws Exception {
        final String url = server.serve("/song.mp3", "audio/mpeg", song, -1);
        final String path = download(url);
        Host.context().startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, Host.context(), AudioCacheService.class));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);

        // A new process: no map registered, a new service that loads the file again.
        AudioCacheService.registerMap(CACHE_FILE, null);
        service = bindService();
        host.awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isDownloaded(url));
        assertEquals(path, service.getFilePath(url));
    }

    /** A change made while a save is in flight still counts as unsaved once that save is confirmed. */
    @Test
    public void aChangeMadeWhileASaveIsInFlightIsWrittenByTheNextSaveOfChanges() throws Exception {
        final Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, Host.context(), AudioCacheService.class);
        Host.context().startService(save);
        // runStarts delivers the save, and the short sleep lets it get under way before the state
        // change below.
        host.runStarts();
        Thread.sleep(5);
        service.setItemState("http://a/1.mp3", CacheItem.State.QUEUED);
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
        // Clears the recorded broadcasts so the next SAVED can only come from the second save.
        host.clear();
        // EXTRA_ONLY_IF_CHANGED makes this save depend on unsaved changes; its SAVED broadcast
        // proves the change made mid-save was still counted.
        Host.context().startService(new Intent(save).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.awaitBroadcast(AudioCacheService.BROADCAST_SAVED);
    }

    @Test
    public void mergeAndDeleteTakesTheRecordsOfAnOlderIndex() throws Exception {
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("http://old/track.mp3", "old.mp3");
        old.setPinned("http://old/track.mp3", true);
        old.setState("http://old/track.mp3", CacheItem.State.DOWNLOADED);
        // The old index goes into the app's files directory, where mergeAndDelete finds it by
        // name.
        final File oldFile = Host.context().getFileStreamPath("old_cache.dat");
        old.save(oldFile);

        service.mergeAndDelete("old_cache.dat");
        // The merge is done once the old record is downloaded here and the old file is deleted.
        host.await(() -> service.isDownloaded("http://old/track.mp3") && !oldFile.exists());
        // The old name is marked not found, so a second merge does nothing.
        service.mergeAndDelete("old_cache.dat");
        assertNull(shadowOf(Host.context()).getNextStartedService());
    }

    @Test
    public void failedDownloadEndsInAnErrorWithItsMessage() throws Exception {
        // A URL the server was never told to serve, so the request fails with 404.
        final String url = server.url("/missing.mp3");
        service.download(url);
        host.await(() -> host.broadcast(AudioCacheService.BROADCAST_ERROR) != null
                && host.broadcast(AudioCacheService.BROADCAST_ERROR).hasExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The error message must carry the HTTP status code.
        assertTrue(host.broadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(url).state);
        // Like a finished download, a failed one also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadThatCannotStartLeavesNoForegroundNotification() throws Exception {
        // An empty URL is refused before any foreground notification is posted.
        assertFalse(service.startDownload("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
