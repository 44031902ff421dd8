/*
 * Static helpers that read colours and resource ids from the current theme and pick readable text
 * colours for an ARGB value.
 */
package com.lantavel.arianagrande;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, or 0. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another one ends at the
        // final resource id; an attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The colorPrimary of a theme. */
    public static int getThemeColor(final Context context, final int themeResId) {
        final TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
        final int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** White on a dark colour, black on a light one. */
    public static int getTextColor(final int backgroundColor) {
        // Weighted brightness from 0 to 255: grey 128,128,128 scores 128, under 140, so white
        // text; yellow 255,255,0 scores about 226, so black.
        final double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor);
        return luminance < 140 ? Color.WHITE : Color.BLACK;
    }

    /** The active colour at half strength. */
    public static int getInactiveColor(final int backgroundColor, final int activeColor) {
        // Keeps the RGB of activeColor and sets alpha to 0x80, 128 of 255: 0xFF3366CC becomes
        // 0x803366CC.
        return (activeColor & 0x00FFFFFF) | 0x80000000;
    }
}
