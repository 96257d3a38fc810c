package com.brarevio.vf7myapp;

/**
 * One cached audio item: the URI it comes from (its key), the path of its file, its size, whether
 * it is pinned, and its status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String uri;
    public String path;
    public int size;
    public boolean pinned;
    /**
     * New items start READY, including those that a setter of AudioCacheMap makes.
     */
    public Status status = Status.READY;

    public CacheItem(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    /**
     * The item with no key and no path.
     */
    public static CacheItem empty() {
        // A new instance on each call, so a change to it affects no other caller.
        return new CacheItem("", "");
    }
}
