package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app's services under Robolectric: creates and binds
 * AudioCacheService, hands each service that the app starts to its class, runs the main looper,
 * and records every local broadcast the app sends with the download notification it saw.
 */
final class Host {
    private static final String[][] BROADCASTS = {
        {"com.example.audiocache.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"},
        {"com.example.audiocache.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR"},
        {"com.example.audiocache.AudioCacheSaver.broadcast.", "SAVED", "ERROR"},
        {"com.example.audiocache.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR"},
        {"com.example.audiocache.AudioCacheUpdater.broadcast.", "SAVED", "ERROR"},
        {PlaylistManager.getActionPrefix() + "broadcast.",
            "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> notifications = new ArrayList<>();
    /** When set, each broadcast and notification change is also printed as it comes. */
    boolean echo;
    private final ShadowApplication shadowApp = shadowOf(app);
    private int startId;

    Host() {
        // Each test is a new process: the support library's LocalBroadcastManager singleton
        // would otherwise still hold the receivers of an earlier test's services.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Background work of AsyncTasks runs when it is handed over; results still come on the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(group[0] + group[i]);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (echo) {
                    System.out.println("broadcast    " + describe(intent));
                }
                recordNotification();
            }
        }, filter);
    }

    private void recordNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        if (notification != null) {
            String shown = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " '"
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "' "
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            if (notifications.isEmpty() || !shown.equals(notifications.get(notifications.size() - 1))) {
                notifications.add(shown);
                if (echo) {
                    System.out.println("notification " + shown);
                }
            }
        }
    }

    /** Creates AudioCacheService as Android does, and binds a client to it. */
    AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class));
        return binder.getService();
    }

    /** Hands an intent to a created service's onStartCommand, then settles. */
    void command(android.app.Service service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        settle();
    }

    /**
     * Runs the main looper and hands each service intent that the app started to a new instance
     * of its class, until nothing is left.
     */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowApp.getNextStartedService(); intent != null;
                intent = shadowApp.getNextStartedService()) {
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The short names of the recorded broadcasts' actions, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(describe(intent).split(" ")[0]);
        }
        return actions;
    }

    /** The last recorded broadcast whose short action name is given, or null. */
    Intent last(String shortAction) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (describe(broadcasts.get(i)).startsWith(shortAction + " ")) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** The action without its package, then each extra without its package. */
    static String describe(Intent intent) {
        String action = intent.getAction();
        StringBuilder text = new StringBuilder(action.substring(action.lastIndexOf('.', action.lastIndexOf(".broadcast.") - 1) + 1)
                .replace(".broadcast.", "."));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
        }
        return text.append(' ').toString();
    }
}
