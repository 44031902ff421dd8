/*
 * Runs the shared AudioScreenTest jobs on the Tones screen and adds three tests of its own. The
 * overrides tell the shared tests where this screen keeps its track-info state, which description
 * and tag keys its asset has, and how it differs from the other screens. Its own tests cover
 * cancelling a status load, a track that fails to play, and refusing to set a live stream as a
 * sound.
 */
package com.lantavel.arianagrande;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.lantavel.arianagrande.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Tones screen: the shared jobs, and the faults mended on it alone. */
public class Audio559020Test extends AudioScreenTest<Audio559020> {
    public Audio559020Test() {
        super(Audio559020.class, "Tones", "Tone A", "Tone C", "Tone E");
    }

    @Override
    Info info(final Audio559020 s) {
        // Maps this screen's fields onto Info: lastBadHtml and pendingTask fill the slots that the
        // Chimes test fills with lastHtml and trackInfoTask.
        return new Info(s.trackInfoTitle, s.trackInfoArtist, s.trackInfoAlbum, s.trackInfoYear, s.trackInfoShoutcast,
                s.trackInfoDescription, s.lastBadHtml, s.pendingTask, s.pendingItem, s.showingTrackInfo);
    }

    @Override
    String assetDescription() {
        return "A 440 Hz tone";
    }

    @Override
    int[] assetTags() {
        // Only the artist key, against three on the Chimes screen.
        return new int[] {METADATA_KEY_ARTIST};
    }

    /** This screen reads a file's tags through the song-title formatter, as it reads a stream's status. */
    @Override
    boolean tagsInTitle() {
        return true;
    }

    /** An asset it cannot open gets the empty result, so the title-only dialog, not a toast. */
    @Override
    boolean toastsUnreadableAsset() {
        return false;
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTrackInfoLoad() throws Exception {
        // A bare status line with no HTML around it.
        server.serve("/7.html", "text/html", "3,1,5,100,2,128,Live Song".getBytes("UTF-8"), 0);
        driver.savePlaylist(new AudioItem(server.url("/stream"), "Live", "", AudioItem.Type.STREAM));
        final Audio559020 screen = driver.open();
        rowMenu(screen, 0, 6);
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The task is kept so its end can be awaited after the screen has dropped it.
        final TrackInfoLoader task = screen.pendingTask;
        assertNotNull(task);
        // Cancelled while the load runs; idle() lets the cancel handling run, which must clear
        // pendingTask and close the dialog.
        progress.cancel();
        idle();
        assertNull(screen.pendingTask);
        assertFalse(progress.isShowing());
        server.release.countDown();
        // Counting down server.release and waiting for FINISHED lets the cancelled task end, so
        // anything it posts has arrived before the checks below.
        host.await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // Either no dialog opened after the progress dialog, or the newest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog() == progress || !ShadowDialog.getLatestDialog().isShowing());
        // The cancelled load did not mark the stream as bad: its status page is asked for again.
        assertNull(screen.lastBadHtml);
        rowMenu(screen, 0, 6);
        driver.awaitInfoDialog();
        assertTrue(screen.trackInfoTitle.endsWith("Live Song"));
    }

    @Test
    public void aTrackThatCannotBePlayedSaysSo() throws Exception {
        final String url = server.url("/missing.ogg");
        // The shadow player throws an IOException for this URL, so tapping the row cannot start
        // playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("not found"));
        driver.savePlaylist(new AudioItem(url, "Missing", "", AudioItem.Type.REMOTE));
        final Audio559020 screen = driver.open();
        driver.tap(screen, 0);
        assertTrue(audioService.isStopped());
        // The title row then shows the unable_to_play_track text with the track's name.
        assertEquals(Host.context().getString(R.string.unable_to_play_track, "Missing"), text(screen, R.id.track_title));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        driver.savePlaylist(new AudioItem(server.url("/stream"), "Live", "", AudioItem.Type.STREAM));
        // The write permission is granted, so the toast can only come from the stream check.
        shadowOf(Host.context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio559020 screen = driver.open();
        rowMenu(screen, 0, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // No SetRingtoneService may have been started for the stream.
        for (final Intent started : shadowOf(Host.context()).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }
}
