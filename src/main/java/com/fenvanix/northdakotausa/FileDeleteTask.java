/*
 * Deletes each path on a background thread, then hands one combined result to the optional
 * callback on the main thread.
 */
package com.fenvanix.northdakotausa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; a path already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= lets every path be tried even after a failure. A path counts as failed only
            // when delete() returns false and the file still exists.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the deletes still run.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
