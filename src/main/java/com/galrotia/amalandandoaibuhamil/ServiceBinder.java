/*
 * Binding returns this object, and the client casts it back to reach the service through
 * getService.
 */
package com.galrotia.amalandandoaibuhamil;

import android.os.Binder;

/**
 * Hands a bound client, in the same process, the interface that the service implements.
 */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
