/*
 * Judges connectivity only from local interfaces, without sending any request, so an interface
 * that is up but has no route still counts.
 */
package com.galrotia.amalandandoaibuhamil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {
  private NetworkUtils() {
  }

  /**
   * True when a network interface other than loopback is up.
   */
  public static boolean isNetworkAvailable() {
    try {
      for (NetworkInterface networkInterface
          : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // The first such interface ends the scan.
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // No interface can be read, so none counts as up.
    }
    return false;
  }
}
