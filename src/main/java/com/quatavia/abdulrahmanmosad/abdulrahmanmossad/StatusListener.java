package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

/**
 * Told of each status change of an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {

    void onStatusChanged(String fromUri, CacheItem.Status status);
}
