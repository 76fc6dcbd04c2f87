package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background, then tells the callback on
 * the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {

        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
