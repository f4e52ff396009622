/*
 * Deletes the given paths on a worker thread and hands the combined outcome to an optional
 * callback on the main thread.
 */
package nl.torrotec.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all of them are gone.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback mCallback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already gone counts as deleted; one failure makes the result false,
            // and no paths at all give true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.mCallback != null) {
            this.mCallback.onComplete(success);
        }
    }
}
