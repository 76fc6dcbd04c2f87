package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.PendingIntent;

/**
 * What bound clients of {@link AudioCacheService} can ask of it.
 */
public interface AudioCacheApi {

    /**
     * Queues a download of fromUri into the cache folder.
     *
     * @param fromUri        the URL to download
     * @param overwrite      true to download again a file that is already cached
     * @param autoPlay       true to send autoPlayIntent once the file is downloaded
     * @param autoPlayIntent the intent sent after the download, or null
     * @return true if the download was queued, is already pending or the file is already cached
     */
    boolean queueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /**
     * Returns the folder downloads are saved to.
     */
    String getCacheDirectory();
}
