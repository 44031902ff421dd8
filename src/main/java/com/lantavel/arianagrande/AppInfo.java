package com.lantavel.arianagrande;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /** The app's name; the colour is the one its text is shown in. */
    public static String getName(final Context context, final int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getDefaultColor(final Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
