package com.brarevio.vf7myapp;

/**
 * The audio cache as its bound callers see it.
 */
public interface CacheApi {
    /**
     * Told of each change of status of an item of the current cache map.
     */
    interface StatusListener {
        /**
         * The key is the URI of the item.
         */
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
