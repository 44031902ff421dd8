/*
 * Robolectric tests that drive the playlist manager services only through startService intents.
 * They check the results through recorded broadcasts, the status from readStatus and the static
 * current playlist. Actions are PREFIX plus "action." plus a name, and extras are EXTRA plus a
 * name. expandAndSave and loadStatus build the state the load and save tests share: the playlist
 * file FILE in the app's files directory. The cancel tests put a named pipe made by mkfifo where a
 * load reads, so the load blocks until the test writes to it. These tests need the mkfifo command
 * on the machine running them.
 */
package com.lantavel.arianagrande;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.lantavel.arianagrande.Audio559020.PlaylistManager.";
    /**
     * Unlike actions and broadcasts, extras share one namespace across every manager.
     */
    private static final String EXTRA = "com.lantavel.arianagrande.PlaylistManager.extra.";
    private static final String FILE = "Audio559020_playlist.json";
    /** Each screen's manager, and how the screen hands it the playlist to expand. */
    private static final Object[][] MANAGERS = {
        {Audio559020_PlaylistManager.class, (Consumer<Playlist>) Audio559020_PlaylistManager::setCurrentPlaylist},
        {Audio559024_PlaylistManager.class, (Consumer<Playlist>) Audio559024_PlaylistManager::setCurrentPlaylist},
        {Audio559032_PlaylistManager.class, (Consumer<Playlist>) Audio559032_PlaylistManager::setCurrentPlaylist},
        {Audio559045_PlaylistManager.class, (Consumer<Playlist>) Audio559045_PlaylistManager::setLoadedPlaylist},
        {Audio559057_PlaylistManager.class, (Consumer<Playlist>) Audio559057_PlaylistManager::setCurrentPlaylist},
        {Audio559062_PlaylistManager.class, (Consumer<Playlist>) Audio559062_PlaylistManager::setCurrentPlaylist},
        {Audio559066_PlaylistManager.class, (Consumer<Playlist>) Audio559066_PlaylistManager::setLoadedPlaylist},
    };
    private final Host host = new Host();

    @Before
    public void setUp() {
        // These are the five broadcasts the tests later read back with host.broadcast and wait on.
        host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private static Intent request(final String action) {
        // The explicit component sends every request to the Audio559020 manager, whatever the
        // action.
        return new Intent(PREFIX + "action." + action, null, Host.context(), Audio559020_PlaylistManager.class);
    }

    /** What the screen hands the manager before an expand: the empty playlist with its id. */
    private static void setScreenPlaylist() {
        // This id is what PLAYLIST_EXPANDED and PLAYLIST_LOADED later carry in PLAYLIST_ID.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.lantavel.arianagrande.Audio559020", "Tones");
        Audio559020_PlaylistManager.setCurrentPlaylist(expander.build());
    }

    private void expandAndSave() throws Exception {
        setScreenPlaylist();
        // The four resource arrays supply the tracks. SAVE_AFTER_EXPANDING also writes FILE, so
        // the wait below is for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
        Host.context().startService(request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio559020_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio559020_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio559020_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio559020_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    private String loadStatus(final long maxAge) throws Exception {
        // Clearing drops broadcasts from an earlier load in the same test, such as the NOT_FOUND
        // before the STALE check, which would otherwise satisfy the wait at once.
        host.clear();
        // MAX_AGE_MILLISECS is the oldest saved file the load accepts, judged by what the tests
        // see: 86400000 gives FRESH, and 10 after a 20 ms sleep gives STALE.
        Host.context().startService(request("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Waiting for both a status other than LOADING and a result broadcast makes the status
        // read below final, and lets callers inspect the broadcast.
        host.await(() -> Audio559020_PlaylistManager.readStatus(Host.context()) != PlaylistStatus.LOADING
                && (host.broadcast(PREFIX + "broadcast.PLAYLIST_LOADED") != null
                || host.broadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED") != null
                || host.broadcast(PREFIX + "broadcast.ERROR") != null));
        return Audio559020_PlaylistManager.readStatus(Host.context()).name();
    }

    @Test
    public void expandTurnsThePlaylistEntryIntoItsTracksAndSavesThem() throws Exception {
        expandAndSave();
        final Intent expanded = host.broadcast(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("com.lantavel.arianagrande.Audio559020", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist playlist = Audio559020_PlaylistManager.getCurrentPlaylist();
        // The Audio559020 arrays give three tracks. Checking indexes 0 and 2 shows both the order
        // and the last entry.
        assertEquals(3, playlist.size());
        assertEquals("Audio559020/tone_a.ogg", playlist.getItem(0).location);
        assertEquals("Audio559020/tone_e.ogg", playlist.getItem(2).location);
        assertEquals("Tone E", playlist.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio559020_PlaylistManager.readStatus(Host.context()));
        assertTrue(Host.context().getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadReadsAFreshSavedPlaylist() throws Exception {
        expandAndSave();
        // Clearing the static playlist forces the load to read FILE; otherwise the title check
        // below could pass from memory.
        Audio559020_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, well above the age of a file saved moments ago.
        assertEquals("FRESH", loadStatus(86400000L));
        final Intent loaded = host.broadcast(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("com.lantavel.arianagrande.Audio559020", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Tone E", Audio559020_PlaylistManager.getCurrentPlaylist().getItem(2).title);
    }

    @Test
    public void loadRefusesAStaleMissingOrUnreadablePlaylist() throws Exception {
        // No file has been saved yet in this test, so the load reports NOT_FOUND both in its
        // status and in the broadcast's STATUS extra.
        assertEquals("NOT_FOUND", loadStatus(0));
        assertEquals("NOT_FOUND", host.broadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        // The 20 ms sleep makes the saved file older than the 10 ms limit used next.
        Thread.sleep(20);
        assertEquals("STALE", loadStatus(10));
        assertEquals("STALE", host.broadcast(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Mode 0 (MODE_PRIVATE) replaces the saved playlist with text that cannot be parsed, which
        // the load reports as ERROR_LOADING.
        try (FileOutputStream out = Host.context().openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", loadStatus(0));
    }

    @Test
    public void cancelEndsALoadInProgress() throws Exception {
        // A named pipe holds the load in its read until the test writes, so the cancel arrives
        // while the file is being read.
        final File file = Host.context().getFileStreamPath(FILE);
        // The files directory may not exist yet, and mkfifo does not create parent directories.
        file.getParentFile().mkdirs();
        // An exit code of 0 confirms the pipe exists before the load tries to read it.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Host.context().startService(request("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        Host.context().startService(request("CANCEL"));
        // Both starts are queued first and then run together, so CANCEL is delivered while LOAD is
        // blocked reading the pipe.
        host.runStarts();
        // Opening the pipe for writing and sending valid JSON unblocks the read. The expected
        // result is still CANCELLED_LOADING rather than a load.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"timestamp\":1,\"playlist\":{}}".getBytes("UTF-8"));
        }
        host.awaitBroadcast(PREFIX + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", host.broadcast(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * On every manager, a cancel reaches an expand still queued behind a load that a named pipe
     * holds in its read: the expand reports its cancel once, and the save queued after it runs.
     */
    @Test
    public void cancelReachesAnExpandStillQueuedOnEveryManager() throws Exception {
        // All seven managers run inside one test with one host, so each pass records broadcasts
        // under its own prefix.
        for (final Object[] manager : MANAGERS) {
            final Class<?> managerClass = (Class<?>) manager[0];
            // For example, Audio559045_PlaylistManager gives
            // "com.lantavel.arianagrande.Audio559045.PlaylistManager.".
            final String prefix = managerClass.getName().replace('_', '.') + ".";
            host.record(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_SAVED");
            ((Consumer<Playlist>) manager[1]).accept(new Playlist.PlaylistExpander("com.lantavel.arianagrande.Audio559020", "Tones").build());
            // Naming the pipe after the manager class gives each pass a new path, since a pipe
            // from an earlier pass still exists.
            final File file = Host.context().getFileStreamPath(managerClass.getSimpleName());
            file.getParentFile().mkdirs();
            assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
            // LOAD reads the pipe, so EXPAND and SAVE queue behind it. CANCEL is sent last, after
            // both are queued.
            for (final String action : new String[] {"LOAD", "EXPAND", "SAVE", "CANCEL"}) {
                Host.context().startService(new Intent(prefix + "action." + action, null, Host.context(), managerClass)
                        .putExtra(EXTRA + "FILENAME", "LOAD".equals(action) ? file.getName() : FILE));
            }
            host.runStarts();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("{\"timestamp\":1,\"playlist\":{}}".getBytes("UTF-8"));
            }
            // PLAYLIST_SAVED shows that the SAVE queued after the cancelled EXPAND still ran.
            host.awaitBroadcast(prefix + "broadcast.PLAYLIST_SAVED");
            // The manager's name is the assertion message, so a failure shows which of the seven
            // broke.
            assertEquals(managerClass.getSimpleName(), "CANCELLED_EXPANDING",
                    host.broadcast(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * A PLAY of a screen's playlist whose load intent is its manager's EXPAND, with the playlist
     * handed over as each screen does before an expand: the player plays the expanded playlist.
     */
    @Test
    public void playWithAnExpandAsItsLoadIntentPlaysTheExpandedPlaylistOnEveryManager() throws Exception {
        // Robolectric's MediaInfo(2000, 0) gives every source a 2000 ms duration and no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host.bindable(AudioCacheService.class, (String) null);
        final AudioService player = host.create(AudioService.class);
        final Resources resources = Host.context().getResources();
        for (final Object[] manager : MANAGERS) {
            final Class<?> managerClass = (Class<?>) manager[0];
            // For example, Audio559045_PlaylistManager gives the screen "Audio559045".
            final String screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
            final String prefix = managerClass.getName().replace('_', '.') + ".";
            ((Consumer<Playlist>) manager[1]).accept(new Playlist.PlaylistExpander("com.lantavel.arianagrande." + screen, screen).build());
            final Intent expand = new Intent(prefix + "action.EXPAND", null, Host.context(), managerClass);
            for (final String list : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // "FILES" becomes "Audio559045_track_files", and "TRACK_TYPES" becomes
                // "track_types", then "types", giving "Audio559045_track_types".
                final String name = screen + "_track_" + list.toLowerCase().replace("track_", "");
                expand.putExtra(EXTRA + list + "_RES_ID", resources.getIdentifier(name, "array", Host.context().getPackageName()));
            }
            host.record(prefix + "broadcast.PLAYLIST_EXPANDED");
            // The player receives the expand wrapped as a PendingIntent to fire. Reusing request
            // code 1 on each pass still gives distinct PendingIntents, because the expand actions
            // differ per manager.
            Host.context().startService(new Intent(AudioService.ACTION_PLAY, null, Host.context(), AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.lantavel.arianagrande." + screen)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Host.context(), 1, expand, 0)));
            host.awaitBroadcast(prefix + "broadcast.PLAYLIST_EXPANDED");
            // The id check is needed because the player is still playing the previous pass's
            // playlist, for example "...Audio559045", until the new one takes over.
            host.await(() -> player.isPlaying() && player.getPlaylist().id.endsWith(screen));
            // Index 2 matches the EXTRA_TRACK_INDEX sent with PLAY.
            assertEquals(screen, 2, player.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAMissingName() throws Exception {
        setScreenPlaylist();
        Host.context().startService(request("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        host.awaitBroadcast(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertTrue(Host.context().getFileStreamPath(FILE).exists());

        // A SAVE without FILENAME is reported as ERROR_SAVING in an ERROR broadcast.
        Host.context().startService(request("SAVE"));
        host.awaitBroadcast(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", host.broadcast(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // With no current playlist, EXPAND has nothing to expand and reports ERROR_EXPANDING.
        Audio559020_PlaylistManager.setCurrentPlaylist(null);
        Host.context().startService(request("EXPAND"));
        host.awaitBroadcast(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", host.broadcast(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNotNull(host.broadcast(PREFIX + "broadcast.ERROR"));
    }
}
