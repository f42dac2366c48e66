/*
 * Deletes each given path on a background thread and passes one combined result to the callback on
 * the UI thread.
 */
package com.dorveria.jefactorymp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean bSucceeded);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            // The &= keeps the loop going after a failed delete, so every path is tried and any
            // single failure makes the result false.
            succeeded &= new File(path).delete();
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onComplete(succeeded);
        }
    }
}
