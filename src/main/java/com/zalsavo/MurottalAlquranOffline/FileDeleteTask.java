/*
 * Deletes the given paths on a background thread and tells the listener on the main thread whether
 * every deletion succeeded.
 */
package com.zalsavo.MurottalAlquranOffline;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean ok);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... locations) {
        boolean ok = true;
        for(String location : locations) {
            // &= keeps the loop going after a failure, so every path is tried. One failure gives
            // false, and no paths at all gives true.
            ok &= new File(location).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        this.listener.onDeleted(ok);
    }
}
