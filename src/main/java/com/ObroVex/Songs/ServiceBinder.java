/*
 * Holds the service weakly, so the binder does not keep it alive; service.get() returns null once
 * the service has been collected.
 */
package com.ObroVex.Songs;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands the bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

  public final WeakReference<T> service;

  public ServiceBinder(T service) {
    this.service = new WeakReference<>(service);
  }
}
