/*
 * Declares the per-uri cache operations that a bound client calls, each keyed by the audio uri
 * string.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.PendingIntent;

/**
 * What a bound client reaches through the ServiceBinder that AudioCacheService.onBind returns.
 */
public interface AudioCacheApi {
  boolean isItemCached(String uri);

  boolean hasItem(String uri);

  boolean downloadItem(String audiofile);

  String getItemPath(String uri);

  void setItemFlag(String uri, boolean flagValue);

  void setItemProgress(String uri, int progress);

  void setItemState(String uri, CacheItem.DownloadState state);

  boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

  boolean deleteItem(String uri);

  /**
   * The tests expect an unknown uri to answer a READY item with an empty path, as
   * AudioCacheMap.get does.
   */
  CacheItem getItem(String uri);
}
