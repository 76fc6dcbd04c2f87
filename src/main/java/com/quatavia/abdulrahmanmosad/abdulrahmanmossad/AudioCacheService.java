package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android Service that manages caching and downloading of audio files.
 *
 * Keeps named cache maps in memory, downloads audio files through {@link FileDownloader},
 * and saves/loads cache maps through {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 * Progress and results are sent as local broadcasts.
 *
 * Lifecycle:
 * - Start the service with an action intent (START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD, DELETE).
 * - Bind to this service to access the full AudioCacheApi.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /** Capacity passed to new cache maps. */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Returns the capacity used for new cache maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Broadcast receiver for file downloader operations.
     *
     * Receives broadcasts from {@link FileDownloader} and dispatches them
     * as AudioCacheService-specific broadcasts with per-item status tracking.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME");
            // A downloader broadcast belongs to the current cache when its AUDIO_CACHE_FILENAME
            // tag equals currentFileName. The tag comes from queueDownload, which stamps each
            // request with the file name current at the time. Broadcasts with no tag never match.
            final boolean isCacheFile = fileName != null && fileName.equals(currentFileName);

            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheFile || cache.isDownloaded(fromUri))) {
                    final String toPath = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Recorded as pending even when the download was not queued by this service,
                    // so its later DOWNLOADED, CANCELLED or ERROR broadcast takes the pending
                    // branch.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean cleanup = isCacheFile || cache.isDownloaded(fromUri);
                    if (cleanup) {
                        final String toPath = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // A cancelled PendingIntent is skipped without a report.
                            final PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                            if (autoPlayPendingIntent != null) {
                                try {
                                    autoPlayPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL is removed from pendingUrls below, because isPending
                        // only looks in that set and would return false afterwards.
                        boolean isPendingDownload = isCacheFile || isPending(fromUri);
                        // The set is dropped when it empties. isPending treats null as "nothing
                        // pending", and addPendingUrl recreates the set on demand.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isPendingDownload) {
                            // The count is clamped at zero, so extra completions cannot drive it
                            // negative. Reaching zero flushes unsaved changes and removes the
                            // notification, because stopForeground(true) also removes it.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every download not tagged with the current cache file, whether or
                    // not the branch above ran. AudioCacheUpdater then records it in the cache
                    // file it was queued for. A null or empty tag is dropped by startUpdater.
                    if (!isCacheFile) {
                        final String toPath = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                        startUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.example.audiocache.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheFile || cache.isDownloaded(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.example.audiocache.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.example.audiocache.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.example.audiocache.extra.TO_PATH");
                    String contentText = toPath != null ? fileNameOf(toPath) : "";
                    // Byte counts are cast to int for the progress bar, so they are meaningful
                    // only up to Integer.MAX_VALUE bytes.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example.audiocache.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheFile || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The count is only decremented for downloads tracked as pending, or tagged
                    // with the current cache file.
                    if (isCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.audiocache.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheFile || cache.isDownloaded(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.example.audiocache.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // With a message, FILE is the URI and ERROR_MESSAGE the message. Without
                        // one, broadcastError sends an empty FILE.
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Broadcast receiver for cache loading operations.
     *
     * Receives broadcasts from {@link AudioCacheLoader} when a cache file
     * has been loaded, was not found, was cancelled or failed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audiocache.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = mergeCache(fileName);
                        if (merged) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // merge is true so entries collected in the in-memory map while the load
                        // ran are merged into the loaded map, when the two are different objects.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared so a later startLoad of the same name is not skipped as already
                        // loading.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file than the current one: its loaded map stays in memory under
                        // its name, for a later switchCache.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                // Only the load this service is tracking is reported. Results for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is only recorded in preferences. No error is
                    // broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // Errors while merging are ignored.
            if ("com.example.audiocache.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are not reported.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Broadcast receiver for cache saving operations.
     *
     * Receives broadcasts from {@link AudioCacheSaver} when a cache file
     * has been saved, cancelled, or encountered an error.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audiocache.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamped with the time the save started, so a change made while the saver was
                    // writing still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load queued behind a save starts once the save ends, whether it was saved,
                    // cancelled or failed. savingFileName is cleared first.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.example.audiocache.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Broadcast receiver for cache updater operations.
     *
     * Receives broadcasts from {@link AudioCacheUpdater} when a cache file
     * has been updated, cancelled, or encountered an error.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.audiocache.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayPendingIntent = intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                        if (autoPlayPendingIntent != null) {
                            try {
                                autoPlayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URL is removed from pendingUrls, because isPending only
                    // looks in that set and would return false afterwards.
                    boolean isPendingDownload = isPending(fromUri);
                    if (isPendingDownload) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.KEY");
                // Only updates this service tracks as pending change the count.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * The name of the currently loaded cache file.
     * Empty string when no cache is loaded.
     */
    String currentFileName = "";
    /**
     * Time (milliseconds) of the last data change.
     * Compared against lastSaveTime to detect pending changes.
     */
    private long lastChangeTime;
    /**
     * Time (milliseconds) of the last successful save.
     * Compared against lastChangeTime to detect pending changes.
     */
    private long lastSaveTime;
    /**
     * Time (milliseconds) the running save started. It becomes lastSaveTime once it is saved.
     */
    private long saveStartTime;
    /**
     * File name currently being saved, or empty string if no save is in progress.
     */
    private String savingFileName;
    /**
     * A file name queued for loading after a pending save completes.
     */
    private String pendingLoadFileName = "";
    /**
     * File name currently being loaded, or empty string if no load is in progress.
     */
    private String loadingFileName;
    /**
     * Cache maps by file name, shared by all instances of the service. It is null until the first
     * putCache, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> s_cacheMaps;
    /**
     * Optional status listener for external callers.
     * Forwards status change events alongside the internal status tracking.
     */
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of currently active download operations.
     * Incremented by queueDownload(), decremented when downloads
     * complete, error, or are cancelled. When it reaches zero,
     * pending saves are flushed and the service stops being a foreground service.
     */
    private int activeDownloads;
    /**
     * URLs with downloads queued or running in this service.
     * Lazily initialized when needed.
     */
    private Set<String> pendingUrls;
    /**
     * Deletion listener for cache map deletions.
     * Broadcasts the result of each deletion
     * via {@link AudioCacheMap.DeleteListener#onDeleteResult}.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                // A failed delete is reported as an error for the key, with a message naming the
                // path.
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The current cache map instance.
     * Switched when a different cache filename is loaded.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Internal status listener for the cache map.
     * Records status changes, sends local broadcasts, and forwards
     * to the optional external {@code statusListener}.
     */
    private StatusListener internalStatusListener = new StatusListener() {

        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Every status change marks the cache as unsaved. Later changes are then flushed by
            // saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Starts the service as a foreground service with the download notification.
     * Increments the active download count.
     *
     * @param notification the notification to display
     */
    private void startDownloadForeground(Notification notification) {
        // Counted before startForeground. The receivers decrement this on each finished, cancelled
        // or failed pending download. When it reaches zero they save and stop foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Merges the current cache into the cache map loaded from another cache file,
     * makes that map current, then deletes the file from disk.
     *
     * @param fileName the cache filename to merge and delete
     * @return true if merged, false if skipped
     */
    private boolean mergeCache(String fileName) {
        // The current file is never merged into itself, and an empty name is ignored. A map must
        // already be in memory under fileName, otherwise nothing happens and false is returned.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap otherCache = getCache(fileName);
        if (otherCache != null) {
            if (otherCache != null) {
                // The merged map takes over this service's listeners, so its deletions and status
                // changes reach the same broadcasts as before.
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = internalStatusListener;
                if (!(otherCache == cache || cache == null)) {
                    // Entries of the current map are merged into the other map. The other map then
                    // becomes the current one.
                    otherCache.merge(cache);
                }
                cache = otherCache;
                // Stored under the current file name, not fileName. The entry for fileName is
                // removed below, so only the current name refers to the merged data.
                putCache(currentFileName, cache);
            }
            File file = getFileStreamPath(fileName);
            String filePath = file.getAbsolutePath();
            if (file.exists()) {
                // Deleted asynchronously. The result is ignored.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onFileDeleted(boolean deleted) {
                    }
                }).execute(filePath);
            }
            // Recorded as not found, because the file has been merged away and is being deleted.
            markNotFound(AudioCacheService.this, fileName);
            if (!(fileName == null || fileName.length() <= 0 || s_cacheMaps == null)) {
                s_cacheMaps.remove(fileName);
                return true;
            }
            return true;
        }
        return false;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Broadcasts that a download request was skipped because the file is already cached.
     *
     * @param fromUri the cached URI
     * @param toPath  the local file path
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the in-memory cache has been modified since the last
     * successful save.
     *
     * @return true if lastChangeTime is greater than lastSaveTime
     */
    private boolean hasUnsavedChanges() {
        // The comparison is strict. A change and a save stamped in the same millisecond count as
        // saved. For example, a change at 1000 and a save at 1000 give false, and a change at 1001
        // gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder for later
     * notifications. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last separator. Backslash is tried only when there is no forward
     * slash. For example, "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", "abc" gives
     * "abc", and "/a/" gives "".
     */
    private static String fileNameOf(String toPath) {
        if (toPath == null) {
            return "";
        }
        int index = toPath.lastIndexOf('/');
        if (index < 0) {
            index = toPath.lastIndexOf('\\');
        }
        if (index >= 0) {
            return toPath.substring(index + 1);
        }
        return toPath;
    }

    /**
     * Starts the AudioCacheUpdater service to mark a downloaded file in the given cache file.
     *
     * @param cacheFileName  the cache file name the download belongs to
     * @param fromUri        the URI of the downloaded file
     * @param toPath         the local path to the downloaded file
     * @param downloadIntent the download broadcast whose extras are copied
     */
    private void startUpdater(String cacheFileName, String fromUri, String toPath, Intent downloadIntent) {
        // All three values must be non-empty, otherwise no update is started.
        if (cacheFileName != null && !cacheFileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent intent = new Intent("com.example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                // The download broadcast's extras are copied first, so values such as AUTOPLAY and
                // AUTOPLAY_INTENT travel with the request. The three puts below come after, so
                // they override same-named keys from the copy.
                intent.putExtras(downloadIntent.getExtras());
            }
            intent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.example.audiocache.extra.KEY", fromUri);
            intent.putExtra("com.example.audiocache.extra.PATH", toPath);
            // On Android O and later, a service started this way must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores an AudioCacheMap in the static cache.
     *
     * Passing null removes the entry for the given name.
     *
     * @param fileName the cache file name
     * @param cache    the cache map to store, or null to remove
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored. A null cache removes the entry for the name.
        if (!(fileName == null || fileName.length() <= 0)) {
            if (s_cacheMaps == null) {
                s_cacheMaps = new ConcurrentHashMap<>();
            }
            if (s_cacheMaps != null) {
                if (cache != null) {
                    s_cacheMaps.put(fileName, cache);
                    return;
                }
                s_cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Marks a cache file as not found in SharedPreferences.
     *
     * @param context  the context to access SharedPreferences
     * @param fileName the cache file name to mark
     */
    private static void markNotFound(Context context, String fileName) {
        if (!(fileName == null || fileName.length() <= 0)) {
            // Each file gets its own key, "notfound_" followed by the file name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the AudioCacheSaver service to persist cache data for a specific file.
     *
     * Skipped if saving is already in progress for the same filename,
     * or if fileName is invalid or the cache map is null.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (!(fileName == null || fileName.length() <= 0) && cache != null) {
            // Only one saving name is tracked. Asking to save the same name again while it is
            // saving is skipped. Asking for another name replaces savingFileName, and results for
            // the earlier name then no longer match in the saver receiver.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is published under its name before the saver starts, because the intent
                // carries only the file name.
                putCache(fileName, cache);
                intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Retrieves an AudioCacheMap from the static cache.
     *
     * @param fileName the cache file name
     * @return the cache map, or null if not found or fileName is invalid
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && s_cacheMaps != null) {
            return s_cacheMaps.get(fileName);
        }
        return null;
    }


    /**
     * Starts the AudioCacheSaver service to save the current in-memory
     * cache data to disk.
     *
     * When complete, the saver broadcasts its SAVED action.
     *
     * @param fileName the cache file name to save to
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Sets the priority of a cache item.
     *
     * @param key      the item key (usually a URI)
     * @param priority the new priority value
     */
    public final void setItemPriority(String key, int priority) {
        if (cache != null) {
            cache.setPriority(key, priority);
        }
    }

    /**
     * Sets the priority and status of a cache item.
     *
     * @param key      the item key (usually a URI)
     * @param priority the new priority value
     * @param status   the new status value
     */
    public final void setItemPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        if (cache != null) {
            cache.setPriorityAndStatus(key, priority, status);
        }
    }

    /**
     * Sets the optional status listener that status changes are forwarded to.
     *
     * @param listener the listener, or null for none
     */
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Sets the status of a cache item.
     *
     * @param key    the item key (usually a URI)
     * @param status the new status value
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Broadcasts that a file was downloaded from the given URI.
     *
     * @param fromUri the source URI that was downloaded
     * @param toPath  the local file path where the file was saved
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a download has started.
     *
     * @param fromUri the source URI being downloaded
     * @param toPath  the local file path being written
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current cache map to the file with the given name.
     *
     * If the named cache already exists in memory, it is reused.
     * If it does not exist, a new empty cache map is created and a
     * load of the file is started.
     *
     * @param fileName the new cache filename
     * @param merge    true to merge the current cache data into an existing cache map
     */
    final void switchCache(String fileName, boolean merge) {
        // A cache that is not in memory gets a fresh empty map. The map is stored under the name
        // before the load starts, and the current data is not merged into it. merge applies only
        // when a map already exists.
        AudioCacheMap otherCache = getCache(fileName);
        if (otherCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = internalStatusListener;
            putCache(fileName, cache);
            startLoad(fileName);
        } else {
            otherCache.deleteListener = deleteListener;
            otherCache.statusListener = internalStatusListener;
            if (!(otherCache == cache || cache == null) && merge) {
                otherCache.merge(cache);
            }
            cache = otherCache;
        }
        // Set last, after cache already refers to the map for fileName.
        currentFileName = fileName;
    }

    // AudioCacheApi implementation

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Already pending: returns true without touching the notification or the count.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                // A cached entry only counts when its file still exists on disk. Otherwise the URI
                // is downloaded again.
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.createPath(fromUri);
                // The path is stored in the map before the downloader starts. The extra below
                // reads it back from the map.
                cache.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.audiocache.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.example.audiocache.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file current now. If the cache is switched
                // before the download ends, the receiver sees a different name and routes the
                // result through AudioCacheUpdater instead of the current map.
                downloadIntent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.example.audiocache.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra("com.example.audiocache.extra.OVERWRITE", overwrite);
                ArrayList<String> blockedMimeTypes = new ArrayList<>();
                blockedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
                // Only a download handed to FileDownloader raises activeDownloads and shows the
                // foreground notification; its receiver branches bring the count back down.
                startDownloadForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Starts the AudioCacheLoader service to load a named cache file.
     *
     * Skipped if the same file is already being loaded.
     *
     * @param fileName the cache filename to load
     */
    final void startLoad(String fileName) {
        if (!(fileName == null || fileName.length() <= 0)) {
            // Loading the same name again while it is loading is skipped. A queued load of this
            // name is cleared because it is now running.
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Broadcasts that a cached file was deleted.
     *
     * @param fromUri the source URI that was deleted
     * @param toPath  the local file path that was deleted
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audiocache.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the downloaded flag of a cache item.
     *
     * @param key      the item key (usually a URI)
     * @param isReady  the new flag value
     */
    public final void setItemReady(String key, boolean isReady) {
        if (cache != null) {
            cache.setDownloaded(key, isReady);
        }
    }

    /**
     * Broadcasts a generic error to the UI when no specific file context is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error to the UI with the given error message.
     *
     * @param fromUri      the source URI that caused the error
     * @param errorMessage the error message
     */
    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audiocache.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true if the given URL has a download queued or running in this service.
     *
     * @param key the item key to check
     * @return true if the item has a pending download
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Records a URL as having a pending download.
     *
     * @param key the item key to record
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }

    /**
     * Starts a download for the given URL using the current cache file.
     *
     * Delegates to queueDownload with overwrite=false, autoPlay=false.
     *
     * @param fromUri the source URL to download
     * @return true if the download was queued, is already pending or the file is already cached
     */
    public final boolean startDownload(String fromUri) {
        return queueDownload(fromUri, false, false, null);
    }

    /**
     * Deletes a downloaded cache item by its key.
     *
     * If the file exists on disk, it is deleted asynchronously. The item's downloaded
     * flag is cleared and status is set to READY once the file is gone.
     *
     * No-op if key is null or empty, or if the network is unavailable.
     *
     * @param key the item key to delete (usually a URI)
     * @return true if the delete was initiated, false if precondition failed
     *         (no network, no item, or blank key)
     */
    public final boolean deleteCacheItem(String key) {
        // Needs a non-empty key that is present in the map, and an available network. It returns
        // true even when the stored path is empty and nothing is done.
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isNetworkAvailable()
                && cache.isCached(key)) {
            final String file = cache.getPath(key);
            if (file != null && file.length() > 0) {
                File f = new File(file);
                if (f.exists()) {
                    final AudioCacheMap deletedFrom = cache;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFileDeleted(boolean deleted) {
                            // Runs when the asynchronous delete finishes, and acts on the map the
                            // item was deleted from, even after a switch or onDestroy.
                            if (deleted) {
                                deletedFrom.setDownloaded(key, false);
                                deletedFrom.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, file);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, file));
                            }
                        }
                    }).execute(file);
                } else {
                    // With no file on disk the flags are cleared at once. No DELETED broadcast is
                    // sent in this case.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the item associated with the given key.
     *
     * @param key the item key to look up
     * @return the item from the current cache, or an empty CacheItem if there is no cache
     */
    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns true if the item with the given key is fully downloaded.
     *
     * @param key the item key to check
     * @return true if the item is fully downloaded
     */
    public final boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    /**
     * Returns true if the given key is present in the current cache.
     *
     * @param key the item key to check
     * @return true if the key exists in the cache
     */
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    /**
     * Returns the local file path for the given key.
     *
     * @param key the item key to look up
     * @return the local file path, or empty string if there is no cache
     */
    public final String getCachePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * Returns the filename for the given key.
     *
     * @param key the item key to look up
     * @return the filename, or empty string if there is no cache
     */
    public final String getItemFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Broadcasts a status change to the UI.
     *
     * @param fromUri the source URI whose status changed
     * @param status  the new status value
     */
    private void broadcastStatus(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.STATUS", status.name());
        intent.putExtra("com.example.audiocache.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file was saved.
     *
     * @param fileName the cache filename that was saved
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file was loaded into memory.
     *
     * @param fileName the cache filename that was loaded
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache save or load was cancelled.
     *
     * @param fileName the cache filename that was cancelled
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audiocache.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This id matches the one given to the
        // notification builder. IMPORTANCE_LOW keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY placeholder with a real map. The listener can then
        // be attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.audiocache.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.audiocache.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.audiocache.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.audiocache.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared at registration, so no save is treated as in progress when the service
                // starts.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.audiocache.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are already unregistered, so this instance never sees the result of this final
        // save.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached because the map may stay reachable through s_cacheMaps after
            // the service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.audiocache.AudioCache.action.START")) {
        } else if (action.equals("com.example.audiocache.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // An empty FILENAME falls back to the current cache file. If both are empty, saveCache
            // does nothing.
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when changes are pending. Without it the
            // save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audiocache.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.example.audiocache.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.audiocache.extra.FILENAME");
            // An empty FILENAME falls back to the current cache file. If both are empty, startLoad
            // does nothing.
            if ((fileName == null || fileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.example.audiocache.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audiocache.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.audiocache.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audiocache.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.audiocache.extra.FROM_URI");
            deleteCacheItem(fromUri);
        }

        // The system does not restart the service after killing it, so onStartCommand only sees
        // intents that callers sent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

}
