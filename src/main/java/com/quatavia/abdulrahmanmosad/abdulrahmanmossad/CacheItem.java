package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

/**
 * One cached file of an {@link AudioCacheMap}: where it is stored, whether it is fully
 * downloaded, its status and its priority.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int priority;

    /**
     * Returns a new item standing for a key that has no item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
