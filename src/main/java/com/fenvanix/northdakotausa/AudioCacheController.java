package com.fenvanix.northdakotausa;

/**
 * The cache session AudioCacheService hands out through its ServiceBinder; clients cast the
 * bound reference to AudioCacheService for its calls.
 */
public interface AudioCacheController {
}
