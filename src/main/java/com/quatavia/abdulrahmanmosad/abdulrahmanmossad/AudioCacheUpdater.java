package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was queued for (AUDIO_CACHE_FILENAME) when
 * that is no longer the current one: KEY is marked downloaded at PATH in that file's map, taken
 * from memory or read from the file, and the file is written. Sends SAVED, or ERROR, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.example.audiocache.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        AudioCacheSaver.startForeground(this, fileName);
        String result = "ERROR";
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = AudioCacheMap.load(file);
            }
            final String key = request.getStringExtra(EXTRA + "KEY");
            cache.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            cache.save(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.audiocache.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }
}
