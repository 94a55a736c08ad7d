/*
 * Each intent writes one registered map to its file and always ends with a local broadcast ending
 * in SAVED or ERROR that carries the intent's extras.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, on a worker
 * thread. It runs in the foreground, since AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * The notification of a foreground cache service, on the channel that AudioCacheService makes.
   */
  static Notification notification(Context context) {
    // Shared with AudioCacheUpdater, so both foreground services post the same title and sync
    // icon.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .build();
  }

  @Override
  public void onCreate() {
    // onCreate runs before the first intent is handled, so the service is in the foreground before
    // any write starts.
    super.onCreate();
    // Its own notification id, apart from the download notification and the updater's.
    startForeground(1, notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(filename);
    String result = "ERROR";
    // A name with no registered map sends ERROR without opening the file, and so without
    // truncating it.
    if (map != null) {
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);
        result = "SAVED";
      } catch (IOException e) {
        // Reported as ERROR.
      }
    }
    FileDownloader.broadcast(this, "com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast." + result, intent);
  }
}
