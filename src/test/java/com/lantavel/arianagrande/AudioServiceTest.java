/*
 * Robolectric tests that drive AudioService through start intents and read the results from the
 * service's getters, its foreground notification and its recorded local broadcasts. setUp makes
 * ShadowMediaPlayer report every track as 2000 ms long. It also records the four AudioService
 * broadcasts, gives AudioCacheService a bind target and creates the service. send puts each
 * command through Host.runStarts and then idles the main looper, so the service's posted work and
 * broadcasts are done before the next assertion. finishTrack plays a track to its end, which lets
 * the tests check what each repeat and shuffle mode does next.
 */
package com.lantavel.arianagrande;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Serves as the playlist id, and as the class name that the notification's content intent must
     * open.
     */
    private static final String ID = "com.lantavel.arianagrande.Audio559020";
    private final Host host = new Host();
    private AudioService service;

    @Before
    public void setUp() {
        // As a device would decode them: every track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_ERROR);
        // The cast turns the varargs into a one-element array holding null, so one bind intent
        // with no action is registered; without the cast the array itself would be null and the
        // loop in bindable would throw.
        host.bindable(AudioCacheService.class, (String) null);
        final AudioService created = host.create(AudioService.class);
        // The tests drive the instance that the binder refers to, reached through LocalBinder's
        // reference.
        service = (AudioService) ((LocalBinder<?>) created.onBind(new Intent())).reference.get();
    }

    /**
     * Three tracks built from the resource arrays; the tests rely on index 1 being titled "Tone C"
     * and index 2 "Tone E".
     */
    private static Playlist tones() {
        return new Playlist.PlaylistExpander(ID, "Tones").addTracks(Host.context(), R.array.Audio559020_track_files,
                R.array.Audio559020_track_titles, R.array.Audio559020_track_descriptions, R.array.Audio559020_track_types).build();
    }

    /**
     * Pass -1 as the index for actions that name no track.
     */
    private void send(final String action, final int trackIndex) throws Exception {
        Host.context().startService(new Intent(action, null, Host.context(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex));
        host.runStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void finishTrack() {
        // 2100 ms is 100 ms past the 2000 ms duration set in setUp, so the completion callback has
        // fired by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() throws Exception {
        service.setPlaylist(tones());
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The idle is needed because the position broadcast is only delivered once the main looper
        // runs.
        service.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, host.broadcast(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra("com.lantavel.arianagrande.extra.SEEK_POSITION", 0));
        send(AudioService.ACTION_PAUSE, -1);
        assertEquals("Paused", host.broadcast(AudioService.BROADCAST_STATE_CHANGED).getStringExtra("com.lantavel.arianagrande.extra.STATE"));
        // Play on the paused track resumes it where it was; a row tap starts it again.
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(700, service.getCurrentPosition());
        service.setRestorePosition(false);
        send(AudioService.ACTION_PLAY, 1);
        assertEquals(0, service.getCurrentPosition());

        send(AudioService.ACTION_STOP, -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousAndNextMoveThroughTheList() throws Exception {
        service.setPlaylist(tones());
        send(AudioService.ACTION_PLAY, 0);
        // Index 0 plus NEXT gives index 1, Tone C. Two PREVIOUS steps give 0 and then wrap to the
        // last index, 2, and the track-changed broadcast carries that 2.
        send(AudioService.ACTION_NEXT, -1);
        assertEquals("Tone C", service.getCurrentItem().title);
        send(AudioService.ACTION_PREVIOUS, -1);
        send(AudioService.ACTION_PREVIOUS, -1);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(2, host.broadcast(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        final Playlist playlist = tones();
        service.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 2);
        // The mode is changed during playback, so it is read when the track ends rather than when
        // it started.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // Index 2 is the last, so ALL_TRACKS wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback instead of wrapping.
        send(AudioService.ACTION_PLAY, 2);
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() throws Exception {
        final Playlist playlist = tones();
        // The playlist is shuffled from index 1 before the service gets it.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 1);
        final Set<Integer> played = new HashSet<>();
        // add returns false on a repeated index, so the loop ends either when playback stops or
        // when a track comes round again. The two assertions after it fail unless all three
        // indices were played exactly once and the player then stopped.
        while (service.isPlaying() && played.add(playlist.getCurrentIndex())) {
            finishTrack();
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2)), played);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void playWithALoadIntentPlaysThatPlaylistOnceLoaded() throws Exception {
        // The service gets no playlist directly. It must run the load PendingIntent for the named
        // file, wait for the playlist with this id, and then play index 2. await keeps running
        // starts and the looper until playback begins.
        new Playlist.PlaylistFile(tones()).write(Host.context(), "Audio559020_playlist.json");
        final PendingIntent load = PendingIntent.getService(Host.context(), 1,
                Audio559020_PlaylistManager.createLoadIntent(Host.context(), "Audio559020_playlist.json"), 0);
        Host.context().startService(new Intent(AudioService.ACTION_PLAY, null, Host.context(), AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
                .putExtra("com.lantavel.arianagrande.extra.PLAYLIST_MANAGER_PREFIX", Audio559020_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
        host.await(service::isPlaying);
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void trackThatCannotBeOpenedEndsInAnError() throws Exception {
        final String url = "http://localhost/missing.mp3";
        // ShadowMediaPlayer throws this IOException when the service sets this source, so the one
        // REMOTE track cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        final Playlist playlist = new Playlist(new ArrayList<>(Collections.singletonList(new AudioItem(url, "Gone", "", AudioItem.Type.REMOTE))));
        playlist.id = ID;
        service.setPlaylist(playlist);
        send(AudioService.ACTION_PLAY, 0);
        // The error message has to name the track's title.
        assertTrue(host.broadcast(AudioService.BROADCAST_ERROR).getStringExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE").contains("Gone"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }
}
