package com.fenvanix.northdakotausa;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: the stream status query and the tag reads. A screen keeps its
 * running lookup in one field of this type, so cancelling the progress dialog stops whichever one
 * runs. A cancelled lookup reports nothing.
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
