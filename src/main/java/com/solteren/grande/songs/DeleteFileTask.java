package com.solteren.grande.songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and hands the outcome to the callback on
 * the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteFileCallback {
        void onResult(boolean success);
    }

    private final DeleteFileCallback callback;

    public DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        callback.onResult(success);
    }
}
