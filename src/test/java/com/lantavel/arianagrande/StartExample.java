/*
 * Starts the launcher from a test and prints its title and every entry. If the screen system
 * property matches an entry, it clicks that entry and builds the activity named in the started
 * intent as an AndromoActivity. Once the track list has rows, it prints each track numbered from
 * 1. If the screen has a control bar, it also prints the track title, current and total time, and
 * whether play or pause shows.
 */
package com.lantavel.arianagrande;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start example, out of the default test run: starts the launcher and prints what it
 * lists; with -Dscreen=TITLE it opens that screen from the launcher and prints its track list and
 * control bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        final Host host = new Host();
        host.bindable(AudioCacheService.class, (String) null);
        host.bindable(AudioService.class, AudioService.ACTION_START);
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        final ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Launcher: " + launcher.getTitle());
        int chosen = -1;
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
            // With no screen property, getProperty gives null, which equals no entry, so only the
            // launcher list is printed.
            if (list.getItemAtPosition(i).equals(System.getProperty("screen"))) {
                chosen = i;
            }
        }
        if (chosen < 0) {
            return;
        }
        // If several entries match, the last match is opened.
        list.performItemClick(list.getChildAt(chosen), chosen, chosen);
        final Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class named in the intent's component must extend AndromoActivity, or asSubclass
        // throws.
        final AndromoActivity screen = (AndromoActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent).setup().get();
        final RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        host.await(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
        System.out.println("Screen: " + screen.getTitle());
        final AudioListAdapter adapter = (AudioListAdapter) tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final AudioItem item = (AudioItem) adapter.getItem(i);
            // The description is added only when it is non-empty, for example "  3. Tone E -
            // description" or just "  3. Tone E".
            System.out.println("  " + (i + 1) + ". " + item.title + (item.description.length() > 0 ? " - " + item.description : ""));
        }
        // The screen has a control bar only if it has a track_title view.
        if (screen.findViewById(R.id.track_title) == null) {
            return;  // a screen without a control bar
        }
        // A visible play button means playback is paused, so "(play)" is printed. The other button
        // labels are fixed text.
        System.out.println("Control bar: [" + text(screen, R.id.track_title) + "] " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  (play)" : "  (pause)") + "  (previous) (next) (shuffle) (repeat)");
    }

    private static String text(final AndromoActivity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
