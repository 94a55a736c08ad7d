/*
 * Runs one load per intent: the file is parsed by AudioCacheMap.read and handed to
 * AudioCacheService.registerMap. The outcome always goes out as a local broadcast ending in
 * LOADED, FILE_NOT_FOUND or ERROR, and that broadcast carries the starting intent's extras.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap on a worker thread and registers
 * it under that name. A MERGE_AND_DELETE load of a file that was merged before finds nothing.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
    // FILE_NOT_FOUND covers both an absent file and a merge that is skipped because the name was
    // marked before.
    String result = "FILE_NOT_FOUND";
    if (!intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.MERGE_AND_DELETE", false)
        || !AudioCacheService.isMarkedNotFound(this, filename)) {
      try (InputStream in = openFileInput(filename)) {
        AudioCacheService.registerMap(filename, AudioCacheMap.read(in));
        result = "LOADED";
      } catch (FileNotFoundException e) {
        // Reported as FILE_NOT_FOUND.
      } catch (IOException e) {
        // A malformed line surfaces here as an IOException from read, so no map is registered.
        result = "ERROR";
      }
    }
    FileDownloader.broadcast(this, "com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast." + result, intent);
  }
}
