/*
 * Keeps the per-uri download records that the cache services work from. get and getPath answer an
 * empty item for an unknown uri without storing it, while every setter first creates the entry
 * through item. Only setState and setPath reach the listeners, and setPath also deletes a replaced
 * file on a worker thread. write and read turn the map into tab-separated UTF-8 lines and back for
 * the private cache files.
 */
package com.galrotia.amalandandoaibuhamil;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each audio uri to its CacheItem. The main thread writes it while the saver reads it on a
 * worker thread, so the entries sit in a ConcurrentHashMap. Null uris are not accepted.
 */
public class AudioCacheMap {
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  public interface DeleteListener {
    void onFileDeleted(String key, String path, boolean isSuccess);
  }

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  /**
   * Set from outside the class; while it is null, state changes go unreported.
   */
  StatusListener statusListener;
  /**
   * Called after a replaced file's delete finishes; maps built by read start without one, so their
   * deletions go unreported.
   */
  DeleteListener deleteListener;

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  public boolean contains(String uri) {
    return items.containsKey(uri);
  }

  public boolean isCached(String uri) {
    return get(uri).cached;
  }

  /**
   * Returns an empty item for a uri that the map does not hold.
   */
  public CacheItem get(String uri) {
    CacheItem item = items.get(uri);
    return (item == null) ? CacheItem.empty() : item;
  }

  /**
   * Returns "" for a uri that the map does not hold.
   */
  public String getPath(String uri) {
    return get(uri).path;
  }

  /**
   * Unlike get, this stores the empty item it makes, so every setter works on an entry that the
   * map keeps.
   */
  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(uri, item);
    }
    return item;
  }

  public void setFlag(String uri, boolean cached) {
    item(uri).cached = cached;
  }

  public void setProgress(String uri, int progress) {
    item(uri).progress = progress;
  }

  /**
   * A state that differs from the item's present one goes to statusListener.
   */
  public void setState(String uri, CacheItem.DownloadState state) {
    CacheItem item = item(uri);
    // Comparing first means a repeated state sends nothing: two DOWNLOADING calls in a row notify
    // once.
    if (item.state != state) {
      item.state = state;
      if (statusListener != null) {
        statusListener.onStatusChanged(uri, state);
      }
    }
  }

  /**
   * A path that replaces another whose file exists deletes that file, and tells deleteListener.
   */
  public void setPath(final String uri, String path) {
    CacheItem item = item(uri);
    final String oldPath = item.path;
    item.path = path;
    // An unset item has the empty path, so its first setPath never deletes anything, and setting
    // the same path again touches no file.
    if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
      // The item already holds the new path when the delete starts, and the listener hears the
      // result later through the task's callback.
      new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
        @Override
        public void onDeleted(boolean isSuccess) {
          if (deleteListener != null) {
            deleteListener.onFileDeleted(uri, oldPath, isSuccess);
          }
        }
      }).execute(oldPath);
    }
  }

  /**
   * The folder for the audio files: the app's cache folder on external storage.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.galrotia.amalandandoaibuhamil/cache/audio").getPath();
  }

  /**
   * A path in getDirectory() that no file and no entry uses yet. It keeps the extension of the
   * uri's last segment, so players can tell the format.
   */
  public String newPath(String uri) {
    // For a uri ending in /Song.mp3?x=1 the name is Song.mp3?x=1 and its tail .mp3?x=1 is stripped
    // to .mp3x1; a name with no dot gets no extension.
    String name = uri.substring(uri.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String extension = (dot >= 0) ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
    String base = Integer.toHexString(uri.hashCode());
    for (int i = 0; ; i++) {
      String path = new File(getDirectory(), base + "_" + i + extension).getPath();
      boolean used = new File(path).exists();
      // Checking entries as well as files skips a path that an entry holds before its file is
      // written.
      for (CacheItem item : items.values()) {
        used |= path.equals(item.path);
      }
      if (!used) {
        return path;
      }
    }
  }

  /**
   * Folds the entries of other into this map; where both hold a uri, other's entry wins.
   */
  public void mergeFrom(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      CacheItem item = entry.getValue();
      // Fresh CacheItem copies keep the two maps from sharing items; no listener is told and no
      // file is deleted.
      items.put(entry.getKey(),
          new CacheItem(item.path, item.cached, item.progress, item.state));
    }
  }

  /**
   * Writes one line an entry: uri, path, cached flag, progress and state, split by tabs.
   */
  public void write(OutputStream out) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t"
          + item.progress + "\t" + item.state.name() + "\n");
    }
    writer.flush();
  }

  /**
   * Reads what write wrote into a new map with no listeners.
   */
  public static AudioCacheMap read(InputStream in) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      // The limit -1 keeps trailing empty fields, so an entry whose path is empty still yields
      // five fields, the second one empty.
      String[] fields = line.split("\t", -1);
      if (fields.length != 5) {
        throw new IOException("Not a cache line: " + line);
      }
      // Boolean.parseBoolean never throws and reads anything but true as false. A bad number or
      // unknown state name throws IllegalArgumentException, which is rethrown as IOException, so
      // one bad line fails the whole read.
      try {
        map.items.put(fields[0], new CacheItem(fields[1], Boolean.parseBoolean(fields[2]),
            Integer.parseInt(fields[3]), CacheItem.DownloadState.valueOf(fields[4])));
      } catch (IllegalArgumentException e) {
        throw new IOException("Not a cache line: " + line, e);
      }
    }
    return map;
  }
}
