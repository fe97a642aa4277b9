package com.LanvoTor.LaguDJButuhKasihSayang;

/**
 * The states of a playlist manager, stored by name in its preferences and sent as extra.STATUS.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes saved values no longer match it.
     */
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, ERROR_EXPANDING,
    CANCELLED_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
