package com.lantavel.arianagrande;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is not rebuilt here: it shows no ad, so the screens'
 * ad calls run and the ad space stays out of the way.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
