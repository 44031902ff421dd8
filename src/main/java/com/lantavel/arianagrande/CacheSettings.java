/*
 * Answers the two checks a download needs: whether external storage is mounted and whether a
 * connected network is present.
 */
package com.lantavel.arianagrande;

import android.os.Environment;

public final class CacheSettings {
    private CacheSettings() {
    }

    /** The download cache lives on external storage. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return NetworkUtils.isOnline();
    }
}
