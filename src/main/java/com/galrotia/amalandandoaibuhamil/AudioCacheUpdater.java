/*
 * Each SET_DOWNLOADED intent loads one map, changes one entry and rewrites the whole file, then
 * broadcasts SAVED or ERROR with the intent's extras.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file that is no longer current (SET_DOWNLOADED): KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, the registered one or else the one in
 * the file, and the file is written, on a worker thread. Started in the foreground like the saver.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Id 2 keeps this notification apart from the saver's id 1.
    startForeground(2, AudioCacheSaver.notification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action returns with no broadcast.
    if (!"com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(filename);
      // An absent file throws FileNotFoundException, which is an IOException, so the update ends
      // as ERROR.
      if (map == null) {
        try (InputStream in = openFileInput(filename)) {
          map = AudioCacheMap.read(in);
        }
      }
      // setPath still deletes an older, different file of the entry, even on a map read here
      // without a delete listener.
      map.setPath(key, intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.PATH"));
      map.setFlag(key, true);
      // On a registered map this reaches its statusListener, if one is set, unless the entry was
      // already DOWNLOADED.
      map.setState(key, CacheItem.DownloadState.DOWNLOADED);
      try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
        map.write(out);
      }
    } catch (IOException e) {
      result = "ERROR";
    }
    FileDownloader.broadcast(this, "com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast." + result, intent);
  }
}
