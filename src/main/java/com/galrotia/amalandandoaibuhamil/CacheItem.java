/*
 * A mutable record of one uri's download: where the file is, whether it is cached, its progress
 * and its state. The map's setters change it in place.
 */
package com.galrotia.amalandandoaibuhamil;

/**
 * One entry of an AudioCacheMap. The map changes the fields on the main thread while a saver may
 * read them on a worker thread, so they are volatile.
 */
public class CacheItem {
  public enum DownloadState {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  /**
   * The empty string means no file; setPath and getPath rely on it.
   */
  volatile String path;
  volatile boolean cached;
  volatile int progress;
  volatile DownloadState state;

  /**
   * Package-private, so code outside the package gets items only from the map or from empty.
   */
  CacheItem(String path, boolean cached, int progress, DownloadState state) {
    this.path = path;
    this.cached = cached;
    this.progress = progress;
    this.state = state;
  }

  /**
   * The item of a uri that the map does not hold: no path, not cached, READY.
   */
  public static CacheItem empty() {
    return new CacheItem("", false, 0, DownloadState.READY);
  }

  public String getPath() {
    return path;
  }

  public boolean isCached() {
    return cached;
  }

  public int getProgress() {
    return progress;
  }

  public DownloadState getState() {
    return state;
  }
}
