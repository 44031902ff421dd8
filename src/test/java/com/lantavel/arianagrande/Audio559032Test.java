/*
 * Tests the Bells screen directly under Robolectric, without the shared AudioScreenTest base. Each
 * test gets shadow media players with a fixed duration, bindable cache and audio services, and a
 * fresh loopback server that tearDown closes; ScreenDriver opens the screen and drives its rows
 * and menus. The cases follow the playlist manager's expand, save and load broadcasts across two
 * openings and playback from a tap. They also cover the track-info dialog for an asset, a remote
 * file and a live stream, the fallback after a failed status page, and the toast for an asset that
 * cannot be opened.
 */
package com.lantavel.arianagrande;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lantavel.arianagrande.ScreenDriver.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio559032Test {
    private static final String BROADCAST = Audio559032_PlaylistManager.BROADCAST_PREFIX;
    private final Host host = new Host();
    private AudioService audioService;
    private LoopbackServer server;
    private final ScreenDriver<Audio559032> driver = new ScreenDriver<>(host, Audio559032.class, "Bells");

    @Before
    public void setUp() throws Exception {
        // MediaInfo takes the duration and the preparation delay, so every source is 2000 ms long
        // and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.bindable(AudioCacheService.class, (String) null);
        // audioService is kept so the tests can check what it plays.
        audioService = host.bindable(AudioService.class, AudioService.ACTION_START);
        server = new LoopbackServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String text(final Dialog dialog, final int id) {
        final TextView view = (TextView) dialog.findViewById(id);
        // A hidden view counts as empty, so an expected "" passes whether the field is blank or
        // not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void playlistIsExpandedSavedAndThenLoadedThroughItsManager() throws Exception {
        // Recording starts before the screen opens, so the first opening's broadcasts are caught.
        host.record(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_SAVED");
        final Audio559032 screen = driver.open();
        assertEquals("Bells", screen.getTitle().toString());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Chime D", ((TextView) row(screen, 2).findViewById(R.id.title)).getText().toString());
        assertNotNull(host.broadcast(BROADCAST + "PLAYLIST_EXPANDED"));
        // Saving can come after open returns, so it is awaited rather than looked up.
        host.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");

        // Opened again, the screen loads the saved file, and saves it when it stops.
        host.clear();
        // A second activity with the same intent; setup() takes it through create, start and
        // resume.
        final ActivityController<Audio559032> again = Robolectric.buildActivity(Audio559032.class, screen.getIntent()).setup();
        // Loading is asynchronous, so the test waits until the adapter holds the three rows.
        host.await(() -> list(again.get()).getAdapter() != null && list(again.get()).getAdapter().getItemCount() == 3);
        assertNotNull(host.broadcast(BROADCAST + "PLAYLIST_LOADED"));
        assertNull(host.broadcast(BROADCAST + "PLAYLIST_EXPANDED"));
        // Stopping the screen saves the playlist again.
        again.pause().stop();
        host.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");
    }

    @Test
    public void rowTapPlaysTheTrack() throws Exception {
        final Audio559032 screen = driver.open();
        driver.tap(screen, 1);
        assertTrue(audioService.isPlaying());
        assertEquals("Chime B", audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAnAssetShowsArtistAlbumAndGenre() throws Exception {
        // Tags are keyed by the asset's data source; artist, album and genre are set, year is not.
        final DataSource source = AudioScreenTest.assetSource("Audio559032/chime_g.ogg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        final Audio559032 screen = driver.open();
        rowMenu(screen, 0, 6);
        // The first dialog shown is the ProgressDialog for the tag load.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof android.app.ProgressDialog);
        final Dialog info = driver.awaitInfoDialog();
        assertEquals("Chime G", text(info, R.id.title_text));
        assertEquals("Test Chimes", text(info, R.id.artist_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("Ambient", text(info, R.id.genre_text));
        assertEquals("A 392 Hz chime", text(info, R.id.description_text));
        // The finished load leaves no pending task behind.
        assertNull(screen.pendingTask);
    }

    @Test
    public void trackInfoOfARemoteFileAndOfALiveStream() throws Exception {
        final String file = server.url("/song.ogg");
        // The key includes an empty header map, matching the setDataSource(url, headers) call that
        // StreamMetadataTask makes, so the shadow finds these tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // The status line is wrapped in HTML, which the loader strips before splitting.
        server.serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Live Song</body></html>".getBytes("UTF-8"), -1);
        driver.savePlaylist(new AudioItem(file, "Remote", "", AudioItem.Type.REMOTE),
                new AudioItem(server.url("/stream"), "Live", "", AudioItem.Type.STREAM));
        final Audio559032 screen = driver.open();

        rowMenu(screen, 0, 6);
        Dialog info = driver.awaitInfoDialog();
        assertEquals("Remote", text(info, R.id.title_text));
        assertEquals("Remote Artist", text(info, R.id.artist_text));
        info.dismiss();

        // Dialog 2 is kept, and the status load's result refills it.
        rowMenu(screen, 1, 6);
        info = driver.awaitInfoDialog();
        // The title text holds the item title, a blank line, then the song; the system line
        // separator becomes \n so the check holds on any platform.
        assertEquals("Live\n\nLive Song", text(info, R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
        assertEquals("", text(info, R.id.artist_text));
        final String status = text(info, R.id.shoutcast_text);
        // 3 current and 2 unique listeners and 128 kbps come from the first, fifth and sixth
        // fields of the status line.
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 3 (2 unique)") && status.contains("128 kbps"));
    }

    @Test
    public void aStreamWhoseStatusFailedShowsItsTitleAloneAndIsNotAskedAgain() throws Exception {
        // The body has no commas, so it splits into one field and the loader reports
        // ERROR_NOT_A_STATUS_PAGE; the screen then holds the stream's URL in errorMessage.
        server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes("UTF-8"), -1);
        driver.savePlaylist(new AudioItem(server.url("/stream"), "Silent", "Quiet", AudioItem.Type.STREAM));
        final Audio559032 screen = driver.open();
        rowMenu(screen, 0, 6);
        driver.awaitInfoDialog().dismiss();
        assertEquals(server.url("/stream"), screen.errorMessage);

        // With the server closed a second load could not succeed; the checks below show that none
        // is started.
        server.close();
        rowMenu(screen, 0, 6);
        // Shown at once by the fallback, with no load started.
        final Dialog info = ShadowDialog.getLatestDialog();
        // The dialog is an AlertDialog that is already showing, not a progress dialog.
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        assertNull(screen.pendingTask);
        assertEquals("Silent", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        assertEquals("Quiet", text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedGetsTheErrorToast() throws Exception {
        // No asset exists at this path.
        driver.savePlaylist(new AudioItem("Audio559032/missing.ogg", "Missing", "", AudioItem.Type.ASSET));
        final Audio559032 screen = driver.open();
        rowMenu(screen, 0, 6);
        // This screen toasts an asset it cannot open, where Tones shows the title-only dialog.
        assertEquals(getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        // No item is left waiting for a result.
        assertNull(screen.pendingItem);
    }
}
