/*
 * Stands in for Android under Robolectric. The constructor registers one receiver that records the
 * listed local broadcasts with PREFIX stripped. Meanwhile, await drains the shadow application's
 * queue of started services, creating each service once and sending it start commands, then idles
 * the main looper and polls a condition. The heard list, the services map and startId are shared
 * across calls. Because of that, send clears heard before starting, and close must come last to
 * destroy services, unregister the recorder and stop the server.
 */
package com.galrotia.amalandandoaibuhamil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the tests and the example: starts each service that the code asks for,
 * hands a client the bound API, records the local broadcasts, and serves audio over HTTP.
 */
final class Host {
  static final String PREFIX = "com.galrotia.amalandandoaibuhamil.";
  /**
   * Actions the recorder listens for, without PREFIX; a broadcast not listed here never reaches
   * heard, so awaiting it only ends in the timeout.
   */
  private static final String[] HEARD = {"AudioCache.broadcast.ALREADY_IN_CACHE",
      "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
      "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
      "AudioCache.broadcast.LOADED", "AudioCache.broadcast.STATUS_CHANGE",
      "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.LOADED",
      "AudioCacheUpdater.broadcast.SAVED"};

  final Application app = RuntimeEnvironment.getApplication();
  /** The broadcasts heard, in order; their actions without PREFIX. */
  final List<Intent> heard = new ArrayList<>();
  private final Map<String, ServiceController<?>> services = new HashMap<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Copies the intent before changing its action, so the sender's intent keeps its full
      // action; the substring relies on the filter admitting only PREFIX actions.
      heard.add(new Intent(intent).setAction(intent.getAction().substring(PREFIX.length())));
    }
  };
  private HttpServer server;
  private int startId;

  Host() {
    IntentFilter filter = new IntentFilter();
    // An intent matches only if the filter holds every one of its categories, so this lets
    // broadcasts carrying the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : HEARD) {
      filter.addAction(PREFIX + action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  /** Builds a command to AudioCacheService, such as "DOWNLOAD". */
  Intent command(String action) {
    return new Intent(app, AudioCacheService.class).setAction(PREFIX + "AudioCache.action." + action);
  }

  /** Starts the service as a client does, then runs until it hears the broadcast action anew. */
  Intent send(Intent intent, String action) throws InterruptedException {
    // Clearing first stops await from being satisfied by an older broadcast of the same action
    // from an earlier command.
    heard.clear();
    app.startService(intent);
    return await(action);
  }

  /** Runs until a broadcast of the action has been heard, and returns the latest one. */
  Intent await(String action) throws InterruptedException {
    await(() -> last(action) != null);
    return last(action);
  }

  Intent last(String action) {
    // Scans from the end so the newest match wins; null means none yet, which the await loop reads
    // as not done.
    for (int i = heard.size() - 1; i >= 0; i--) {
      if (heard.get(i).getAction().equals(action)) {
        return heard.get(i);
      }
    }
    return null;
  }

  /**
   * Runs the main looper and starts each service that was asked for, until done holds. Workers
   * run on their own threads, so it waits for them up to ten seconds.
   */
  void await(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      Intent next;
      // Services started meanwhile, including by other services, wait in the shadow application's
      // queue and are started here before the looper runs.
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        start(next);
      }
      // Runs the tasks queued on the main looper, which is where LocalBroadcastManager delivers
      // broadcasts sent from worker threads.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      // After ten seconds this fails, listing what was heard so the missing broadcast shows.
      assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  private void start(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<?> controller = services.get(name);
    try {
      if (controller == null) {
        // Only the first intent for a class builds and creates the service; later ones reuse the
        // controller, so the service keeps its state between commands.
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, controller);
      }
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    // Start ids rise from 1 across all services, one per command.
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  <T extends Service> T service(Class<T> type) {
    // Works only after the service was started through await; otherwise the map lookup yields null
    // and this throws NullPointerException.
    return type.cast(services.get(type.getName()).get());
  }

  /** Binds to AudioCacheService as a client does, and returns the API from its binder. */
  @SuppressWarnings("unchecked")
  AudioCacheApi api() {
    return ((ServiceBinder<AudioCacheApi>) service(AudioCacheService.class).onBind(new Intent())).getService();
  }

  /** Stops a running service, as Android does on stopService. */
  void stop(Class<? extends Service> type) {
    // Removing it means a later start of the same class builds a fresh service.
    services.remove(type.getName()).destroy();
  }

  /**
   * Serves /NAME.mp3 as audio, /page as text/html, /endless as audio that never ends, and 404
   * elsewhere, on 127.0.0.1. Returns the address to which to add the path.
   */
  String serve() throws IOException {
    // Port 0 lets the system pick a free port, read back when building the address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = ("audio at " + path).getBytes();
      boolean endless = path.equals("/endless");
      int status = path.endsWith(".mp3") || path.equals("/page") || endless ? 200 : 404;
      exchange.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
      // For /endless, the declared length of 1073741824 bytes far exceeds what is written: 1000
      // writes of the 17-byte "audio at /endless" come to 17000 bytes. As a result, the client
      // never reaches the end of the body.
      exchange.sendResponseHeaders(status, endless ? 1 << 30 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The endless answer goes on until the client hangs up, or for ten seconds.
        for (int i = 0; i < (endless ? 1000 : 1); i++) {
          out.write(body);
          out.flush();
          if (endless) {
            Thread.sleep(10);
          }
        }
      } catch (IOException | InterruptedException e) {
        // The client hung up.
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Destroys the services, so that their receivers leave the process-wide broadcast manager. */
  void close() {
    for (ServiceController<?> controller : services.values()) {
      controller.destroy();
    }
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    if (server != null) {
      server.stop(0);
    }
  }
}
