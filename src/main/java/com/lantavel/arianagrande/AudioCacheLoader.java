/*
 * Runs on the IntentService worker thread, one intent at a time. It loads the named cache file
 * into a map sized by AudioCacheService's default and registers it there. It reports the outcome
 * in a local broadcast, with the file name and the merge flag added.
 */
package com.lantavel.arianagrande;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files directory and registers its map under
 * that name, then answers LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // getFileStreamPath resolves the name inside the app's private files directory; a missing
        // file skips loading and keeps FILE_NOT_FOUND.
        final File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                // A read or parse failure throws before registerMap runs, so nothing is registered
                // for this name by this request.
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The result word ends the action, so receivers filter on one of three actions rather than
        // reading a result extra.
        final Intent broadcastIntent = new Intent("com.lantavel.arianagrande.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A request that lacked the flag is answered with false.
        broadcastIntent.putExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lantavel.arianagrande.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
