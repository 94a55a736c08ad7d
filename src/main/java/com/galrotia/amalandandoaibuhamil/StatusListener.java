/*
 * Receives each state change that AudioCacheMap.setState makes.
 */
package com.galrotia.amalandandoaibuhamil;

public interface StatusListener {
  void onStatusChanged(String key, CacheItem.DownloadState newStatus);
}
