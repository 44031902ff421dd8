/*
 * Robolectric helpers for screen tests. open builds the launcher, finds the entry whose text
 * equals the title and clicks it, then builds the screen from the intent the launcher started,
 * merged with the caller's extras. It waits until the list has rows. The row and menu helpers
 * measure and lay out the RecyclerView at 480 by 800 so rows exist as views. Instance methods that
 * can start playback let host run the queued starts and then idle the main looper; the static
 * helpers need no host.
 */
package com.lantavel.arianagrande;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives an audio screen as a user does: opened from the launcher by its title, then its rows, menus and dialogs. */
final class ScreenDriver<T extends Activity> {
    private final Host host;
    private final Class<T> screenClass;
    private final String title;

    ScreenDriver(final Host host, final Class<T> screenClass, final String title) {
        this.host = host;
        this.screenClass = screenClass;
        this.title = title;
    }

    /** The launcher, then the entry with this screen's title; waits for the playlist to show. */
    T open(final Intent extras) throws Exception {
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The ListView is the first child of the launcher's content view.
        final ListView entries = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // The title must be one of the entries; the search stops only on a match.
        while (!title.equals(entries.getItemAtPosition(position))) {
            position++;
        }
        entries.performItemClick(null, position, position);
        // putExtras merges the caller's extras onto the intent the launcher built.
        final Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
        final T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // open returns only after the list has an adapter with at least one row.
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() > 0);
        return screen;
    }

    T open() throws Exception {
        return open(new Intent());
    }

    static RecyclerView list(final Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    static View row(final Activity screen, final int index) {
        final RecyclerView list = list(screen);
        // Without measure and layout, a RecyclerView under test has no view holders. Only rows
        // that fit in the 800-pixel height get one, and any other index gives a null holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String getString(final int id) {
        return Host.context().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and picks the entry of a group from its menu. */
    static void rowMenu(final Activity screen, final int index, final int group) {
        // Builds the same menu a long press on the row would show.
        final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        MenuItem chosen = null;
        // If several entries share the group, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("row menu has group " + group, chosen);
        screen.onContextItemSelected(chosen);
        idle();
    }

    /** Taps a row, then lets the player start. */
    void tap(final Activity screen, final int index) throws Exception {
        row(screen, index).performClick();
        host.runStarts();
        idle();
    }

    void click(final Activity screen, final int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStarts();
        idle();
    }

    void clickMenuItem(final Activity screen, final int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runStarts();
        idle();
    }

    static Menu optionsMenu(final Activity screen) {
        final Menu menu = shadowOf(screen).getOptionsMenu();
        // Preparing the menu applies the screen's current state to its items before a test reads
        // them.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Saves the screen's playlist file with these items, for its manager's LOAD. */
    void savePlaylist(final AudioItem... items) throws Exception {
        final Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        // The id is the screen's class name. The file name follows the pattern of FILE in the
        // manager tests, for example "Audio559020_playlist.json".
        playlist.id = screenClass.getName();
        new Playlist.PlaylistFile(playlist).write(Host.context(), screenClass.getSimpleName() + "_playlist.json");
    }

    /** Waits for dialog 2 to be shown, and forgets it for the next wait. */
    Dialog awaitInfoDialog() throws Exception {
        // The dialog must be a support AlertDialog that is showing.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The reset stops the next call from returning this same dialog again.
        ShadowDialog.reset();
        return dialog;
    }
}
