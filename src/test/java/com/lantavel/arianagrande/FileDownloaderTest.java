/*
 * Tests for the FileDownloader service, fed by a LoopbackServer on localhost. start builds every
 * request from the same extras: source URI, timestamp, overwrite flag and text/html as a refused
 * MIME type. Only plain downloads, sent with a null action, also get the target path; CANCEL
 * requests carry only the URI and timestamp. startService only records the intent.
 * Host.awaitBroadcast delivers it and waits for the named result broadcast under PREFIX.
 */
package com.lantavel.arianagrande;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.lantavel.arianagrande.FileDownloader.";
    private final Host host = new Host();
    private LoopbackServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        target = new File(Host.context().getCacheDir(), "track.mp3");
        host.record(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ERROR", PREFIX + "broadcast.CANCELLED",
                PREFIX + "broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(final String action, final String url, final long timestamp, final boolean overwrite) {
        final Intent intent = new Intent(action, null, Host.context(), FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra("com.lantavel.arianagrande.extra.TIMESTAMP", timestamp)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite)
                .putStringArrayListExtra("com.lantavel.arianagrande.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        // Cancel requests name a download by URI and timestamp, not by target file.
        if (action == null) {
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath());
        }
        Host.context().startService(intent);
    }

    @Test
    public void refusedContentTypeIsAnErrorAndLeavesNoFile() throws Exception {
        // The header carries a charset parameter, yet it still counts as the refused text/html
        // type.
        final String url = server.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), -1);
        start(null, url, 1, true);
        host.awaitBroadcast(PREFIX + "broadcast.ERROR");
        assertFalse(target.exists());
        assertNull(host.broadcast(PREFIX + "broadcast.DOWNLOADED"));
    }

    @Test
    public void existingFileIsDoneWithoutNetworkUnlessOverwritten() throws Exception {
        // The file already exists and overwrite is false, so the result is DOWNLOADED with the
        // three bytes untouched, even though nothing is served at that path.
        Files.write(target.toPath(), new byte[] {1, 2, 3});
        start(null, server.url("/gone.mp3"), 1, false);
        host.awaitBroadcast(PREFIX + "broadcast.DOWNLOADED");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target.toPath()));

        // Timestamp 2 with overwrite set makes a real request to the path that serves nothing, and
        // that ends in ERROR.
        start(null, server.url("/gone.mp3"), 2, true);
        host.awaitBroadcast(PREFIX + "broadcast.ERROR");
    }

    @Test
    public void cancelOnlyStopsTheDownloadItNames() throws Exception {
        final String url = server.serve("/long.mp3", "audio/mpeg", new byte[5000 * 1024], 2100 * 1024);
        start(null, url, 200, true);
        host.awaitBroadcast(PREFIX + "broadcast.PROGRESS");
        // An older cancel, or one for another URI, leaves the download running.
        start(PREFIX + "action.CANCEL", url, 100, false);
        start(PREFIX + "action.CANCEL", server.url("/other.mp3"), 300, false);
        host.runStarts();
        assertNull(host.broadcast(PREFIX + "broadcast.CANCELLED"));

        start(PREFIX + "action.CANCEL", url, 300, false);
        host.awaitBroadcast(PREFIX + "broadcast.CANCELLED");
        // The server is released after the cancel. The wait then checks that no ".part" file and
        // no target are left behind.
        server.release.countDown();
        Thread.sleep(300);
        host.await(() -> !new File(target.getPath() + ".part").exists());
        assertFalse(target.exists());
        // The CANCEL requests themselves are no downloads: none ends in an error.
        assertNull(host.broadcast(PREFIX + "broadcast.ERROR"));
        assertNull(host.broadcast(PREFIX + "broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadWritesTheFileAndReportsIt() throws Exception {
        final byte[] body = new byte[3000];
        // One non-zero byte means the comparison checks the bytes that were sent, not a file of
        // zeros.
        body[7] = 7;
        final String url = server.serve("/short.mp3", "audio/mpeg", body, -1);
        start(null, url, 1, true);
        host.awaitBroadcast(PREFIX + "broadcast.DOWNLOADED");
        assertEquals(target.getAbsolutePath(), host.broadcast(PREFIX + "broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertNotNull(host.broadcast(PREFIX + "broadcast.DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));

        // A folder as the target: the file in it is named after the URL.
        host.clear();
        // start reads this field, so the next request targets the cache folder itself.
        target = Host.context().getCacheDir();
        start(null, url, 2, true);
        host.awaitBroadcast(PREFIX + "broadcast.DOWNLOADED");
        assertArrayEquals(body, Files.readAllBytes(new File(target, "short.mp3").toPath()));
    }
}
