package com.fenvanix.northdakotausa;

/**
 * How the screens play podcast tracks; STREAM plays them from their address.
 */
public enum PlayerMode {
    STREAM
}
