package com.fenvanix.northdakotausa;

/**
 * Receives the tags read by an AssetInfoTask or RemoteInfoTask, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
