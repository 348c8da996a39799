package com.fenvanix.northdakotausa;

/**
 * Status of a playlist manager's last request. The managers store it by name() in their
 * preferences and read it back with valueOf, so a constant must never be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
