package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a new cache map and publishes it with
 * AudioCacheService.putCache, then sends LOADED; FILE_NOT_FOUND for a missing file, ERROR for one
 * it can't read. Each carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String fileName = request.getStringExtra("com.example.audiocache.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.audiocache.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }
}
