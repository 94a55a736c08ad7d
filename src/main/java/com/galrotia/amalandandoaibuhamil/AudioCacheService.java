/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by uri, downloads items through a
 * FileDownloader service, and has AudioCacheSaver and AudioCacheLoader services save and load that
 * map under a file name. Work results return as local broadcasts. Four inner receivers, registered
 * in onCreate and unregistered in onDestroy, update item states, track in-flight downloads in
 * downloadingUris and activeDownloads, and rebroadcast matching AudioCache.broadcast actions. A
 * static name-to-map registry lets a map be found by its file name. Status changes stamp
 * lastChangeTime and finished saves stamp lastSaveTime; comparing the two decides whether a save
 * is needed when the last download ends or the service is destroyed.
 */
package com.galrotia.amalandandoaibuhamil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Shared by every instance and created lazily by the first registerMap call. A ConcurrentHashMap
   * cannot hold null values, so registerMap removes the entry for a null map instead of storing
   * it.
   */
  private static Map<String, AudioCacheMap> registeredMaps;

  private long lastSaveTime;
  /**
   * Example: a change at 1000 and a save queued at 1200 whose SAVED reply arrives after another
   * change at 1300 leave lastSaveTime at 1200, so hasChanges stays true.
   */
  private long lastChangeTime;
  private long saveQueuedTime;

  /**
   * Name of the save in flight, or "" when none; null until onCreate registers the saver receiver.
   * Saver replies are accepted only when their FILENAME equals this value.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or "" when none. It blocks a second load of the same name until a
   * loader reply clears it.
   */
  private String loadingFileName;
  /**
   * A load waiting for the current save to end; the saver receiver runs it after SAVED, CANCELLED
   * or ERROR. loadFile and a completed load of the same name clear it.
   */
  private String pendingFileName = "";
  /**
   * Number of downloads started by download() that have not yet been released by a receiver. The
   * service stays in the foreground while this is above zero; receivers clamp it at 0 when they
   * decrement.
   */
  private int activeDownloads;
  /**
   * Uris with a download in progress. It is null whenever it would be empty, so every reader
   * checks for null first, as isDownloading does.
   */
  private Set<String> downloadingUris;

  /**
   * Set in onCreate; every broadcast and receiver registration goes through it, so none of the
   * broadcast helpers can run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Built once by getNotificationBuilder and shared by the foreground and progress notifications,
   * so each setContentText or setProgress call changes the one builder for both.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * When non-null, gets each status change after the STATUS_CHANGE broadcast has gone out.
   */
  private StatusListener externalCallback;

  /**
   * Name under which cacheMap is saved and loaded. SAVE_CACHE and LOAD_CACHE fall back to it when
   * no file name is given, and the downloader receiver compares download requests against it.
   */
  String currentFileName = "";
  // AudioCacheMap for the current cache file.
  AudioCacheMap cacheMap;
  private NotificationManager notificationManager;

  /**
   * Attached as the delete listener of every map made current. A deletion outcome reported by the
   * map becomes a DELETED broadcast, or an ERROR broadcast that carries a formatted message.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean isSuccess) {
      if (isSuccess) {
        broadcastDeleted(key, path);
      } else {
        broadcastFailure(key,
            getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Attached to every map made current. Each status change stamps lastChangeTime, which is what
   * hasChanges compares, and is then broadcast and forwarded.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String key,
                                      CacheItem.DownloadState newStatus) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, newStatus);

      // Notify listener
      if (externalCallback != null) {
        externalCallback.onStatusChanged(key, newStatus);
      }
    }
  };

  /**
   * Ignores a null or empty name. A null map unregisters the name; any other map replaces whatever
   * was registered under it.
   */
  public static void registerMap(String savedName, AudioCacheMap map) {
    if (savedName == null) {
      return; // Nothing to do
    }

    if (savedName.length() <= 0) {
      return; // Nothing to do
    }

    if (registeredMaps == null) {
      registeredMaps = new ConcurrentHashMap<>();
    }

    if (registeredMaps != null) {
      if (map == null) {
        registeredMaps.remove(savedName);
      } else {
        registeredMaps.put(savedName, map);
      }
    }
  }

  /**
   * Returns null for a null or empty name, before anything has been registered, or for a name that
   * was never registered or has been removed.
   */
  public static AudioCacheMap getMap(String savedName) {
    AudioCacheMap map = null;

    boolean hasName = true;
    if (savedName == null) {
      hasName = false;
    } else {
      if (savedName.length() <= 0) {
        hasName = false;
      }
    }

    if (hasName && registeredMaps != null) {
      map = registeredMaps.get(savedName);
    }

    return map;
  }

  /**
   * Starts the saver for a non-empty name and a non-null map. Asking again for the name already
   * being saved does nothing. Asking for a different name while a save runs overwrites
   * savingFileName, so only the newer name's reply is accepted.
   */
  private void saveFile(String savedName, AudioCacheMap map) {
    if (savedName == null) {
      return; // Nothing to do
    }

    if (savedName.length() <= 0) {
      return; // Nothing to do
    }

    if (map == null) {
      return; // Nothing to save;
    }

    // Do nothing if already saving
    if (savedName.equals(savingFileName)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);

    // Registering before the saver starts makes the map reachable by this name through getMap
    // while the save runs.
    AudioCacheService.registerMap(savedName, map);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME", savedName);
    savingFileName = savedName;
    // Stamps when the save was queued; the SAVED handler copies this into lastSaveTime.
    saveQueuedTime = System.currentTimeMillis();

    // ContextCompat uses startForegroundService on Oreo and later and startService on earlier
    // versions.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Always saves the current cacheMap, even when savedName differs from currentFileName.
   */
  void queueSave(String savedName) {
    saveFile(savedName, cacheMap);
  }

  /**
   * Starts the loader for a non-empty name unless that name is already loading. Unlike saves, the
   * loader is started with plain startService.
   */
  void loadFile(String savedName) {
    if (savedName == null) {
      return; // Nothing to do
    }

    if (savedName.length() <= 0) {
      return; // Nothing to do
    }

    // Do nothing if the file is already being loaded.
    if (savedName.equals(loadingFileName)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME", savedName);
    loadingFileName = savedName;

    startService(intent);

    // Starting this load satisfies any pending request for the same file.
    if (savedName.equals(pendingFileName)) {
      pendingFileName = "";
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder that exposes this instance as AudioCacheApi.
    return new ServiceBinder<AudioCacheApi>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again after all have
    // unbound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // On Oreo and later, the notification channel must exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // This id must match the one passed to the NotificationCompat.Builder in
      // getNotificationBuilder.
      final String channelId = "audio_cache";
      final NotificationChannel channel = new NotificationChannel(channelId,
          getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The first map has no file name and is not registered; setCurrentFile later replaces it with
    // a registered map.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }
    cacheMap.statusListener = statusListener;

    // Prepare broadcast receivers.
    IntentFilter filter;

    // Each receiver is created only if absent, so registration happens at most once per receiver
    // between onCreate and onDestroy. Every filter adds the default category to match broadcasts
    // that carry it.
    if (downloaderReceiver == null) {
      filter = new IntentFilter("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      filter = new IntentFilter("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Clears any stale save name so the first saveFile call is not blocked.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      filter = new IntentFilter("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Clears any stale load name so the first loadFile call is not blocked.
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      filter = new IntentFilter("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM only make sure the service is running; the other actions map to the save,
    // load, download and delete paths.
    final String action = intent.getAction();

    // Handle the actions this service supports.
    if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.START")) {
      // Do nothing
    } else if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.SAVE_CACHE")) {
      String savedName = currentFileName;
      String requestedName = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
      // A missing or empty FILENAME extra keeps the current file name.
      if (requestedName != null && requestedName.length() > 0) {
        savedName = requestedName;
      }

      // Save unconditionally (default) or only if it has changed?
      boolean onlyIfChanged = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.ONLY_IF_CHANGED", false);
      boolean performSave = true;
      // With ONLY_IF_CHANGED set, nothing is queued unless a status change came after the last
      // completed save.
      if (onlyIfChanged && !hasChanges()) {
        performSave = false;
      }

      if (performSave) {
        queueSave(savedName);
      }
    } else if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.LOAD_CACHE")) {
      String savedName = currentFileName;
      String requestedName = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
      if (requestedName != null && requestedName.length() > 0) {
        savedName = requestedName;
        // Switching files first merges the current map into the target's registered map. If the
        // target is not registered, setCurrentFile starts its load itself, and the loadFile call
        // below then returns early because loadingFileName already holds that name.
        setCurrentFile(savedName, true);
      }

      loadFile(savedName);
    } else if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.SET_ITEM")) {
      // Do nothing
    } else if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.DOWNLOAD")) {
      String downloadUri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
      boolean overwrite   = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.OVERWRITE", false);
      boolean autoPlay   = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent  = intent.getParcelableExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY_INTENT");
      // A missing AUTOPLAY or OVERWRITE extra reads as false and a missing autoplay intent as
      // null; download() handles a null or empty uri by returning false.
      download(downloadUri, overwrite, autoPlay, autoplayIntent);
    } else if (action.equals("com.galrotia.amalandandoaibuhamil.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
      // deleteItem returns false at once for a null or empty uri.
      deleteItem(uri);
    }

    // START_NOT_STICKY means the system does not restart the service on its own after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Unregister to ensure this doesn't process any requests once
    // it no longer has a map to work with.
    if (downloaderReceiver != null) {
      // Receivers are removed before the final save, so the save's SAVED reply is not handled by
      // this instance.
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the name keeps saveFile's same-name check from skipping the final save below.
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Save the current cache (if changed) so it is available if the service restarts.
    saveIfChanged();

    // Eliminate the current cacheMap reference so it no longer gets callbacks.
    if (cacheMap != null) {
      // The map can stay in the static registry, so its listeners are detached to stop callbacks
      // into a destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Makes the map registered under newFileName current, creating and registering an empty map and
   * starting its load if none exists. An existing map is rewired to this service's listeners and,
   * when doMerge is set and it differs from the current map, takes the current map's entries. The
   * previous map is not saved here.
   */
  final void setCurrentFile(String newFileName, boolean doMerge) {
    AudioCacheMap newMap = AudioCacheService.getMap(newFileName);
    // If the map doesn't exist in the list, create it, register it, then load contents from disk.
    if (newMap == null) {
      newMap = new AudioCacheMap(mapListener);
      newMap.statusListener = statusListener;
      AudioCacheService.registerMap(newFileName, newMap);
      // The load finishes asynchronously; by the time its LOADED broadcast arrives, cacheMap and
      // currentFileName already point at this map.
      loadFile(newFileName);
    } else {
      newMap.deleteListener = mapListener;
      newMap.statusListener = statusListener;
      // The local "list" may have changed because of deletions, additions, etc.
      // Merge the local list into the existing map.
      if (doMerge && cacheMap != null && newMap != cacheMap) {
        newMap.mergeFrom(cacheMap);
      }
    }

    cacheMap = newMap;
    currentFileName = newFileName;
  }

  void broadcastError() {
    // Carries an empty FILE extra and no error message; used when there is no file name or message
    // to report.
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shares the ERROR action with broadcastError but adds ERROR_MESSAGE and names the item in FILE.
   */
  void broadcastFailure(String filename, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI", uri);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI", uri);
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastStatusChange(String uri, CacheItem.DownloadState newStatus) {
    Intent intent = new Intent();
    intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The state is sent as its enum name, so receivers must compare against DownloadState names.
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.STATUS", newStatus.name());
    intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILE", uri);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves under currentFileName; when nothing changed since the last completed save, no saver is
   * started.
   */
  private void saveIfChanged() {
    if (hasChanges()) {
      saveFile(currentFileName, cacheMap);
    }
  }

  /**
   * Compares wall-clock times: status changes set lastChangeTime, and completed saves set
   * lastSaveTime to the time they were queued.
   */
  private boolean hasChanges() {
    // Both times start at 0, so a fresh service reports no changes until its first status change
    // or load.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Builds the builder on first use on the same channel id as onCreate; it is ongoing and alerts
   * only once, so repeated progress updates replace the notification quietly.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat
          .Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * False for a null uri or when nothing is downloading.
   */
  final boolean isDownloading(String uri) {
    return (downloadingUris != null
        && uri != null
        && downloadingUris.contains(uri));
  }

  /**
   * ArraySet ignores duplicates, so a uri added by both download() and the DOWNLOADING broadcast
   * is stored once.
   */
  private void addDownloading(String uri) {
    if (downloadingUris == null) {
      downloadingUris = new ArraySet<>();
    }
    downloadingUris.add(uri);
  }

  /**
   * Receives replies from AudioCacheUpdater, which the downloader receiver starts for downloads
   * that finished after their cache file stopped being current. KEY names the item; replies
   * without one are ignored.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.KEY");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        String path = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.PATH");
        boolean autoPlay = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY", false);
        // The autoplay intent is sent before bookkeeping; a cancelled PendingIntent only skips
        // playback.
        if (autoPlay) {
          final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY_INTENT");
          if (autoPlayIntent != null) {
            try {
              autoPlayIntent.send();
            } catch (PendingIntent.CanceledException e) {
              // Ignored.
            }
          }
        }

        // Only a uri still tracked here releases its hold on the foreground state; an untracked
        // one is still announced as downloaded.
        if (isDownloading(uri)) {
          downloadingUris.remove(uri);
          if (downloadingUris.isEmpty()) {
            downloadingUris = null;
          }

          broadcastDownloaded(uri, path);

          activeDownloads--;
          // Example: with 2 active downloads the count drops to 1 and the foreground stays; at 1
          // it drops to 0, any unsaved changes are saved, and stopForeground(true) removes the
          // notification.
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else {
          broadcastDownloaded(uri, path);
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.KEY");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        // Cancellation from the updater releases tracking but sends no broadcast.
        if (isDownloading(uri)) {
          downloadingUris.remove(uri);
          if (downloadingUris.isEmpty()) {
            downloadingUris = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.KEY");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        // An updater error releases tracking but sends no broadcast.
        if (isDownloading(uri)) {
          downloadingUris.remove(uri);
          if (downloadingUris.isEmpty()) {
            downloadingUris = null;
          }

          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Receives FileDownloader progress and results. An event is handled when the download was
   * requested under the current file name or the current map holds its uri. Each tracked download
   * that ends lowers activeDownloads, and the last one saves changes and leaves the foreground.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String intentName = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.AUDIO_CACHE_FILENAME");
      // False when the download carries no cache file name, or was requested under a file that is
      // no longer current.
      final boolean isCurrent = (intentName == null) ? false : intentName.equals(currentFileName);

      if ("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        if (isCurrent || cacheMap.contains(uri)) {
          String path = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH");

          // Marks the item as downloading and tracks it, but does not raise activeDownloads; only
          // download() does that.
          cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADING);

          addDownloading(uri);

          Intent localIntent = new Intent();
          localIntent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI", uri);
          localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
      if ("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
        if (uri == null || uri.length() <= 0) {
          return;
        }

        if (isCurrent || cacheMap.contains(uri)) {
          String path = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH");

          // The item is flagged before its state changes to DOWNLOADED.
          cacheMap.setFlag(uri, true);
          cacheMap.setState(uri, CacheItem.DownloadState.DOWNLOADED);

          boolean autoPlay = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY", false);
          if (autoPlay) {
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignored.
              }
            }
          }

          // Decided before the uri is removed below, because the removal would make isDownloading
          // return false.
          boolean doUpdateActive = false;

          if (isCurrent || isDownloading(uri)) {
            doUpdateActive = true;
          }

          // Remove the uri regardless. This nulls the list when the last item is removed.
          if (downloadingUris != null) {
            downloadingUris.remove(uri);
            if (downloadingUris.isEmpty()) {
              downloadingUris = null;
            }
          }

          // Broadcast that the file has been downloaded.
          broadcastDownloaded(uri, path);

          // Release this download's hold on the foreground state.
          if (doUpdateActive) {
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }

        // A download for a file that is no longer current is handed to AudioCacheUpdater along
        // with its file name, key and path; all three must be non-empty. This runs whether or not
        // the current map also holds the uri.
        if (!isCurrent) {
          String path = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH");
          if (intentName != null && intentName.length() > 0
              && uri != null && uri.length() > 0
              && path != null && path.length() > 0) {
            final Intent updaterIntent = new Intent(
                "com.galrotia.amalandandoaibuhamil.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
              // The downloader's extras, including the autoplay ones, are copied first so the
              // explicit puts below override any extras with the same names.
              updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.AUDIO_CACHE_FILENAME", intentName);
            updaterIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.KEY", uri);
            updaterIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.PATH", path);
            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
          }
        }
      } else if ("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
        // Progress for items outside the current file and map does not update the notification.
        if (uri != null && uri.length() > 0
            && (isCurrent || cacheMap.contains(uri))) {
          long bytesDownloaded = intent.getLongExtra("com.galrotia.amalandandoaibuhamil.extra.PROGRESS_BYTES", 0);
          long totalSize = intent.getLongExtra("com.galrotia.amalandandoaibuhamil.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH");
          String title = "";
          if (path != null) {
            title = path;
            // The title is the last path segment, and a backslash is used only when there is no
            // slash. Example: "/data/a/song.mp3" gives "song.mp3", and a path with neither
            // separator is used whole.
            int separatorIndex = title.lastIndexOf('/');
            if (separatorIndex < 0) {
              separatorIndex = title.lastIndexOf('\\');
            }
            if (separatorIndex >= 0) {
              separatorIndex++;
              title = title.substring(separatorIndex);
            }
          }
          final Notification notification = getNotificationBuilder()
              .setContentText(title)
              .setProgress((int) totalSize, (int) bytesDownloaded, false)
              .build();
          // Reuses the foreground notification's id, so progress replaces the notification shown
          // by startForeground.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && (isCurrent || cacheMap.contains(uri))) {
          // The CANCELLED state is set even when the uri is not tracked; only a tracked or current
          // download is released.
          cacheMap.setState(uri, CacheItem.DownloadState.CANCELLED);

          if (isCurrent || isDownloading(uri)) {
            if (downloadingUris != null) {
              downloadingUris.remove(uri);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.galrotia.amalandandoaibuhamil.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI");
        if (uri != null && uri.length() > 0
            && (isCurrent || cacheMap.contains(uri))) {
          // The ERROR state is set and reported before tracking is released, so listeners learn of
          // the failure even when the uri is not tracked.
          cacheMap.setState(uri, CacheItem.DownloadState.ERROR);

          String errorMessage = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.ERROR_MESSAGE");
          if (errorMessage != null  && errorMessage.length() > 0) {
            // With no message, broadcastError sends an empty FILE instead.
            broadcastFailure(uri, errorMessage);
          } else {
            broadcastError();
          }

          if (isCurrent || isDownloading(uri)) {
            if (downloadingUris != null) {
              downloadingUris.remove(uri);
              if (downloadingUris.isEmpty()) {
                downloadingUris = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Receives AudioCacheSaver replies. Replies whose FILENAME differs from savingFileName are
   * ignored. Every accepted outcome clears savingFileName and then starts any pending load, so a
   * waiting load begins only after the save has ended.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) {
          return;
        }

        // This records when the save was queued, so a status change made while the saver ran
        // still counts as unsaved.
        lastSaveTime = saveQueuedTime; // This is used to determine when changes occur.

        // Notify listeners that the save has completed.
        Intent localIntent = new Intent();
        localIntent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME", filename);
        // Listeners get SAVED only after lastSaveTime has been updated.
        broadcastManager.sendBroadcast(localIntent);


        // Clear the service's placeholder so another save can be run.
        savingFileName = "";

        // Run the pending load if there is one.
        if (pendingFileName != null && pendingFileName.length() > 0) {
          loadFile(pendingFileName);
          pendingFileName = "";
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) {
          return;
        }
        // A cancelled save leaves lastSaveTime unchanged, so the changes still count as unsaved.
        broadcastCancelled(filename);

        // Clear the service's placeholder so another save can be run.
        savingFileName = "";

        // Run the pending load if there is one.
        if (pendingFileName != null && pendingFileName.length() > 0) {
          loadFile(pendingFileName);
          pendingFileName = "";
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) {
          return;
        }
        // The error broadcast carries no file name, and lastSaveTime stays unchanged.
        broadcastError();

        // Clear the service's placeholder so another save can be run.
        savingFileName = "";

        // Run the pending load if there is one.
        if (pendingFileName != null && pendingFileName.length() > 0) {
          loadFile(pendingFileName);
          pendingFileName = "";
        }
      }
    }
  }

  /**
   * Receives AudioCacheLoader replies. With MERGE_AND_DELETE, a loaded file is folded into the
   * current file and then deleted. Otherwise a load of the current file makes its registered map
   * current and announces it. CANCELLED, FILE_NOT_FOUND and ERROR only free loadingFileName for
   * loads this service started.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        if (filename == null || filename.length() <= 0) {
          return;
        }

        boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // A file cannot be merged into itself; doing so would delete the current file's source.
          if (filename.equals(currentFileName)) {
            return;
          }

          // Nothing can be merged unless a map is registered under the loaded file's name.
          AudioCacheMap newMap = AudioCacheService.getMap(filename);
          if (newMap == null) {
            return;
          }

          newMap.deleteListener = mapListener;
          newMap.statusListener = statusListener;

          // The loaded map takes the current map's entries and becomes current.
          if (newMap != cacheMap) {
            // Read entries into the newly-loaded map.
            if (cacheMap != null) {
              newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
          }

          // Re-registering under the current name makes later saves and lookups by that name reach
          // the merged map.
          AudioCacheService.registerMap(currentFileName, cacheMap);

          // Delete the old file
          File sourceFile = getFileStreamPath(filename);
          if (sourceFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean isSuccess) {
                // Nothing to do.
              }
            }).execute(sourceFile.getAbsolutePath());
          }

          // Records the source as gone, so isMarkedNotFound for it returns true from now on.
          markNotFound(AudioCacheService.this, filename);

          // The original file is no longer needed.
          if (registeredMaps != null) {
            registeredMaps.remove(filename);
          }

          // Notify listeners of the change
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(filename);

          return;
        }

        // setCurrentFile finds the loaded map in the registry and merges the previous current map
        // into it; if that map is already current, no merge happens.
        if (filename.equals(currentFileName)) {
          setCurrentFile(filename, true);

          // Clear the pending load if it was this file.
          if (filename.equals(pendingFileName)) {
            pendingFileName = "";
          }

          // Mark as changed so the loaded cache gets saved.
          lastChangeTime = System.currentTimeMillis();

          // Notify listeners that the service has finished loading.
          broadcastLoaded(filename);

          // Clear the temp var
          loadingFileName = "";
        } else if (filename.equals(loadingFileName)) {
          // The load has ended, so another load of this file can run.
          loadingFileName = "";
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // Clear the flag so another load can be performed.
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        // Only a load this service started is reported as cancelled.
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");

        boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.MERGE_AND_DELETE", false);
        // During a merge a missing source file is only recorded; markNotFound ignores a null or
        // empty name.
        if (mergeAndDelete) {
          // Mark the file as not found.
          markNotFound(AudioCacheService.this, filename);

          return;
        }

        // Clear the flag so another load can be performed.
        if (filename != null && filename.equals(loadingFileName)) {
          // A missing file for a normal load is reported with the generic error broadcast.
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.galrotia.amalandandoaibuhamil.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.amalandandoaibuhamil.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete) {
          // Merge errors are dropped without a broadcast, and loadingFileName is left as it is.
          return;
        }

        String filename = intent.getStringExtra("com.galrotia.amalandandoaibuhamil.extra.FILENAME");
        // Clear the flag so another load can be performed.
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * filename must not be null; an empty name returns false. Example: "old" is looked up as the
   * preference "notfound_old" in the "AudioCacheService" file, defaulting to false.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    boolean markedNotFound = false;
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        markedNotFound = prefs.getBoolean("notfound_" + filename, markedNotFound);
      }
    }
    return markedNotFound;
  }

  /**
   * apply() updates the in-memory preferences at once and writes them to disk asynchronously.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }


  // API


  @Override
  public boolean isItemCached(String uri) {
    // False when there is no current map.
    boolean isCached = false;

    if (cacheMap != null) {
      isCached = cacheMap.isCached(uri);
    }

    return isCached;
  }

  @Override
  public boolean hasItem(String uri) {
    // False when there is no current map.
    boolean hasItem = false;

    if (cacheMap != null) {
      hasItem = cacheMap.contains(uri);
    }

    return hasItem;
  }

  @Override
  public boolean downloadItem(String audiofile) {
    // Downloads without overwrite, autoplay or an autoplay intent.
    return download(audiofile, false, false, null);
  }

  @Override
  public String getItemPath(String uri) {
    // Returns "" when there is no current map.
    String path = "";
    if (cacheMap != null) {
      path = cacheMap.getPath(uri);
    }
    return path;
  }

  @Override
  public void setItemFlag(String uri, boolean flagValue) {
    if (cacheMap != null) {
      // Does nothing when there is no current map.
      cacheMap.setFlag(uri, flagValue);
    }
  }

  @Override
  public void setItemProgress(String uri, int progress) {
    if (cacheMap != null) {
      // Does nothing when there is no current map.
      cacheMap.setProgress(uri, progress);
    }
  }

  @Override
  public void setItemState(String uri, CacheItem.DownloadState state) {
    if (cacheMap != null) {
      // Does nothing when there is no current map.
      cacheMap.setState(uri, state);
    }
  }

  @Override
  public boolean download(final String uri, boolean overwrite, boolean autoPlay, final PendingIntent autoplayIntent) {
    // Returns true when the uri is already downloading, or is cached and its file exists, or a
    // download has just started. Returns false with no map, a null or empty uri, or no network.
    // The in-progress check comes first, so a repeated request never starts a second download.
    if (isDownloading(uri)) {
      // Already downloading. Take no action.
      return true;
    }

    if (cacheMap != null && uri != null && uri.length() > 0) {
      // If the file has already been downloaded, return immediately.
      if (!overwrite && cacheMap.isCached(uri)) {
        String path = cacheMap.getPath(uri);

        File file = new File(path);
        // A cached entry whose file is gone falls through and is downloaded again.
        if (file.exists()) {
          cacheMap.setState(uri, CacheItem.DownloadState.READY);

          Intent intent = new Intent();
          intent.setAction("com.galrotia.amalandandoaibuhamil.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI", uri);
          intent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intent);

          return true;
        }
      }

      // Checked before any state change, so with no network the item keeps its current state.
      if (!NetworkUtils.isNetworkAvailable()) {
        return false;
      }

      // Mark the item as queued.
      cacheMap.setState(uri, CacheItem.DownloadState.QUEUED);

      // Create the directory (if it doesn't yet exist).
      File directory = new File(cacheMap.getDirectory());
      directory.mkdirs();

      // Create a new path in the cache
      final String path = cacheMap.newPath(uri);
      // The newly generated path is stored on the item, and the downloader gets it back from the
      // map.
      cacheMap.setPath(uri, path);

      Intent localIntent = new Intent(this, FileDownloader.class);
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.FROM_URI", uri);
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TO_PATH", cacheMap.getPath(uri));
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.ACCEPT_HEADER", "audio/*");
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY", autoPlay);
      // Records which cache file was current at request time; the downloader receiver compares it
      // with currentFileName to decide whether the result goes to the current map or to
      // AudioCacheUpdater.
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.AUDIO_CACHE_FILENAME", currentFileName);
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) {
        localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      // The downloader always receives OVERWRITE false; the overwrite argument here only decides
      // whether the cached-file shortcut above is skipped.
      localIntent.putExtra("com.galrotia.amalandandoaibuhamil.extra.OVERWRITE", false);

      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      // Responses of type text/html are listed as unacceptable for an audio download.
      unacceptableMimeTypes.add("text/html");
      localIntent.putStringArrayListExtra("com.galrotia.amalandandoaibuhamil.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      // Run in the foreground while fetching a file.
      Notification notification = getNotificationBuilder()
          .setContentText("")
          .build();
      // Only a call that starts FileDownloader raises the count and enters the foreground. The
      // receivers lower the count when a tracked download ends, and the foreground stops at zero.
      activeDownloads++;
      // Every started download calls startForeground with the same id, so one notification stands
      // for all active downloads.
      startForeground(R.id.audio_download_notification, notification);

      startService(localIntent);

      // Tracking starts only after the downloader has been started.
      addDownloading(uri);

      return true;
    }

    return false;
  }

  /**
   * Returns false with no map, an empty uri, or an uncached uri. True means the
   * deletion started, or there was no file or path to delete. The outcome of an actual file
   * deletion is broadcast later from the callback.
   */
  @Override
  public boolean deleteItem(final String uri) {
    // With no map or no uri nothing is attempted, and the result is false.
    if (cacheMap == null) {
      return false;
    }

    if (uri == null || uri.length() <= 0) {
      return false;
    }

    boolean success = true;

    if (cacheMap.isCached(uri)) {
      String path = cacheMap.getPath(uri);

      // If there is a path, delete the file.
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean isSuccess) {
              if (isSuccess) {
                // Runs when the asynchronous delete ends; on success the item is unflagged, reset
                // to READY and announced as deleted.
                cacheMap.setFlag(uri, false);
                cacheMap.setState(uri, CacheItem.DownloadState.READY);

                // Notify listeners.
                broadcastDeleted(uri, path);
              } else {
                broadcastFailure(uri,
                        getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        } else {
          // If the file does not exist, just reset the item.
          cacheMap.setFlag(uri, false);
          cacheMap.setState(uri, CacheItem.DownloadState.READY);
        }
      }
    } else {
      success  = false; // no action is taken; the flag is not set.
    }

    return success;
  }

  @Override
  public CacheItem getItem(String uri) {
    if (cacheMap != null) {
      return cacheMap.get(uri);
    }

    // With no current map, an empty item is returned rather than null.
    return CacheItem.empty();
  }
}
