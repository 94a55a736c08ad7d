/*
 * Checks AudioCacheService through its commands, broadcasts and api under Robolectric, with
 * host.serve supplying a local server whose bodies read like audio at /a.mp3. Most checks send a
 * command, take the named broadcast it answers with, and compare its extras with the api's view of
 * the item and with files on disk.
 */
package com.galrotia.amalandandoaibuhamil;

import static com.galrotia.amalandandoaibuhamil.Host.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private final Host host = new Host();

  @After
  public void close() {
    host.close();
  }

  /**
   * Every download here is the same DOWNLOAD command, differing only in FROM_URI and the extras
   * that the caller adds.
   */
  private Intent download(String uri) {
    return host.command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri);
  }

  private String read(String path) throws IOException {
    // Decodes the bytes with the platform charset, which is enough for the ASCII bodies served
    // here.
    return new String(Files.readAllBytes(new File(path).toPath()));
  }

  private void writeCacheFile(String filename, String contents) throws IOException {
    // Writes to the app's private files, the same place the loader reads from with openFileInput.
    try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
      out.write(contents.getBytes());
    }
  }

  @Test
  public void startMakesTheChannelAndBindingGivesTheApi() throws Exception {
    host.app.startService(host.command("START"));
    host.await(() -> true);

    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    // START creates the notification channel audio_cache that AudioCacheSaver.notification posts
    // to.
    assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    // An unknown uri is neither held nor given a path; the empty path comes from AudioCacheMap's
    // empty item.
    assertFalse(host.api().hasItem("http://example/a.mp3"));
    assertEquals("", host.api().getItemPath("http://example/a.mp3"));
  }

  @Test
  public void downloadFetchesCachesNotifiesAndAutoplays() throws Exception {
    String uri = host.serve() + "/a.mp3";
    host.app.startService(host.command("START"));
    host.await(() -> true);
    // Heard after the service's own receiver, so the progress notification is already posted.
    List<Notification> progress = new ArrayList<>();
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    IntentFilter progressFilter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
    progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
      }
    }, progressFilter);
    PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
        PendingIntent.FLAG_IMMUTABLE);

    // AUTOPLAY together with AUTOPLAY_INTENT has the service send the pending intent once the file
    // is in place; it is checked below as the first broadcast sent.
    Intent downloaded = host.send(download(uri)
        .putExtra(PREFIX + "extra.AUTOPLAY", true)
        .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay), "AudioCache.broadcast.DOWNLOADED");

    assertNotNull(host.last("AudioCache.broadcast.DOWNLOADING"));
    // The service chooses TO_PATH, so the file is found through the broadcast rather than built
    // here.
    String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
    assertEquals("audio at /a.mp3", read(path));
    assertTrue(host.api().isItemCached(uri));
    assertEquals(path, host.api().getItemPath(uri));
    assertEquals(CacheItem.DownloadState.DOWNLOADED, host.api().getItem(uri).getState());
    // 15 is the byte count of the body audio at /a.mp3, so the last progress notification shows
    // the whole file.
    assertEquals(15, progress.get(progress.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void cachedItemIsNotFetchedAgainAndLeavesNoForeground() throws Exception {
    String uri = host.serve() + "/a.mp3";
    // The first DOWNLOAD fetches and caches the file; the second finds the item already cached.
    host.send(download(uri), "AudioCache.broadcast.DOWNLOADED");
    Intent cached = host.send(download(uri), "AudioCache.broadcast.ALREADY_IN_CACHE");

    assertEquals(host.api().getItemPath(uri), cached.getStringExtra(PREFIX + "extra.TO_PATH"));
    assertNull(host.last("AudioCache.broadcast.DOWNLOADING"));
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void failedFetchReportsTheUriAndMessage() throws Exception {
    String server = host.serve();
    // Both uris are expected to fail; each message from FileDownloader.fail names the uri, which
    // the second assertion checks.
    for (String uri : new String[] {server + "/missing", server + "/page"}) {
      Intent error = host.send(download(uri), "AudioCache.broadcast.ERROR");

      assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
      assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(uri));
      assertEquals(CacheItem.DownloadState.ERROR, host.api().getItem(uri).getState());
      assertFalse(host.api().isItemCached(uri));
    }
  }

  @Test
  public void stoppedFetchIsCancelledAndItsFileRemoved() throws Exception {
    String uri = host.serve() + "/endless";
    host.send(download(uri), "AudioCache.broadcast.DOWNLOADING");
    File file = new File(host.api().getItemPath(uri));
    // Waiting on DOWNLOADING and then on bytes in the file makes the stop land mid-fetch.
    host.await(() -> file.length() > 0);

    // Stopping FileDownloader runs its onDestroy, which sets stopped and disconnects, so the
    // worker deletes the partial file and sends CANCELLED.
    host.stop(FileDownloader.class);
    host.await(() -> host.api().getItem(uri).getState() == CacheItem.DownloadState.CANCELLED);

    assertFalse(file.exists());
    assertFalse(host.api().isItemCached(uri));
    assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
  }

  @Test
  public void overwriteFetchesAgainAndDeletesTheOldFile() throws Exception {
    String uri = host.serve() + "/a.mp3";
    String oldPath = host.send(download(uri), "AudioCache.broadcast.DOWNLOADED")
        .getStringExtra(PREFIX + "extra.TO_PATH");
    // Clearing what was heard keeps the first download's DOWNLOADED from satisfying the wait
    // below.
    host.heard.clear();

    host.app.startService(download(uri).putExtra(PREFIX + "extra.OVERWRITE", true));
    // Both broadcasts must arrive: DOWNLOADED for the new fetch, and DELETED once the replaced
    // file's delete task reports back.
    host.await(() -> host.last("AudioCache.broadcast.DOWNLOADED") != null
        && host.last("AudioCache.broadcast.DELETED") != null);

    assertEquals(oldPath, host.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    assertFalse(new File(oldPath).exists());
    String newPath = host.api().getItemPath(uri);
    // newPath skips paths whose file exists or that an entry holds, so the refetch lands on a new
    // name.
    assertNotEquals(oldPath, newPath);
    assertEquals("audio at /a.mp3", read(newPath));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
    String server = host.serve();
    String uri = server + "/a.mp3";
    String path = host.send(download(uri), "AudioCache.broadcast.DOWNLOADED")
        .getStringExtra(PREFIX + "extra.TO_PATH");

    Intent deleted = host.send(host.command("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri),
        "AudioCache.broadcast.DELETED");

    assertEquals(uri, deleted.getStringExtra(PREFIX + "extra.FROM_URI"));
    assertFalse(new File(path).exists());
    assertFalse(host.api().isItemCached(uri));

    // A non-empty folder in the file's place cannot be deleted.
    String other = server + "/b.mp3";
    String otherPath = host.send(download(other), "AudioCache.broadcast.DOWNLOADED")
        .getStringExtra(PREFIX + "extra.TO_PATH");
    new File(otherPath).delete();
    // File.delete fails on a folder with content, so the delete task reports false.
    assertTrue(new File(otherPath, "inside").mkdirs());

    // true only says the delete was taken on; the failure comes later as an ERROR broadcast.
    assertTrue(host.api().deleteItem(other));
    Intent error = host.await("AudioCache.broadcast.ERROR");

    assertEquals(other, error.getStringExtra(PREFIX + "extra.FILE"));
    assertEquals("Unable to delete the file " + otherPath,
        error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    // A failed delete leaves the item cached.
    assertTrue(host.api().isItemCached(other));
  }

  @Test
  public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
    String uri = "http://example/a.mp3";
    Intent save = host.command("SAVE_CACHE")
        .putExtra(PREFIX + "extra.FILENAME", "saved")
        .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
    // With ONLY_IF_CHANGED and no change since start, no saver is started, which
    // getNextStartedService confirms.
    host.app.startService(save);
    host.await(() -> true);
    assertNull(shadowOf(host.app).getNextStartedService());

    // Changing a state counts as a change, so the same command now saves.
    host.api().setItemState(uri, CacheItem.DownloadState.QUEUED);
    Intent saved = host.send(save, "AudioCache.broadcast.SAVED");

    assertEquals("saved", saved.getStringExtra(PREFIX + "extra.FILENAME"));
    try (FileInputStream in = host.app.openFileInput("saved")) {
      // Reading the file back with AudioCacheMap.read shows that the saver wrote the map in its
      // line format.
      assertEquals(CacheItem.DownloadState.QUEUED, AudioCacheMap.read(in).get(uri).getState());
    }
  }

  @Test
  public void loadMakesTheFileCurrentAndItsItemsAnswer() throws Exception {
    // Five tab-separated fields, as AudioCacheMap.read needs, for one downloaded item.
    writeCacheFile("loaded", "http://example/a.mp3\t/music/a.mp3\ttrue\t100\tDOWNLOADED\n");

    Intent loaded = host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "loaded"),
        "AudioCache.broadcast.LOADED");

    assertEquals("loaded", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
    assertTrue(host.api().isItemCached("http://example/a.mp3"));
    assertEquals("/music/a.mp3", host.api().getItemPath("http://example/a.mp3"));
    assertEquals(100, host.api().getItem("http://example/a.mp3").getProgress());

    // A load that ends after the service switched away from its file does not block later loads.
    writeCacheFile("other", "http://example/b.mp3\t/music/b.mp3\ttrue\t100\tDOWNLOADED\n");
    host.heard.clear();
    host.service(AudioCacheService.class).setCurrentFile("other", false);
    host.service(AudioCacheService.class).setCurrentFile("loaded", false);
    // The loader's LOADED for the abandoned file is awaited, so the next load starts after it.
    host.await("AudioCacheLoader.broadcast.LOADED");

    host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "other"),
        "AudioCache.broadcast.LOADED");
    assertTrue(host.api().isItemCached("http://example/b.mp3"));
  }

  @Test
  public void loadOfAMissingOrBrokenFileFailsAndASaveCreatesIt() throws Exception {
    // One field instead of five, so read throws IOException and the loader answers ERROR.
    writeCacheFile("broken", "not a cache line\n");
    host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "broken"),
        "AudioCache.broadcast.ERROR");

    // An absent file gives the loader FILE_NOT_FOUND, which the service reports as ERROR as well.
    host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "missing"),
        "AudioCache.broadcast.ERROR");
    host.api().setItemFlag("http://example/a.mp3", true);
    // There is no FILENAME, yet the save goes to missing: a failed load still makes its name
    // current.
    Intent saved = host.send(host.command("SAVE_CACHE"), "AudioCache.broadcast.SAVED");

    assertEquals("missing", saved.getStringExtra(PREFIX + "extra.FILENAME"));
    try (FileInputStream in = host.app.openFileInput("missing")) {
      assertTrue(AudioCacheMap.read(in).isCached("http://example/a.mp3"));
    }
  }

  @Test
  public void mergeFoldsAnotherFileInAndDeletesIt() throws Exception {
    // Makes the name of an absent file current, so the map starts empty.
    host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "current"),
        "AudioCache.broadcast.ERROR");
    host.api().setItemFlag("http://example/b.mp3", true);
    writeCacheFile("other", "http://example/a.mp3\t/music/a.mp3\ttrue\t100\tDOWNLOADED\n");
    // Started directly with MERGE_AND_DELETE, the loader registers the map of other, and the
    // service folds it in.
    Intent merge = new Intent(host.app, AudioCacheLoader.class)
        .putExtra(PREFIX + "extra.FILENAME", "other")
        .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);

    Intent loaded = host.send(merge, "AudioCache.broadcast.LOADED");

    assertEquals("other", loaded.getStringExtra(PREFIX + "extra.FILENAME"));
    assertTrue(host.api().isItemCached("http://example/a.mp3"));
    assertTrue(host.api().isItemCached("http://example/b.mp3"));
    // The file is removed after the merge, so this waits instead of asserting at once.
    host.await(() -> !host.app.getFileStreamPath("other").exists());
    assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other"));

    // A file merged before is not merged again, even when it is back.
    writeCacheFile("other", "http://example/c.mp3\t/music/c.mp3\ttrue\t100\tDOWNLOADED\n");
    // The loader skips the read because isMarkedNotFound is true for other, so FILE_NOT_FOUND
    // comes straight from the loader.
    host.send(merge, "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    assertFalse(host.api().hasItem("http://example/c.mp3"));
  }

  @Test
  public void apiSetsItemsAndBroadcastsStateChanges() throws Exception {
    host.app.startService(host.command("START"));
    host.await(() -> true);
    AudioCacheApi api = host.api();
    String uri = "http://example/a.mp3";

    api.setItemFlag(uri, true);
    api.setItemProgress(uri, 40);
    api.setItemState(uri, CacheItem.DownloadState.DOWNLOADING);
    // setState's comparison drops the repeated state, so only one STATUS_CHANGE is heard.
    api.setItemState(uri, CacheItem.DownloadState.DOWNLOADING);
    host.await(() -> true);

    assertTrue(api.hasItem(uri));
    assertTrue(api.isItemCached(uri));
    assertEquals(40, api.getItem(uri).getProgress());
    // setItemFlag and setItemProgress do not reach the status listener, so the one broadcast comes
    // from the state change.
    assertEquals(1, host.heard.size());
    Intent change = host.heard.get(0);
    assertEquals("AudioCache.broadcast.STATUS_CHANGE", change.getAction());
    assertEquals("DOWNLOADING", change.getStringExtra(PREFIX + "extra.STATUS"));
    assertEquals(uri, change.getStringExtra(PREFIX + "extra.FILE"));
    // An unknown uri reads as AudioCacheMap's empty item.
    assertEquals(CacheItem.DownloadState.READY, api.getItem("http://example/none.mp3").getState());
  }

  @Test
  public void downloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
    String uri = host.serve() + "/a.mp3";
    host.send(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "first"),
        "AudioCache.broadcast.ERROR");

    // Both commands arrive before the download ends.
    host.app.startService(download(uri));
    // Switching to second before the download ends makes the download finish for a file that is no
    // longer current.
    host.app.startService(host.command("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "second"));
    Intent downloaded = host.await("AudioCache.broadcast.DOWNLOADED");

    // AudioCacheUpdater wrote the result into first, instead of the current map taking it.
    assertNotNull(host.last("AudioCacheUpdater.broadcast.SAVED"));
    String path = downloaded.getStringExtra(PREFIX + "extra.TO_PATH");
    try (FileInputStream in = host.app.openFileInput("first")) {
      AudioCacheMap first = AudioCacheMap.read(in);
      assertTrue(first.isCached(uri));
      assertEquals(path, first.getPath(uri));
    }
    // The map of second does not hold the uri, since the update went only to first.
    assertFalse(host.api().hasItem(uri));
  }
}
