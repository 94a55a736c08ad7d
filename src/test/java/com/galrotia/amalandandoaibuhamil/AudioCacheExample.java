/*
 * Drives the cache service end to end against a local server, waiting on the api or on a broadcast
 * after each step before taking the next.
 */
package com.galrotia.amalandandoaibuhamil;

import static com.galrotia.amalandandoaibuhamil.Host.PREFIX;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService in its host as the app's components use it, and prints what
 * they hear. Run it with: mvn test -Dtest=AudioCacheExample
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
  @Test
  public void run() throws Exception {
    Host host = new Host();
    String server = host.serve();
    String[] uris = {server + "/first.mp3", server + "/second.mp3"};

    host.app.startService(host.command("START"));
    // A fresh install has no cache file yet: the load fails and the name becomes current.
    host.app.startService(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "audio_cache"));
    // Both downloads are queued at once; FileDownloader handles them one after the other.
    for (String uri : uris) {
      host.app.startService(host.command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
    }
    // Saving waits until both items are cached, so the file holds their final entries.
    host.await(() -> host.api().isItemCached(uris[0]) && host.api().isItemCached(uris[1]));
    // With no FILENAME, the save goes to the current file, audio_cache.
    host.app.startService(host.command("SAVE_CACHE"));
    host.await(() -> host.last("AudioCache.broadcast.SAVED") != null);

    for (Intent intent : host.heard) {
      System.out.println("heard " + intent.getAction() + " " + intent.getExtras());
    }
    for (String uri : uris) {
      CacheItem item = host.api().getItem(uri);
      System.out.println(uri + ": " + item.getState() + ", cached " + item.isCached() + ", at " + item.getPath());
    }
    host.close();
  }
}
