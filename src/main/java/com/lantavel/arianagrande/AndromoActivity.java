package com.lantavel.arianagrande;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of every screen: an AppCompat activity with a toolbar. onCreate calls the screen's
 * setContentView() hook, so the screen finds its views right after; once they exist the screen
 * gets the toolbar's colours through onToolbarSwatchReady, and a moment later onDelayedAdLoad.
 * Up goes to the first parent that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells the app's theme by a word in its name. */
    public static class ThemeHelper {
        public boolean isTheme(final Context context, final String name) {
            final String theme = context.getResources().getResourceEntryName(context.getApplicationInfo().theme);
            return theme.toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colour and a text colour readable on it; -1 for none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(color, ThemeUtils.getTextColor(color));
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, 1000L);
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    /** Shows the menu that the screen inflated, unless hideMenu is set. */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean hideMenu) {
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    /** Up: a detail screen goes back; any other opens its parent, as the launcher would. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final String[] parents = getParentClassNamesArray();
            if (!isDetailActivity() && parents != null && parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
