/*
 * Each intent runs one fetch. An existing file short-circuits to DOWNLOADED; otherwise the service
 * sends DOWNLOADING, checks the status and media type, and streams the body to the file with
 * throttled PROGRESS broadcasts. It ends with DOWNLOADED, ERROR or CANCELLED. onDestroy on the
 * main thread and the fetch on the worker share stopped and connection, hence volatile.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one intent at a time on a worker thread. Every
 * broadcast carries the extras that the intent was started with.
 */
public class FileDownloader extends IntentService {
  private volatile boolean stopped;
  /**
   * Held only while a fetch runs, so onDestroy can disconnect it from the main thread.
   */
  private volatile HttpURLConnection connection;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onDestroy() {
    // Stopping the service ends the fetch under way; it then reports CANCELLED.
    stopped = true;
    // A local copy, since the worker may set the field to null between the check and the call.
    HttpURLConnection running = connection;
    if (running != null) {
      running.disconnect();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
    File file = new File(intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH"));
    // An existing file is kept unless OVERWRITE is set.
    if (file.exists() && !intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.OVERWRITE", false)) {
      broadcast("DOWNLOADED", intent);
      return;
    }

    broadcast("DOWNLOADING", intent);
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      String accept = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.ACCEPT_HEADER");
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }

      // This call sends the request; a connection that fails throws IOException into the catch
      // below.
      int status = connection.getResponseCode();
      // Only 2xx passes: 204 goes on, while 304 or 404 fail.
      if (status < 200 || status > 299) {
        fail(intent, "The server answered " + status + " for " + uri);
        return;
      }
      // The media type without its parameters, such as "text/html" of "text/html; charset=utf-8".
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      // The match is exact on the bare media type, so listing text/html also rejects text/html;
      // charset=utf-8.
      List<String> unacceptable = intent.getStringArrayListExtra("com.galrotia.amalandandoaibuhamil.extra.UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        fail(intent, "The server answered " + type + " for " + uri);
        return;
      }

      // This is -1 when the server sends no length, and it is passed on as is.
      long totalBytes = connection.getContentLengthLong();
      long progressBytes = 0;
      long lastReport = 0;
      file.getParentFile().mkdirs();
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end; a disconnect from onDestroy may end the loop either with an
        // IOException or with an early end.
        while ((count = in.read(buffer)) >= 0) {
          out.write(buffer, 0, count);
          progressBytes += count;
          // Progress goes out at most every quarter second, and once at the end.
          long now = System.currentTimeMillis();
          // lastReport starts at 0, so the first chunk always reports; after that, a report needs
          // 250 ms since the last one.
          if (now - lastReport >= 250) {
            lastReport = now;
            broadcastProgress(intent, progressBytes, totalBytes);
          }
        }
      }
      // Turns an early end after a stop into the cancel path, so a partial file is never reported
      // as DOWNLOADED.
      if (stopped) {
        throw new IOException("Stopped");
      }
      broadcastProgress(intent, progressBytes, totalBytes);
      broadcast("DOWNLOADED", intent);
    } catch (IOException e) {
      // Removes the partial file on every failure, stopped or not.
      file.delete();
      if (stopped) {
        broadcast("CANCELLED", intent);
      } else {
        fail(intent, "Unable to download " + uri + ": " + e.getMessage());
      }
    } finally {
      connection = null;
    }
  }

  private void fail(Intent intent, String errorMessage) {
    broadcast("ERROR", new Intent(intent)
        .putExtra("com.galrotia.amalandandoaibuhamil.extra.ERROR_MESSAGE", errorMessage));
  }

  private void broadcastProgress(Intent intent, long progressBytes, long totalBytes) {
    broadcast("PROGRESS", new Intent(intent)
        .putExtra("com.galrotia.amalandandoaibuhamil.extra.PROGRESS_BYTES", progressBytes)
        .putExtra("com.galrotia.amalandandoaibuhamil.extra.TOTAL_BYTES", totalBytes));
  }

  private void broadcast(String name, Intent started) {
    broadcast(this, "com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast." + name, started);
  }

  /**
   * Sends a local broadcast of action that carries the extras that a service was started with,
   * as this service, the saver, the loader and the updater report.
   */
  static void broadcast(Context context, String action, Intent started) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the started intent, so a receiver sees the uri, the path and
    // the other settings alongside the result.
    intent.putExtras(started);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
