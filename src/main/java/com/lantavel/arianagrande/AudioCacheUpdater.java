package com.lantavel.arianagrande;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (EXTRA_KEY, PATH) in a cache file other than the
 * current one, in its registered map or else in the file itself, and saves that file. The reply,
 * SAVED or ERROR, carries the request's extras, the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground at once. */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.lantavel.arianagrande.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setPath(key, intent.getStringExtra("com.lantavel.arianagrande.extra.PATH"));
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            map.save(file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.lantavel.arianagrande.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
