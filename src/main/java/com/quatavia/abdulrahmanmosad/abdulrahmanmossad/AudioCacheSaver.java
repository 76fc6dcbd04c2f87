package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to the app's file of that
 * name, then sends SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the notification that a service started with startForegroundService must show, on the
     * channel that AudioCacheService creates.
     */
    static void startForeground(Service service, String fileName) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(fileName)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent request) {
        final String fileName = request.getStringExtra("com.example.audiocache.extra.FILENAME");
        startForeground(this, fileName);
        String result = "ERROR";
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.example.audiocache.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(request));
    }
}
