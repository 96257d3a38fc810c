package com.brarevio.vf7myapp;

/**
 * The status of the playlist that the playlist manager loads, expands or saves.
 */
public enum PlaylistStatus {
    /**
     * Stored by name; renaming a constant makes readStatus throw on old values.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
