/*
 * Wraps one File.delete call in an AsyncTask, so its caller, AudioCacheMap.setPath, learns the
 * result through DeleteCallback.
 */
package com.galrotia.amalandandoaibuhamil;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute on a worker thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean isSuccess);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // File.delete returns false rather than throwing, for example for a missing file or a
    // non-empty folder.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean isSuccess) {
    callback.onDeleted(isSuccess);
  }
}
