package com.pelderio.dancesayyomiachaynet;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread when the delete has finished. */
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
